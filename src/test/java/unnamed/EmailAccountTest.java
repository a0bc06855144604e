package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.User;

/**
 * Name order is required here, because b and c depend on the screen and the accounts that the
 * earlier tests leave behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailAccountTest {
    static String number;
    /**
     * This is the server's own User object, so changes made through the phone show up in its
     * fields without any further lookup.
     */
    static User user;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        number = Phone.register("Ann", "Lee");
        // register reads the new number from the phone, and the server keys its users map by that
        // number.
        user = Phone.server.users.get(number);
    }

    @Test
    public void a_addEditMakeDefaultAndDelete() throws Exception {
        // register ends on the main menu, so this row is chosen from there.
        Phone.choose("E-mail Accounts");
        Phone.waitScreen(600);
        Phone.command("Add Account");
        Phone.waitScreen(620);
        Phone.type("E-mail Address", "ann@mail.test");
        Phone.type("Password", "secret");
        Phone.key(Phone.RSK);
        Phone.waitScreen(600);
        // The form on screen 630 takes explicit incoming and outgoing server settings, while the
        // plain add on 620 takes only an address and a password.
        Phone.command("Add With Servers");
        Phone.waitScreen(630);
        Phone.type("E-mail Address", "lee@work.test");
        Phone.type("Incoming Server", "imap.work.test");
        Phone.type("Incoming Port", "993");
        Phone.type("Incoming User", "lee");
        Phone.type("Incoming Password", "pw1");
        Phone.type("Outgoing Server", "smtp.work.test");
        Phone.key(Phone.RSK);
        Phone.waitScreen(600);
        assertEquals(2, user.accounts.size());
        // The first quick add became the default, and adding the second account with servers did
        // not change da.
        assertEquals("ann@mail.test", user.da);
        User.Account work = user.account("lee@work.test");
        assertEquals("imap.work.test", work.in.get("uri"));
        // The port is kept as the string typed, not as a number.
        assertEquals("993", work.in.get("pt"));
        assertEquals("smtp.work.test", work.out.get("uri"));

        Phone.choose("lee@work.test");
        Phone.waitScreen(610);
        // The screen text is passed as the failure message, so a mismatch shows what the phone
        // actually displayed.
        assertTrue(Phone.text(), Phone.text().contains("Incoming server: imap.work.test"));
        Phone.command("Make Default");
        Phone.waitScreen(600);
        assertEquals("lee@work.test", user.da);
        // Making an account the default updates both the server user and the phone's "da" setting.
        assertEquals("lee@work.test", RequestHandler.getSettings().getAttribute("da"));

        // The default account's row now carries the " (default)" suffix, so the bare address no
        // longer matches that row exactly.
        Phone.choose("lee@work.test (default)");
        Phone.waitScreen(610);
        Phone.command("Edit");
        Phone.waitScreen(640);
        Phone.type("Your Name", "Lee at Work");
        Phone.type("Password", "pw2");
        Phone.key(Phone.RSK);
        Phone.waitScreen(600);
        // The account is looked up again, so the checks read whatever object the server now holds
        // for that address.
        work = user.account("lee@work.test");
        assertEquals("Lee at Work", work.name);
        assertEquals("pw2", work.in.get("pw"));
        // The edit form did not touch the servers, so both server settings must keep their earlier
        // values.
        assertEquals("imap.work.test", work.in.get("uri"));
        assertEquals("smtp.work.test", work.out.get("uri"));

        Phone.choose("lee@work.test (default)");
        Phone.waitScreen(610);
        Phone.command("Outgoing Server");
        Phone.waitScreen(660);
        Phone.type("Server", "mail.work.test");
        Phone.key(Phone.RSK);
        Phone.waitScreen(600);
        assertEquals("mail.work.test", user.account("lee@work.test").out.get("uri"));
        // The Outgoing Server command changes only the outgoing side.
        assertEquals("imap.work.test", user.account("lee@work.test").in.get("uri"));

        Phone.choose("ann@mail.test");
        Phone.waitScreen(610);
        Phone.command("Delete");
        // Delete first opens confirmation screen 615, and the right soft key accepts it.
        Phone.waitScreen(615);
        Phone.key(Phone.RSK);
        Phone.waitScreen(600);
        assertNull(user.account("ann@mail.test"));
        // The phone's settings now hold a single account child, which matches the one account left
        // on the server.
        assertEquals(1, RequestHandler.getSettings().getChildCount(0));
    }

    @Test
    public void b_serverRefusalAndAccountLimit() throws Exception {
        // The test starts on screen 600, where test a ended.
        Phone.command("Add Account");
        Phone.waitScreen(620);
        // The address built from the user's own number is refused by the server, and the refusal
        // appears on screen 950.
        Phone.type("E-mail Address", number + "@example.test");
        Phone.type("Password", "x");
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        assertTrue(Phone.text(), Phone.text().contains("Already In Use"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(620);
        // the form is back with what the server returned
        assertEquals(number + "@example.test", PersistentStore.getGlobal("$lnka$"));
        for (int i = 2; i <= 5; i++) {
            Phone.type("E-mail Address", "box" + i + "@mail.test");
            Phone.type("Password", "x");
            Phone.key(Phone.RSK);
            Phone.waitScreen(600);
            if (i < 5) {
                Phone.command("Add Account");
                Phone.waitScreen(620);
            }
        }
        assertEquals(5, user.accounts.size());
        Phone.command("Add Account");
        // A sixth add is answered with screen 601 and the limit message, not the form.
        Phone.waitScreen(601);
        assertTrue(Phone.text(), Phone.text().contains("at most 5 e-mail accounts"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(600);
    }

    @Test
    public void c_factoryResetThenLogInBringsTheAccountsBack() throws Exception {
        // Back leaves the account list for the main menu.
        Phone.command("Back");
        Phone.waitScreen(200);
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.choose("Factory Reset");
        Phone.waitScreen(703);
        Phone.key(Phone.RSK);
        Phone.waitScreen(120);
        // MIDP returns null from listRecordStores when no record stores exist, so the reset
        // cleared every store.
        assertNull(RecordStore.listRecordStores());
        Phone.choose("Log In");
        Phone.waitScreen(140);
        // type matches field labels by prefix, so the label here differs from the plain "User"
        // used elsewhere.
        Phone.type("User #", number);
        Phone.type("PIN", "1234");
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
        Phone.choose("E-mail Accounts");
        Phone.waitScreen(600);
        // a quick add makes the new account the default
        assertEquals("box5@mail.test", RequestHandler.getSettings().getAttribute("da"));
        Phone.choose("lee@work.test");
        Phone.waitScreen(610);
        // The outgoing server edited in test a survived the reset, because the phone got it back
        // from the server.
        assertTrue(Phone.text(), Phone.text().contains("Outgoing server: mail.work.test"));
        assertEquals(5, RequestHandler.getSettings().getChildCount(0));
    }
}
