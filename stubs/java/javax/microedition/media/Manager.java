// Stand-in for MIDP 2.0 javax.microedition.media.Manager, found before MicroEmulator's own on the
// class path. MicroEmulator's Manager gives null for "capture://audio", has no RecordControl, and
// throws IllegalArgumentException for audio/x-wav where the machine has no sound device. This one
// gives the phone's microphone and speaker as stand-ins that work with files:
// - "capture://audio..." records from the WAV file named by the system property
//   "device.microphone" (CapturePlayer); with no such property the phone has no microphone.
// - audio/x-wav and audio/wav play in wall-clock time, written to the file named by the system
//   property "device.speaker" if set (PlaybackPlayer).
// - playTone beeps through the machine's sound device, if it has one.
// Like MicroEmulator's, it hands its players to the emulator, which closes them when the MIDlet ends.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.microemu.MIDletBridge;

public final class Manager
{
  private static final String[] WAV_TYPES = { "audio/x-wav", "audio/wav" };

  public static String[] getSupportedContentTypes(String protocol)
  {
    if( protocol == null)
      return (String[])WAV_TYPES.clone();
    return new String[0];
  }

  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    if( locator == null)
      throw new IllegalArgumentException("locator is null");
    if( !locator.equals("capture://audio") && !locator.startsWith("capture://audio?"))
      throw new MediaException("locator not supported: " + locator);
    String microphone = System.getProperty("device.microphone");
    if( microphone == null)
      throw new MediaException("no microphone");
    Player player = new CapturePlayer(microphone);
    MIDletBridge.addMediaPlayer(player);
    return player;
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
  {
    if( stream == null)
      throw new IllegalArgumentException("stream is null");
    // With no type the stream must hold a WAV
    if( type != null && !WAV_TYPES[0].equalsIgnoreCase(type) && !WAV_TYPES[1].equalsIgnoreCase(type))
      throw new MediaException("content type not supported: " + type);
    Player player = new PlaybackPlayer(stream, type != null ? type : WAV_TYPES[0]);
    MIDletBridge.addMediaPlayer(player);
    return player;
  }

  // Returns at once; the tone plays on a thread of its own, and is not heard without a sound device
  public static void playTone(int note, int duration, int volume) throws MediaException
  {
    if( note < 0 || note > 127 || duration <= 0)
      throw new IllegalArgumentException("note " + note + ", duration " + duration);
    final double hertz = 440 * Math.pow(2, (note - 69) / 12.0);
    final int millis = duration;
    final int amplitude = 127 * Math.max(0, Math.min(100, volume)) / 100;
    Thread tone = new Thread("tone")
    {
      public void run()
      {
        try
        {
          AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
          byte[] samples = new byte[millis * 8];
          for( int i=0; i<samples.length; i++)
            samples[i] = (byte)(amplitude * Math.sin(2 * Math.PI * hertz * i / 8000));
          SourceDataLine line = AudioSystem.getSourceDataLine(format);
          line.open(format);
          line.start();
          line.write(samples, 0, samples.length);
          line.drain();
          line.close();
        }
        catch( Exception e)
        {
          // No sound device: the tone is not heard
        }
      }
    };
    tone.setDaemon(true);
    tone.start();
  }
}
