// Stand-in for the phone's JSR-135 audio capture player and its microphone, which MicroEmulator
// lacks (its Manager gives null for "capture://audio"). The microphone is the WAV file named by
// the system property "device.microphone". The RecordControl records as much of that file's audio,
// from its beginning, as plays in the wall-clock time spent recording (recording runs while both
// startRecord and start are in force), capped at the file's length and at the record size limit;
// commit writes it to the record stream as a WAV of the same format.
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

class CapturePlayer extends WavPlayer
{
  // JSR-135 PlayerListener events that the MIDP 2.0 PlayerListener lacks
  static final String RECORD_STARTED = "recordStarted";
  static final String RECORD_STOPPED = "recordStopped";

  private final String microphone;
  private final Recorder recorder = new Recorder();

  CapturePlayer(String microphone)
  {
    super("audio/x-wav");
    this.microphone = microphone;
  }

  void realizeWav() throws MediaException
  {
    try
    {
      InputStream in = new FileInputStream(microphone);
      try
      {
        readWav(in);
      }
      finally
      {
        in.close();
      }
    }
    catch( IOException e)
    {
      throw new MediaException("microphone: " + e);
    }
  }

  // A started recording goes on once STARTED is posted
  public synchronized void start() throws MediaException
  {
    super.start();
    recorder.resume(startedAt);
  }

  void started(long now)
  {
  }

  void stopped(long now)
  {
    recorder.pause(now);
  }

  // The record size limit is reached
  void timeUp(long now)
  {
    recorder.recording = false;
    recorder.pause(now);
  }

  Control[] controls()
  {
    return new Control[] { recorder };
  }

  class Recorder implements RecordControl
  {
    OutputStream stream;
    // Between startRecord and stopRecord, and between startRecord and commit
    boolean recording;
    boolean pending;
    // Microseconds recorded before since; since is the wall-clock time recording went on, 0 when off
    long recorded;
    long since;
    int limit = Integer.MAX_VALUE;

    // The player starts: a started recording goes on (lock held)
    void resume(long now)
    {
      if( recording && since == 0)
      {
        since = now;
        post(RECORD_STARTED, new Long(mediaTime(now)));
        schedule();
      }
    }

    // The player stops or the recording stops (lock held)
    void pause(long now)
    {
      if( since != 0)
      {
        recorded += (now - since) * 1000;
        since = 0;
        due = 0;
        post(RECORD_STOPPED, new Long(mediaTime(now)));
      }
    }

    // Bytes of the microphone's data that fit the record size limit
    int limitBytes()
    {
      int len = Math.max(0, limit - wavHeaderSize());
      return len - len % blockAlign;
    }

    // While recording is on, makes timeUp due when the size limit is reached (lock held)
    void schedule()
    {
      if( since != 0)
      {
        long needed = ((long)limitBytes() * 1000000L + byteRate - 1) / byteRate;
        due = since + Math.max(0, (needed - recorded + 999) / 1000);
        wake();
      }
    }

    public void setRecordStream(OutputStream stream)
    {
      synchronized( CapturePlayer.this)
      {
        if( stream == null)
          throw new IllegalArgumentException("record stream is null");
        if( pending)
          throw new IllegalStateException("recording not committed");
        this.stream = stream;
      }
    }

    public String getContentType()
    {
      return "audio/x-wav";
    }

    public void startRecord()
    {
      synchronized( CapturePlayer.this)
      {
        if( stream == null)
          throw new IllegalStateException("no record stream");
        if( !recording)
        {
          recording = pending = true;
          if( state == STARTED)
            resume(System.currentTimeMillis());
        }
      }
    }

    public void stopRecord()
    {
      synchronized( CapturePlayer.this)
      {
        if( recording)
        {
          recording = false;
          pause(System.currentTimeMillis());
        }
      }
    }

    public void commit() throws IOException
    {
      synchronized( CapturePlayer.this)
      {
        if( stream == null)
          throw new IllegalStateException("no record stream");
        stopRecord();
        int len = Math.min(Math.min(bytes(recorded), data.length - data.length % blockAlign), limitBytes());
        OutputStream out = stream;
        stream = null;
        pending = false;
        recorded = 0;
        writeWav(out, len);
      }
    }

    public int setRecordSizeLimit(int size) throws MediaException
    {
      synchronized( CapturePlayer.this)
      {
        if( size <= 0)
          throw new IllegalArgumentException("record size limit " + size);
        limit = size;
        schedule();
        return limit;
      }
    }
  }
}
