/*
 * Checks replies and forwards of one inbox message. Setup puts a second user on the server by
 * hand, delivers message "77" from that user to the phone user with one address in cc, and fetches
 * it into the inbox. Tests a and b reply through the screens and read what reached the sender's
 * server inbox; because they run in name order, the first reply lands at index 0 and the forward
 * at index 1. Test c posts handler 1505 directly and reads the globals it fills.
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
public class ReplyTest {
    static User me, bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        me = Phone.server.users.get(Phone.register("Ann", "Lee"));
        bob = new User("9000");
        Phone.server.users.put(bob.number, bob);
        Mail m = new Mail();
        m.id = "77";
        // Mail dates are whole seconds.
        m.date = System.currentTimeMillis() / 1000;
        m.from = bob.address();
        m.subject = "Plans";
        m.text = "Dinner?";
        m.to.add(me.address());
        m.cc.add("carol@example.test");
        m.deliveredTo = me.address();
        me.inbox.add(m);
        Phone.choose("Get Mail");
        Phone.waitScreen(605);
        Phone.command("All Accounts");
        Phone.waitScreen(300);
    }

    /** Opens the message from the inbox (a send forgets the one that was open). */
    static void open() throws Exception {
        // A send leaves the phone on screen 404, so RSK returns to 200 and the inbox is chosen
        // again; otherwise the inbox on 300 must already be showing.
        if (Phone.screen() == 404) {
            Phone.key(Phone.RSK);
            Phone.waitScreen(200);
            Phone.choose("Inbox");
            Phone.waitScreen(300);
        }
        Phone.choose("- Plans");
        Phone.waitScreen(310);
    }

    /**
     * The caller waits for the next screen itself because the choices on 430 lead to different
     * screens: 402 for a typed reply, 403 for a spoken one.
     */
    static void reply(String how) throws Exception {
        open();
        Phone.command("Reply");
        Phone.waitScreen(430);
        Phone.choose(how);
    }

    @Test
    public void a_typedReplyAllGoesToTheSenderAndAllRecipients() throws Exception {
        reply("Type Reply All");
        Phone.waitScreen(402);
        Phone.command("Edit Text");
        Phone.waitScreen(410);
        Phone.write("Yes");
        Phone.key(Phone.RSK);
        Phone.waitScreen(402);
        Phone.key(Phone.RSK);
        Phone.waitScreen(404);
        Mail got = bob.inbox.get(0);
        assertEquals("Re: Plans", got.subject);
        assertEquals("Yes", got.text);
        assertEquals("77", got.replyTo);
        // Reply-all addresses the sender first, then the original "to" list, including the phone
        // user's own address, and keeps the cc.
        assertEquals(Arrays.asList(bob.address(), me.address()), got.to);
        assertEquals(Arrays.asList("carol@example.test"), got.cc);
    }

    @Test
    public void b_spokenForwardCarriesTheRecordingAndTheOriginal() throws Exception {
        reply("Speak Forward");
        Phone.waitScreen(403);
        Phone.type("To", bob.address());
        VoiceTest.record(1000);
        Phone.key(Phone.RSK);
        Phone.waitScreen(404);
        Mail got = bob.inbox.get(1);
        assertEquals("Fwd: Plans", got.subject);
        assertEquals("77", got.forwardOf);
        assertTrue(VoiceTest.fromMicrophone(got.attachments.get(0).data));
    }

    @Test
    public void c_replyTypesPickTheRecipientsAndTheSubjectSlot() throws Exception {
        String all = bob.address() + ";" + me.address();
        String[][] cases = { // type, $to$, $cc$, subject slot, subject, $fwd$
            { "111", bob.address(), null, "$subj2$", "Re: Plans", null },
            { "112", all, "carol@example.test", "$subj2$", "Re: Plans", null },
            { "211", bob.address(), null, "$subj$", "Re: Plans", null },
            { "220", null, null, "$subj$", "Fwd: Plans", "1" } };
        open();
        for (String[] c : cases) {
            // Clearing the globals before each case keeps a value left by an earlier case, such as
            // the "$cc$" from "112", from meeting the null expected by "211".
            PersistentStore.clearGlobals();
            PersistentStore.setGlobal("$replytyp$", c[0]);
            assertTrue(RequestHandler.makeHandler(1505, null).post());
            // The reply type is the failure message, so a failure names its case.
            assertEquals(c[0], c[1], PersistentStore.getGlobal("$to$"));
            assertEquals(c[0], c[2], PersistentStore.getGlobal("$cc$"));
            assertEquals(c[0], c[4], PersistentStore.getGlobal(c[3]));
            assertEquals(c[0], c[5], PersistentStore.getGlobal("$fwd$"));
            assertEquals(c[0], "77", PersistentStore.getGlobal("$origid$"));
        }
    }
}
