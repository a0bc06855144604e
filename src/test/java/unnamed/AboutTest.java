/*
 * Drives the emulated phone through the help, about, diagnostics, log upload and update screens,
 * with one registration made before the first test. The methods run in name order, and each starts
 * on the screen the previous one left: the help test returns to screen 200, the about test stays
 * on 800, and the diagnostics test returns to 810 for the upload. The update test closes the
 * application, so it has to come last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.bribevan.j2me.Vemail;

import mailstub.MailServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.register("Ann", "Lee");
    }

    /**
     * The full screen text is the failure message, so a missing line shows what was on screen
     * instead.
     */
    private static void assertShows(String part) throws Exception {
        assertTrue(Phone.text(), Phone.text().contains(part));
    }

    @Test
    public void a_helpFromAScreen() throws Exception {
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.command("Help");
        Phone.waitScreen(900);
        Phone.choose("E-mail Accounts");
        Phone.waitScreen(905);
        assertShows("Add With Servers also takes the incoming and outgoing servers");
        Phone.key(Phone.RSK);
        Phone.waitScreen(900);
        Phone.command("Back");
        Phone.waitScreen(700);
        Phone.command("Back");
        Phone.waitScreen(200);
    }

    @Test
    public void b_about() throws Exception {
        Phone.choose("About");
        Phone.waitScreen(800);
        assertShows("Product: Northwind Postbox");
        assertShows("Version: 2.0.0 1 2026-12-18");
        // Only the label is checked because the amount changes from run to run.
        assertShows("Free memory: ");
    }

    @Test
    public void c_diagnosticsOpenWithStarHashOneOnTheMenu() throws Exception {
        // The soft key opens the menu, and the three keys after it type the sequence that reaches
        // screen 810.
        Phone.key(Phone.LSK);
        Phone.key('*');
        Phone.key('#');
        Phone.key('1');
        Phone.waitScreen(810);
        Phone.choose("System Properties");
        Phone.waitScreen(811);
        assertShows("microedition.platform: MicroEmulator");
        Phone.key(Phone.RSK);
        Phone.waitScreen(810);
        Phone.choose("Configuration");
        Phone.waitScreen(812);
        assertShows("CFG[143]: 5");
        Phone.key(Phone.RSK);
        Phone.waitScreen(810);
        // an error line longer than the log keeps later lines
        Logger.logErrorWith("failed", new Exception(new String(new char[Logger.maxBytes]).replace('\0', 'x')));
        // The upload test below looks for this same line in the uploaded log.
        Logger.info("diagnostics test");
        Phone.choose("Log");
        Phone.waitScreen(813);
        assertShows("diagnostics test");
        Phone.key(Phone.RSK);
        Phone.waitScreen(810);
    }

    @Test
    public void d_uploadTheLog() throws Exception {
        Phone.choose("Upload Log");
        Phone.waitScreen(815);
        assertEquals(1, Phone.server.logs.size());
        MailServer.LogUpload log = Phone.server.logs.get(0);
        assertEquals("dev-2.0-Emulator.txt", log.fname);
        assertTrue(log.text, log.text.contains("VG_Log_url=http://127.0.0.1:"));
        assertTrue(log.text, log.text.contains("diagnostics test"));
        // The expected size comes from the raw bytes the stub server received, so the screen must
        // report exactly what arrived.
        assertShows("Log received: " + log.raw.length + " bytes");
        Phone.key(Phone.RSK);
        Phone.waitScreen(810);
        Phone.command("Back");
        Phone.waitScreen(800);
    }

    @Test
    public void e_update() throws Exception {
        final String[] asked = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked[0] = text;
            }
        });
        Phone.command("Update");
        Phone.waitScreen(960);
        Phone.key(Phone.RSK);
        // Polls for up to about ten seconds, 100 tries of 100 ms, and stops once the application
        // instance is gone and a message has arrived.
        for (int n = 0; n < 100 && (Vemail.instance != null || asked[0] == null); n++) {
            Thread.sleep(100);
        }
        assertEquals(null, Vemail.instance);
        assertNotNull(asked[0]);
        assertTrue(asked[0], asked[0].endsWith("http://app.example/j"));
    }
}
