/*
 * Exercises the address-book features against a stub server, checking the phone's book through
 * RequestHandler.getAddressBook and the server's copy through the user's contact map. Tests run in
 * name order and build on each other. The import creates two contacts that later tests edit,
 * upload, call and e-mail, and the search test expects exactly the contacts still left by then. A
 * listener registered once collects every message text shown, and the call test reads these as the
 * device's URL requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.User;

/** The address-book jobs, one phone and user for the class; each test starts and ends on 500. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    static User user;
    /**
     * Filled by the listener from the start of the class; the call test expects exactly two
     * entries by the time it checks.
     */
    static final List<String> requests = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        user = Phone.server.users.get(Phone.register("Ann", "Lee"));
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text);
            }
        });
        Phone.choose("Contacts");
        Phone.waitScreen(500);
    }

    /**
     * Looks the displayed name up in the book's key pack; null means there is no such contact,
     * which the delete tests assert.
     */
    static ContactInfo contact(String name) throws Exception {
        AddressBook book = RequestHandler.getAddressBook();
        int i = book.keyPack.indexOf(name);
        return i < 0 ? null : book.getContact(i);
    }

    /**
     * Returns the first server contact whose first name matches, or null.
     */
    static Map<String, String> serverContact(String fn) {
        for (Map<String, String> c : user.contacts.values()) {
            if (fn.equals(c.get("fn"))) {
                return c;
            }
        }
        return null;
    }

    /** Types a one-letter search on the address book (multi-tap digit presses) and opens the match. */
    static void open(String presses, String name) throws Exception {
        for (char d : presses.toCharArray()) {
            Phone.key(d);
        }
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(510);
        assertEquals(name, RequestHandler.getContact().getAttribute("n"));
    }

    /**
     * Reads the list through private fields, so the current screen body must be the address-book
     * list. Only the first itemCount labels are in use, and the rest of the array is cut off.
     */
    static List<String> rows() throws Exception {
        Field body = Display.class.getDeclaredField("screenBody");
        body.setAccessible(true);
        Object list = body.get(Display.instance);
        Field labels = AddressBookDisplay.class.getDeclaredField("labels");
        Field count = AddressBookDisplay.class.getDeclaredField("itemCount");
        labels.setAccessible(true);
        count.setAccessible(true);
        return Arrays.asList((String[]) labels.get(list)).subList(0, count.getInt(list));
    }

    @Test
    public void a_importPhoneContacts() throws Exception {
        String file = System.getProperty("device.contacts");
        // Pointing the contacts file at a missing path makes Import end on screen 512; the saved
        // path is put back before the real import.
        System.setProperty("device.contacts", "no-such-file");
        Phone.command("Import");
        Phone.waitScreen(512);
        Phone.key(Phone.RSK);
        Phone.waitScreen(500);
        System.setProperty("device.contacts", file);
        Phone.command("Import");
        Phone.waitScreen(504);
        ContactInfo ann = contact("Ann Smith");
        assertEquals("5551234", ann.getAttribute("mp"));
        assertEquals("5555678", ann.getAttribute("hp"));
        assertEquals("ann@example.test", ann.getAttribute("e1"));
        // Imported contacts count as changed until they are uploaded; the download test checks
        // that the flag is cleared.
        assertTrue(ann.hasChanged());
        assertEquals("bjones@example.test", contact("Bob Jones").getAttribute("e2"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(500);
    }

    @Test
    public void b_addEditDelete() throws Exception {
        Phone.command("Add");
        Phone.waitScreen(520);
        Phone.key(Phone.RSK);
        Phone.waitScreen(9003);
        assertEquals("First Name and/or Last Name must be supplied.", PersistentStore.getGlobal("$errtxt$"));
        // validateFields is called directly with two events where only the second has text, so the
        // message names the first field.
        Event nick = new Event(1, "Nick:", 0), name = new Event(2, "Name:", 0);
        nick.navigators = new int[] {0, 0, 0, 1, 0, 0, 0, 0, 2};
        name.navigators = new int[] {0, 0, 0, 1, 0, 0, 0, 0, 1};
        name.subject = "Cal";
        assertEquals("Nick must be supplied.", RequestHandler.validateFields(new Vector<Event>(Arrays.asList(nick, name))));
        Phone.key(Phone.RSK);
        Phone.waitScreen(520);
        Phone.type("First Name", "Cal");
        Phone.type("Last Name", "Doe");
        Phone.type("E-mail", "cal@example.test");
        Phone.type("Mobile", "5550001");
        Phone.key(Phone.RSK);
        Phone.waitScreen(500);
        assertEquals("cal@example.test", contact("Cal Doe").getAttribute("e1"));

        // In multi-tap, one press of 2 gives A and three give C, which select the first imported
        // contact and then the one just added.
        open("2", "Ann Smith");
        Phone.command("Back");
        Phone.waitScreen(500);
        open("222", "Cal Doe");
        Phone.command("Edit");
        Phone.waitScreen(521);
        Phone.type("Mobile", "5550002");
        Phone.key(Phone.RSK);
        Phone.waitScreen(510);
        assertEquals("5550002", contact("Cal Doe").getAttribute("mp"));
        assertEquals("cal@example.test", contact("Cal Doe").getAttribute("e1"));

        Phone.command("Delete");
        Phone.waitScreen(500);
        assertNull(contact("Cal Doe"));
        assertEquals(2, RequestHandler.getAddressBook().getCount());
    }

    @Test
    public void c_addIsRefusedWhenTheBookIsFull() throws Exception {
        // The limit is set to 2, equal to the current count, and handler 1519 is posted so the
        // limit takes effect; Add then goes to screen 514. The larger limit is posted again at the
        // end so later tests can add contacts.
        PersistentStore.setGlobal("$cmax$", "2");
        RequestHandler.makeHandler(1519, null).post();
        Phone.command("Add");
        Phone.waitScreen(514);
        Phone.key(Phone.RSK);
        Phone.waitScreen(500);
        PersistentStore.setGlobal("$cmax$", "300");
        RequestHandler.makeHandler(1519, null).post();
    }

    @Test
    public void d_downloadUploadsChangesAndTakesTheServerBook() throws Exception {
        // This contact exists only on the server. After Download both sides hold three contacts,
        // the phone's changes appear on the server, and the local changed flag is cleared.
        Map<String, String> dan = new LinkedHashMap<String, String>();
        dan.put("fn", "Dan");
        dan.put("ln", "Roe");
        dan.put("e1", "dan@example.test");
        user.contacts.put("50", dan);
        Phone.command("Download");
        Phone.waitScreen(501);
        assertEquals("5551234", serverContact("Ann").get("mp"));
        assertEquals("Jones", serverContact("Bob").get("ln"));
        assertEquals(3, user.contacts.size());
        assertEquals(3, RequestHandler.getAddressBook().getCount());
        assertEquals("dan@example.test", contact("Dan Roe").getAttribute("e1"));
        assertFalse(contact("Ann Smith").hasChanged());
        Phone.key(Phone.RSK);
        Phone.waitScreen(500);
    }

    @Test
    public void e_deleteOnServer() throws Exception {
        Phone.command("Delete on Server");
        Phone.waitScreen(513);
        // Choosing the contact on screen 513 removes it from both the server and the phone, while
        // the other contact stays.
        Phone.choose("Dan Roe");
        Phone.waitScreen(500);
        assertNull(serverContact("Dan"));
        assertNull(contact("Dan Roe"));
        assertNotNull(contact("Bob Jones"));
    }

    @Test
    public void f_searchAndPages() throws Exception {
        // Seven contacts are added straight to the book, nine with the two left from earlier
        // tests; leaving and reopening Contacts rebuilds the list.
        for (String name : new String[] {"Walt Zane", "Eve Ash", "Jo Mays", "Fay Ives", "Ike Lamb", "Gus Hart", "Hal Kent"}) {
            ContactInfo c = new ContactInfo();
            c.setAttribute("fn", name.substring(0, name.indexOf(' ')));
            c.setAttribute("ln", name.substring(name.indexOf(' ') + 1));
            c.updateName();
            RequestHandler.getAddressBook().addContact(c);
        }
        Phone.command("Back");
        Phone.waitScreen(200);
        Phone.choose("Contacts");
        Phone.waitScreen(500);
        // The list is in name order: seven names and a NEXT row on the first page, then a PREV row
        // and the remaining two names on the second.
        assertEquals(Arrays.asList("Ann Smith", "Bob Jones", "Eve Ash", "Fay Ives", "Gus Hart", "Hal Kent", "Ike Lamb",
                                   "NEXT (Press #) ==>"), rows());
        Phone.key('#');
        assertEquals(Arrays.asList("<== PREV (Press *)", "Jo Mays", "Walt Zane"), rows());
        Phone.key('*');
        assertEquals("Ann Smith", rows().get(0));
        // One press of 9 gives W and opens the last contact. After Back the list shows that
        // contact's page again, where it is row 2, after PREV and one other name.
        open("9", "Walt Zane");
        Phone.command("Back");
        Phone.waitScreen(500);
        assertEquals("Walt Zane", rows().get(2));
    }

    @Test
    public void g_callAContact() throws Exception {
        // The first imported contact has both home and mobile numbers, and Call shows screen 511
        // to pick one.
        open("2", "Ann Smith");
        Phone.command("Call");
        Phone.waitScreen(511);
        Phone.choose("Home #: 5555678");
        Phone.waitScreen(510);
        Phone.command("Back");
        Phone.waitScreen(500);
        // The second contact's Call goes straight to a request with no chooser screen, so the test
        // polls up to four seconds for the second message instead of waiting for a screen.
        open("22", "Bob Jones");
        Phone.command("Call");
        for (int n = 0; n < 40 && requests.size() < 2; n++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("MIDlet requests that the device handle the following URL: tel:5555678",
                                   "MIDlet requests that the device handle the following URL: tel:5559999"), requests);
        Phone.command("Back");
        Phone.waitScreen(500);
    }

    @Test
    public void h_saveASendersAddress() throws Exception {
        // Save Sender puts the spooled message's sender address, not the user's own, into the new
        // contact's e-mail field.
        Phone.spool("zed.txt", user.address(), "Hi", "Hello.");
        Phone.command("Back");
        Phone.waitScreen(200);
        Phone.choose("Get Mail");
        Phone.waitScreen(605);
        Phone.command("All Accounts");
        Phone.waitScreen(300);
        Phone.choose("- Hi");
        Phone.waitScreen(310);
        Phone.command("Save Sender");
        Phone.waitScreen(520);
        Phone.type("First Name", "Zed");
        Phone.type("Last Name", "Ray");
        Phone.key(Phone.RSK);
        Phone.waitScreen(310);
        assertEquals("friend@example.org", contact("Zed Ray").getAttribute("e1"));
        Phone.command("Back");
        Phone.waitScreen(300);
        Phone.command("Back");
        Phone.waitScreen(605);
        Phone.command("Back");
        Phone.waitScreen(200);
        Phone.choose("Contacts");
        Phone.waitScreen(500);
    }

    @Test
    public void i_emailAContact() throws Exception {
        open("2", "Ann Smith");
        Phone.command("E-mail");
        Phone.waitScreen(402);
        // E-mail opens the compose screen with the contact's address in the $to$ global.
        assertEquals("ann@example.test", PersistentStore.getGlobal("$to$"));
    }

    static ContactInfo person(String id, String name) {
        ContactInfo c = new ContactInfo();
        c.setAttribute("id", id);
        c.setAttribute("n", name);
        return c;
    }

    @Test
    public void j_aScratchStoreKeepsWhatItHolds() throws Exception {
        // A separate store leaves the class's address book untouched; both scratch stores are
        // deleted at the end so a later run starts empty.
        AddressBook book = new AddressBook("scratch");
        book.addChildSafely(person("1", "Amy"), false);
        // an id stored again under a new name gives back the old entry
        assertEquals("Amy", book.addChildSafely(person("1", "Zoe"), true).getAttribute("n"));
        // a change made around a nested session is saved
        book.openStore(true);
        book.addChild(person("2", "Bea"), false);
        book.getChildSafely(0);
        book.closeStore();
        // A fresh book loaded from the same store sees both entries, so the add inside the nested
        // session was written.
        AddressBook reread = new AddressBook("scratch");
        reread.load();
        assertEquals(2, reread.count);
        // a data store read after its first record was deleted still gives the rest
        PersistentStore data = new PersistentStore("scratch2", null, null);
        data.appendRecord("ab".getBytes(), data.getDataStoreName());
        data.appendRecord("cd".getBytes(), data.getDataStoreName());
        // Two records are written and the first removed, so the stream must start with the second
        // record's first byte.
        data.deleteFirstRecord();
        java.io.InputStream in = data.openInputStream();
        assertEquals('c', in.read());
        in.close();
        PersistentStore.deleteStoreWithData("scratch");
        PersistentStore.deleteStoreWithData("scratch2");
    }

    @Test
    public void j_aContactCommandReportsItsOutcome() throws Exception {
        PersistentStore.setGlobal("$cfn$", "Eve");
        RequestHandler add = RequestHandler.makeHandler(801, null);
        assertTrue(add.post());
        assertTrue(add.success);
    }
}
