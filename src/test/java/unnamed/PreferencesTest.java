/*
 * Checks the Settings menu items for a freshly registered user. The menu is opened once before all
 * tests, and each test runs one item and must end back on screen 700. The tests run in name order,
 * which matters because the low-memory test checks that it lowers the "maxmsg" value the
 * inbox-limits test saved. Each setting is checked both in the stored attributes and in the live
 * fields it feeds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferencesTest {
    /**
     * The registered number is the key to the user on the server and the value expected in the
     * "un" attribute.
     */
    static String number;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        number = Phone.register("Ann", "Lee");
        Phone.choose("Settings");
        Phone.waitScreen(700);
    }

    private static String stored(String name) {
        return RequestHandler.getSettings().getAttribute(name);
    }

    /** Runs a settings item whose result screen is 709, then returns to the Settings menu. */
    private static void saved(String message) throws Exception {
        Phone.waitScreen(709);
        assertEquals(message, Phone.text().trim());
        Phone.key(Phone.RSK);
        Phone.waitScreen(700);
    }

    @Test
    public void a_fontSize() throws Exception {
        Phone.choose("Font Size");
        Phone.waitScreen(710);
        Phone.choose("Large");
        Phone.waitScreen(700);
        // "Large" is stored as "1" and gives the first display font medium size; a fresh session
        // must read the stored value back into the same size.
        assertEquals("1", stored("fntsz"));
        assertEquals(Font.SIZE_MEDIUM, Display.fonts[0].getSize());
        // the next start lays the display out with the stored size
        AppSession.initSession();
        assertEquals(Font.SIZE_MEDIUM, Display.fonts[0].getSize());
    }

    @Test
    public void b_inboxLimits() throws Exception {
        Phone.choose("Inbox Limits");
        Phone.waitScreen(720);
        // The oversized count is refused on screen 717 and leaves the stored "maxmsg" at "300",
        // not at the typed value.
        Phone.type("Inbox Messages", "40000000");
        Phone.key(Phone.RSK);
        Phone.waitScreen(717);
        assertEquals("300", stored("maxmsg"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(720);
        Phone.type("Inbox Messages", "120");
        Phone.type("Cached Messages", "30");
        Phone.key(Phone.RSK);
        saved("Inbox limits saved.");
        assertEquals("120", stored("maxmsg"));
        assertEquals("30", stored("maxcache"));
        assertEquals(120, Settings.maxMessages);
    }

    @Test
    public void c_contactsLimit() throws Exception {
        Phone.choose("Contacts Limit");
        Phone.waitScreen(725);
        Phone.type("Contacts", "150");
        Phone.key(Phone.RSK);
        saved("Contacts limit saved.");
        assertEquals("150", stored("cmax"));
        // The "cmax" attribute feeds Settings.maxCacheSize.
        assertEquals(150, Settings.maxCacheSize);
    }

    @Test
    public void d_voiceProfile() throws Exception {
        Phone.choose("Voice Profile");
        Phone.waitScreen(770);
        Phone.choose("On");
        Phone.waitScreen(700);
        assertEquals("d", stored("rs"));
        // Turning the voice profile on stores "d" locally and also reaches the server user.
        assertEquals("d", Phone.server.users.get(number).rs);
    }

    @Test
    public void e_clearCaches() throws Exception {
        // Opening with create set to true makes an empty "msgcache" store if none exists, so the
        // clearing has a cache to remove.
        RecordStore.openRecordStore("msgcache", true).closeRecordStore();
        Phone.choose("Clear Caches");
        Phone.waitScreen(701);
        Phone.key(Phone.RSK);
        saved("Caches cleared.");
        for (String name : RecordStore.listRecordStores()) {
            assertFalse(name, name.equals("msgcache"));
        }
        // Clearing caches must keep the registered number in "un".
        assertEquals(number, stored("un"));
    }

    @Test
    public void f_lowMemoryMode() throws Exception {
        Phone.choose("Low Memory Mode");
        Phone.waitScreen(702);
        Phone.key(Phone.RSK);
        saved("Low memory mode is on.");
        assertEquals("t", stored("lowprof"));
        // "maxmsg" drops from the "120" saved in test b to "50", and no log entries may exist by
        // this point.
        assertEquals("50", stored("maxmsg"));
        assertEquals(10, Settings.pageSize);
        assertTrue(Logger.getEntries().isEmpty());
    }
}
