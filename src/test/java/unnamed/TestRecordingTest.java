/*
 * Records from the Settings' Test Recording screen, 760, for about 1.5 seconds, plays the
 * recording back through 762, and checks that the speaker file holds the microphone's audio.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestRecordingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.register("Ann", "Lee");
    }

    @Test
    public void recordsInTheSettingsAndPlaysItBack() throws Exception {
        Phone.choose("Settings");
        Phone.waitScreen(700);
        Phone.choose("Test Recording");
        Phone.waitScreen(760);
        // The wait sets the recording length; the check needs more than 8000 sample bytes.
        Thread.sleep(1500);
        Phone.key(Phone.RSK);
        Phone.waitScreen(764);
        Phone.key(Phone.RSK);
        Phone.waitScreen(762);
        Phone.waitScreen(764);
        assertTrue(VoiceTest.fromMicrophone(Files.readAllBytes(new File(Phone.dir, "speaker.wav").toPath())));
    }
}
