/*
 * Sends mail from the compose screen to the stub server, then checks what arrived and what was
 * refused. One user is registered for the class, and the tests run in name order over its sent
 * list. The first message is index 0, the refused attempts add nothing, and the address-book test
 * reads index 1. The last test works directly on the text editor's caret and scrolling through
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.Mail;
import mailstub.User;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeTest {
    static User me;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        me = Phone.server.users.get(Phone.register("Ann", "Lee"));
    }

    @Test
    public void a_sendsATypedMessageToTheSendersOwnAddress() throws Exception {
        Phone.choose("Compose");
        Phone.waitScreen(402);
        Phone.type("To", me.address());
        Phone.type("Subject", "Lunch");
        Phone.command("Edit Text");
        Phone.waitScreen(410);
        Phone.write("See you <at> noon ]]> & bye");
        Phone.key(Phone.RSK);
        Phone.waitScreen(402);
        Phone.key(Phone.RSK);
        Phone.waitScreen(404);
        // The result screen's text is read from the $errtxt$ global.
        assertEquals("Message sent.", PersistentStore.getGlobal("$errtxt$"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
        assertEquals(1, me.inbox.size());
        Mail got = me.inbox.get(0);
        assertEquals("Lunch", got.subject);
        assertEquals("See you <at> noon ]]> & bye", got.text);
        assertEquals(me.address(), got.from);
        assertEquals(0, got.attachments.size());
    }

    @Test
    public void b_refusesAnInvalidTo() throws Exception {
        Phone.choose("Compose");
        Phone.waitScreen(402);
        Phone.type("To", "ann@example");
        Phone.key(Phone.RSK);
        Phone.waitScreen(9003);
        assertTrue(PersistentStore.getGlobal("$errtxt$").startsWith("'To' must contain one or more valid email"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(402);
        Phone.type("To", "bob@example.test");
        Phone.type("Cc", "carol");
        Phone.key(Phone.RSK);
        Phone.waitScreen(9003);
        assertTrue(PersistentStore.getGlobal("$errtxt$").startsWith("'Cc' must contain"));
        // Still one: neither refused attempt reached the server.
        assertEquals(1, me.sent.size());
        Phone.key(Phone.RSK);
        Phone.waitScreen(402);
        Phone.command("Back");
        Phone.waitScreen(200);
    }

    @Test
    public void c_picksRecipientsFromTheAddressBook() throws Exception {
        Phone.importContacts();
        Phone.choose("Compose");
        Phone.waitScreen(402);
        Phone.type("To", "carol@example.test");
        Phone.command("To from Contacts");
        Phone.waitScreen(505);
        // DOWN then FIRE picks the second contact in the list, and screen 507 lets one of its
        // addresses be chosen. The Cc and Bcc picks below press FIRE alone and so take the first
        // contact.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(507);
        Phone.choose("#: bjones@example.test");
        Phone.waitScreen(402);
        Phone.command("Cc from Contacts");
        Phone.waitScreen(505);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(402);
        Phone.command("Bcc from Contacts");
        Phone.waitScreen(505);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(402);
        Phone.key(Phone.RSK);
        Phone.waitScreen(404);
        // Index 1, because the first test's message is index 0; the chosen To address is added
        // after the typed one.
        Mail sent = me.sent.get(1);
        assertEquals(Arrays.asList("carol@example.test", "bjones@example.test"), sent.to);
        assertEquals(Arrays.asList("ann@example.test"), sent.cc);
        assertEquals(Arrays.asList("ann@example.test"), sent.bcc);
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
    }

    @Test
    public void d_caretAndListKeysKeepTheViewOnTheirLine() throws Exception {
        Phone.choose("Compose");
        Phone.waitScreen(402);
        Phone.command("Edit Text");
        Phone.waitScreen(410);
        // The editor is a private field of the form, so it is read by reflection.
        java.lang.reflect.Field f = SaveTextEntryForm.class.getDeclaredField("composer");
        f.setAccessible(true);
        TextInputField in = (TextInputField) f.get(Phone.body());
        Display d = Display.instance;
        String text = "";
        for (int i = 0; i < 40; i++) {
            text += "alpha beta gamma ";
        }
        // The text is 40 copies of a 17-character phrase, 680 characters in all, enough to wrap
        // over more lines than the view shows.
        in.configureText(Display.getBodyX(), d.getBodyY(), d.getWidth(), d.getHeight(), 4000, text, 1, true);
        java.lang.reflect.Method visible = TextInputField.class.getDeclaredMethod("visibleLines");
        visible.setAccessible(true);
        int rows = ((Integer) visible.invoke(in)).intValue();

        // left from the start wraps to the end of the last line, which comes into view
        in.handleKey(3);
        int line = (Integer) Phone.field(in, "m_currItem");
        // The previous line's end is where the caret's line starts, so the expected x is the width
        // of the text from there to the caret.
        int start = Panel.textLineEnds[line - 1];
        assertEquals(text.length(), in.m_caretIdx);
        assertEquals(Display.substringWidth(text, in.m_fontId, start, text.length() - start), Phone.field(in, "m_caretPosX"));
        // The caret's line is visible when it lies fewer than rows lines below the first line
        // shown.
        assertTrue(line - (Integer) Phone.field(in, "m_lineIdx") < rows);

        // up keeps the caret drawn at its index; left past the top line's start scrolls up
        for (int i = 1; i < rows; i++) {
            in.handleKey(5);
        }
        line = (Integer) Phone.field(in, "m_currItem");
        start = Panel.textLineEnds[line - 1];
        assertEquals(Display.substringWidth(text, in.m_fontId, start, in.m_caretIdx - start), Phone.field(in, "m_caretPosX"));
        while ((Integer) Phone.field(in, "m_currItem") == line) {
            in.handleKey(3);
        }
        assertEquals(line - 1, Phone.field(in, "m_lineIdx"));

        // the next list item starts unscrolled
        char[] wide = new char[100];
        Arrays.fill(wide, 'x');
        in.configureList(0, 0, d.getWidth(), d.itemHeight, new String[] { new String(wide), "b" });
        // The two timer calls let time pass while the wide first item is selected, so the check
        // after the move shows that its scroll does not carry over to the next item.
        in.updateTimers(2000);
        in.updateTimers(2300);
        in.handleKey(9);
        assertEquals(0, Phone.field(in, "m_scrollBaseOff"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(402);
        Phone.command("Back");
        Phone.waitScreen(200);
    }
}
