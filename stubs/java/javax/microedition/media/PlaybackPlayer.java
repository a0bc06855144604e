// Stand-in for the phone's JSR-135 player of WAV audio and its speaker, which MicroEmulator lacks
// on a machine without a sound device. It plays the WAV it is given in wall-clock time: each play
// from the beginning writes the samples as a WAV to the file named by the system property
// "device.speaker" (the speaker), if that is set, and END_OF_MEDIA follows after the audio's
// duration. Its VolumeControl keeps level and mute; they do not change what the speaker file gets.
package javax.microedition.media;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.VolumeControl;

class PlaybackPlayer extends WavPlayer
{
  private final InputStream stream;
  private final Volume volume = new Volume();
  private long duration;
  private int loopsLeft;

  PlaybackPlayer(InputStream stream, String type)
  {
    super(type);
    this.stream = stream;
  }

  void realizeWav() throws MediaException
  {
    readWav(stream);
    duration = micros(data.length);
  }

  long mediaTime(long now)
  {
    return Math.min(duration, super.mediaTime(now));
  }

  void started(long now) throws MediaException
  {
    // A player that reached the end of media plays again from the beginning
    if( base >= duration)
      base = 0;
    if( base == 0)
    {
      loopsLeft = loopCount;
      speak();
    }
    due = now + (duration - base + 999) / 1000;
    wake();
  }

  void stopped(long now)
  {
  }

  void timeUp(long now)
  {
    base = duration;
    post(PlayerListener.END_OF_MEDIA, new Long(duration));
    if( duration > 0 && (loopsLeft == -1 || --loopsLeft > 0))
    {
      base = 0;
      startedAt = now;
      due = now + (duration + 999) / 1000;
    }
    else
      state = PREFETCHED;
  }

  public synchronized long setMediaTime(long time) throws MediaException
  {
    checkRealized();
    base = micros(bytes(Math.max(0, Math.min(duration, time))));
    if( state == STARTED)
    {
      startedAt = System.currentTimeMillis();
      due = startedAt + (duration - base + 999) / 1000;
      wake();
    }
    return base;
  }

  public synchronized long getDuration()
  {
    checkOpen();
    return state == UNREALIZED ? TIME_UNKNOWN : duration;
  }

  Control[] controls()
  {
    return new Control[] { volume };
  }

  // Writes the whole WAV to the speaker file, if one is named
  private void speak() throws MediaException
  {
    String name = System.getProperty("device.speaker");
    if( name == null)
      return;
    try
    {
      OutputStream out = new FileOutputStream(name);
      try
      {
        writeWav(out, data.length);
      }
      finally
      {
        out.close();
      }
    }
    catch( IOException e)
    {
      throw new MediaException("speaker: " + e);
    }
  }

  class Volume implements VolumeControl
  {
    private int level = 100;
    private boolean muted;

    public int setLevel(int level)
    {
      synchronized( PlaybackPlayer.this)
      {
        level = Math.max(0, Math.min(100, level));
        if( level != this.level)
        {
          this.level = level;
          changed();
        }
        return level;
      }
    }

    public int getLevel()
    {
      synchronized( PlaybackPlayer.this)
      {
        return level;
      }
    }

    public void setMute(boolean mute)
    {
      synchronized( PlaybackPlayer.this)
      {
        if( mute != muted)
        {
          muted = mute;
          changed();
        }
      }
    }

    public boolean isMuted()
    {
      synchronized( PlaybackPlayer.this)
      {
        return muted;
      }
    }

    private void changed()
    {
      if( state != CLOSED)
        post(PlayerListener.VOLUME_CHANGED, this);
    }
  }
}
