/*
 * Six ordered tests walk through mail handling, and each starts on the screen the previous one
 * left. The mail path runs from fetching to reading, attachments, deletion, inbox paging and part
 * parsing. start registers a user, copies the attachment files into the server spool, and spools
 * four messages. inboxRows reads subjects from the menu rows, and shown returns the open message.
 * openAttachment and playing carry the steps shared by the attachment test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.User;

/** The mail jobs in the order a new user meets them: check mail, inbox, read, attachments, delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    static User user;
    static String address;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // register returns the user number, which keys the server's users map.
        user = Phone.server.users.get(Phone.register("Ann", "Lee"));
        address = user.address();
        // The files must be in the spool before the spooled messages name them in their Attach
        // headers.
        Files.copy(Paths.get("stubs/device/microphone.wav"), new File(Phone.server.spool, "voice.wav").toPath());
        Files.copy(Paths.get("stubs/device/spool/photo.png"), new File(Phone.server.spool, "photo.png").toPath());
        Files.write(new File(Phone.server.spool, "note.txt").toPath(), "Note text".getBytes("UTF-8"));
        // These are three raw bytes with no recognised content, used as an attachment that is
        // neither text, image nor sound.
        Files.write(new File(Phone.server.spool, "data.bin").toPath(), new byte[] {1, 2, 3});
        Phone.spool("1.txt", address, "Hello", "Welcome to your new mailbox.");
        Phone.spool("2.txt", address, "A voice note", "Listen.", "voice.wav");
        Phone.spool("3.txt", address, "A picture", "Look.", "photo.png");
        Phone.spool("4.txt", address, "A note", "Read the note.", "note.txt", "data.bin");
    }

    /**
     * This reads the subjects shown on the current inbox page. The greedy pattern removes
     * everything up to the last " - ", so a row labelled "x - Hello" gives "Hello".
     */
    static String[] inboxRows() {
        MenuCanvas menu = (MenuCanvas) Phone.body();
        String[] rows = new String[menu.visibleItems.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = menu.visibleItems[i].label.replaceFirst("^.* - ", "");
        }
        return rows;
    }

    /**
     * The open message is read from RequestHandler under the key "Email".
     */
    static Message shown() {
        return (Message) RequestHandler.getObject("Email");
    }

    @Test
    public void a_checkMailWithNoAccountFetchesAllNewMessages() throws Exception {
        Phone.choose("Get Mail");
        Phone.waitScreen(605);
        // The new user has no added accounts, yet Get Mail still goes through choice screen 605.
        Phone.command("All Accounts");
        Phone.waitScreen(300);
        assertEquals("4 New Messages Retrieved", PersistentStore.getGlobal("$errtxt$"));
        assertEquals(4, RequestHandler.getMessageBox().getMessageCount());
        // Rows appear in reverse of spool order, so Hello, the first message spooled, is last.
        assertArrayEquals(new String[] {"A note", "A picture", "A voice note", "Hello"}, inboxRows());
        PersistentStore[] page = RequestHandler.getChildren(4, 0);
        // Row 2 is the voice note, which carries the unread audio icon. Row 3, Hello, carries the
        // unread text icon.
        assertEquals("/images/unreadaud.png", page[2].getDisplayName());
        assertEquals("/images/unreadtxt.png", page[3].getDisplayName());
    }

    @Test
    public void b_readAMessageAndStepToTheNextAndPrevious() throws Exception {
        // choose also accepts a row ending with the label, so "- Hello" matches the row whose
        // prefix precedes " - Hello".
        Phone.choose("- Hello");
        Phone.waitScreen(310);
        String text = (String) Phone.field(Phone.body(), "text");
        // The header lines run together in the text with no separator between them.
        assertTrue(text, text.startsWith("From: friend@example.orgSubject: HelloDate: "));
        assertTrue(text, text.endsWith("Welcome to your new mailbox."));
        // inbox index 0 is Hello, the first message spooled, and opening it marks it read on the
        // server.
        assertTrue(user.inbox.get(0).read);
        Phone.command("Previous");
        Phone.waitScreen(310);
        assertEquals("A voice note", shown().getAttribute("s"));
        Phone.command("Next");
        Phone.waitScreen(310);
        assertEquals("Hello", shown().getAttribute("s"));
        // Next on the last row returns to the inbox, where Hello now shows the read text icon.
        Phone.command("Next");
        Phone.waitScreen(300);
        assertEquals("/images/readtxt.png", RequestHandler.getChildren(4, 0)[3].getDisplayName());
    }

    /**
     * This goes from the inbox (300) to the message (310), then to its attachment list (320), and
     * then opens the named file. It waits for the viewer screen the caller expects, and the caller
     * walks back with Back.
     */
    static void openAttachment(String subject, String name, int screen) throws Exception {
        Phone.choose("- " + subject);
        Phone.waitScreen(310);
        Phone.command("Attachments");
        Phone.waitScreen(320);
        Phone.choose(name);
        Phone.waitScreen(screen);
    }

    /**
     * This polls for up to 20 times 100 ms, about two seconds, and reports whether the player
     * reached the wanted state.
     */
    static boolean playing(boolean on) throws Exception {
        for (int n = 0; n < 20 && AudioPlayer.isRunning() != on; n++) {
            Thread.sleep(100);
        }
        return AudioPlayer.isRunning() == on;
    }

    @Test
    public void c_openTextImageAndVoiceAttachments() throws Exception {
        openAttachment("A note", "note.txt", 330);
        assertEquals("Note text", Phone.field(Phone.body(), "text"));
        Phone.command("Back");
        Phone.waitScreen(320);
        Phone.choose("data.bin");
        // The raw data file opens on screen 360, not the text viewer on 330.
        Phone.waitScreen(360);
        Phone.command("Back");
        Phone.waitScreen(320);
        Phone.command("Back");
        Phone.waitScreen(310);
        Phone.command("Back");
        Phone.waitScreen(300);

        openAttachment("A picture", "photo.png", 350);
        assertNotNull(Phone.field(Phone.body(), "image"));
        Phone.command("Back");
        Phone.waitScreen(320);
        Phone.command("Back");
        Phone.waitScreen(310);
        Phone.command("Back");
        Phone.waitScreen(300);

        openAttachment("A voice note", "voice.wav", 340);
        // Phone.start pointed this property at a file in the test's temporary folder.
        Path speaker = Paths.get(System.getProperty("device.speaker"));
        Phone.key(Phone.RSK);
        assertTrue(playing(true));
        Phone.command("Pause");
        assertTrue(playing(false));
        Phone.command("Resume");
        assertTrue(playing(true));
        Phone.command("Stop");
        assertTrue(playing(false));
        byte[] wav = Files.readAllBytes(Paths.get("stubs/device/microphone.wav"));
        // Bytes after the standard 44-byte WAV header must match the microphone file. Only as many
        // speaker bytes as the microphone file holds are compared.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), Arrays.copyOfRange(Files.readAllBytes(speaker), 44, wav.length));
    }

    @Test
    public void d_deleteTheOpenMessageThenAll() throws Exception {
        // Test c stopped on the sound screen, so two Backs return to the open voice note.
        Phone.command("Back");
        Phone.waitScreen(320);
        Phone.command("Back");
        Phone.waitScreen(310);
        // Delete removes the open message from both the phone and the server, leaving three rows.
        Phone.command("Delete");
        Phone.waitScreen(300);
        assertArrayEquals(new String[] {"A note", "A picture", "Hello"}, inboxRows());
        assertEquals(3, user.inbox.size());
        Phone.command("Delete All");
        Phone.waitScreen(300);
        assertEquals(0, RequestHandler.getMessageBox().getMessageCount());
        assertEquals(0, user.inbox.size());
    }

    @Test
    public void e_inboxPagesBySevenWithPageLabels() throws Exception {
        for (int i = 1; i <= 8; i++) {
            Phone.spool("p" + i + ".txt", address, "Mail " + i, "Text " + i);
        }
        // The inbox offers Get Mail as a command, which again leads through screen 605.
        Phone.command("Get Mail");
        Phone.waitScreen(605);
        Phone.command("All Accounts");
        Phone.waitScreen(300);
        assertEquals("8 New Messages Retrieved", PersistentStore.getGlobal("$newmsginfo$"));
        String[] texts = (String[]) Phone.field(Phone.body(), "texts");
        // A page holds seven messages. Eight arrive, so rows 0 to 6 are Mail 8 down to Mail 2. Row
        // 7 links to the next page, whose range "8-8" covers the one remaining message.
        assertEquals("Mail 2", inboxRows()[6]);
        assertEquals("# 8-8 >>", texts[7]);
        for (int i = 0; i < 7; i++) {
            // Seven steps down move the selection from row 0 to the page link on row 7.
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitScreen(300);
        // On the second page, row 0 links back to the first page, and Mail 1 is the only message.
        assertEquals("* << 1-7", texts[0]);
        assertArrayEquals(new String[] {"Mail 1"}, inboxRows());
    }

    @Test
    public void f_contentWithoutTextIsKeptAsItsOwnPart() throws Exception {
        // The text part sits between two parts without text, and each of the three c elements must
        // stay a separate part in document order.
        Message m = new Message("<m id=\"9\"><c t=\"a\" f=\"wav\"/><c t=\"t\" f=\"p\"><![CDATA[Hi]]></c><c t=\"a\" f=\"amr\"/></m>");
        PersistentStore[] parts = m.getChildren(0);
        assertEquals(3, parts.length);
        assertEquals("wav", parts[0].getAttribute("f"));
        assertEquals("Hi", m.getTextPart().getAttribute("cdata"));
        assertEquals("amr", parts[2].getAttribute("f"));
    }
}
