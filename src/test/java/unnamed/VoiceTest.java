/*
 * Sends voice messages from the phone user to themselves and checks recording, playback and
 * refusals. Tests run in name order and the inbox grows with them: test a's message is at index 0,
 * test b sends nothing, test c's is at index 1 and test d makes three. The WAV helpers compare
 * audio with the microphone file by its samples, and record drives the record screen; the reply
 * and test-recording tests use these helpers too.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mailstub.Mail;
import mailstub.User;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceTest {
    static User me;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        me = Phone.server.users.get(Phone.register("Ann", "Lee"));
    }

    /** The samples of a WAV: what follows its 44-byte header. */
    static byte[] samples(byte[] wav) {
        // The 44-byte offset is the plain RIFF header; only the magic is checked.
        assertEquals("RIFF", new String(wav, 0, 4));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** True when the WAV holds the microphone's audio from its start. */
    static boolean fromMicrophone(byte[] wav) throws Exception {
        byte[] mic = samples(Files.readAllBytes(new File("stubs/device/microphone.wav").toPath()));
        byte[] got = samples(wav);
        // A recording passes only with more than 8000 sample bytes equal to the microphone's first
        // bytes, for example 12000 recorded bytes against mic bytes 0 to 11999; copyOf pads with
        // zeros when the recording is longer than the microphone's samples.
        return got.length > 8000 && Arrays.equals(got, Arrays.copyOf(mic, got.length));
    }

    /** Records on the voice form for this long and keeps the recording. */
    static void record(long millis) throws Exception {
        // Screen 420 lasts while recording; RSK keeps the take and returns to the voice form.
        Phone.command("Record");
        Phone.waitScreen(420);
        Thread.sleep(millis);
        Phone.key(Phone.RSK);
        Phone.waitScreen(403);
    }

    @Test
    public void a_recordsPlaysBackAndSendsAVoiceMessage() throws Exception {
        Phone.choose("Voice Message");
        Phone.waitScreen(403);
        Phone.type("To", me.address());
        record(1500);
        // Playback shows 421 and returns to 403 when done, leaving the played audio in speaker.wav
        // under Phone.dir.
        Phone.command("Play");
        Phone.waitScreen(421);
        Phone.waitScreen(403);
        byte[] heard = Files.readAllBytes(new File(Phone.dir, "speaker.wav").toPath());
        assertTrue(fromMicrophone(heard));
        Phone.key(Phone.RSK);
        Phone.waitScreen(404);
        assertEquals("Voice message sent.", PersistentStore.getGlobal("$errtxt$"));
        Mail got = me.inbox.get(0);
        assertEquals("Vemail from Ann Lee", got.subject);
        assertEquals(1, got.attachments.size());
        assertEquals("a", got.attachments.get(0).type);
        // The headers may differ, so only the samples must match what was heard.
        assertArrayEquals(samples(heard), samples(got.attachments.get(0).data));
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
    }

    @Test
    public void b_aVoiceMessageWithoutARecordingOrWithADiscardedOneIsRefusedAndCannotPlay() throws Exception {
        Phone.choose("Voice Message");
        Phone.waitScreen(403);
        Phone.type("To", me.address());
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        // With no recording the send is refused; after a discarded take, both Play (951) and send
        // (950) refuse too, and the sent list keeps only test a's message.
        assertEquals("No Audio data found", PersistentStore.getGlobal("$errtxt$"));
        Phone.key(Phone.RSK);
        Phone.waitScreen(403);
        Phone.command("Record");
        Phone.waitScreen(420);
        Thread.sleep(500);
        Phone.command("Discard");
        Phone.waitScreen(403);
        Phone.command("Play");
        Phone.waitScreen(951);
        assertTrue(Phone.text(), Phone.text().indexOf("No Audio data found") >= 0);
        Phone.key(Phone.RSK);
        Phone.waitScreen(403);
        Phone.key(Phone.RSK);
        Phone.waitScreen(950);
        assertEquals("No Audio data found", PersistentStore.getGlobal("$errtxt$"));
        assertEquals(1, me.sent.size());
        Phone.key(Phone.RSK);
        Phone.waitScreen(403);
        Phone.command("Back");
        Phone.waitScreen(200);
    }

    @Test
    public void c_theRecordingLimitStopsAndKeepsTheRecording() throws Exception {
        // With "maxrtime" set to "1", the recording ends on its own: 420 gives way to 403 with no
        // key press, and the take is kept.
        RequestHandler.getSettings().setAttribute("maxrtime", "1");
        Phone.choose("Voice Message");
        Phone.waitScreen(403);
        Phone.type("To", me.address());
        Phone.command("Record");
        Phone.waitScreen(420);
        Phone.waitScreen(403);
        assertTrue(RequestHandler.getAudio().hasAudio());
        Phone.key(Phone.RSK);
        Phone.waitScreen(404);
        assertTrue(fromMicrophone(me.inbox.get(1).attachments.get(0).data));
        Phone.key(Phone.RSK);
        Phone.waitScreen(200);
    }

    @Test
    public void d_sendingCanKeepTheVoiceProfile() throws Exception {
        Phone.choose("Voice Message");
        Phone.waitScreen(403);
        Phone.type("To", me.address());
        record(1000);
        // Turning the profile on and sending with "Send, Keep Profile" stores "d" on the server
        // user and in the local "rs".
        Phone.pick("Voice Profile", "On");
        Phone.command("Send, Keep Profile");
        Phone.waitScreen(404);
        assertEquals(3, me.inbox.size());
        assertEquals("d", me.rs);
        assertEquals("d", RequestHandler.getSettings().getAttribute("rs"));
    }

    @Test
    public void e_aPhoneWithoutAnEncodingListCapturesInATypeItLists() throws Exception {
        // The three settings are saved here and put back in finally; "audio.encodings" is cleared
        // for the test and afterwards set to "encoding=pcm".
        String env = RequestHandler.appEnv, uri = AudioPlayer.captureUri, param = AudioPlayer.encodingParam;
        RequestHandler.appEnv = "Phone";
        System.clearProperty("audio.encodings");
        try {
            AudioPlayer.configure("wav", "wav", "audio/x-wav", null, null);
            // With the "Phone" environment and no encoding list, the capture URI names the
            // audio/x-wav type passed to configure.
            assertEquals("capture://audio?encoding=audio/x-wav", AudioPlayer.captureUri);
        } finally {
            RequestHandler.appEnv = env;
            System.setProperty("audio.encodings", "encoding=pcm");
            AudioPlayer.captureUri = uri;
            AudioPlayer.encodingParam = param;
        }
    }
}
