// Stand-in for the phone's JSR-135 media players, which MicroEmulator lacks: the part that the
// microphone (CapturePlayer) and speaker (PlaybackPlayer) stand-ins share. It keeps the MIDP 2.0
// Player states and media clock, delivers PlayerListener events in order on a thread of its own,
// and reads and writes RIFF WAVE audio.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

abstract class WavPlayer implements Player
{
  private static final String CONTROL_PACKAGE = "javax.microedition.media.control.";

  private final String contentType;
  private final Vector listeners = new Vector();
  private final Vector events = new Vector();
  private Thread dispatcher;

  int state = UNREALIZED;
  int loopCount = 1;

  // Media clock: media time in microseconds when last started or stopped, and the wall clock then
  long base;
  long startedAt;
  // Wall-clock time at which timeUp is due; 0 for none
  long due;

  // The WAV: body of its "fmt " chunk, body of its "data" chunk, and figures read from "fmt "
  byte[] fmt;
  byte[] data;
  int byteRate;
  int blockAlign;

  WavPlayer(String contentType)
  {
    this.contentType = contentType;
  }

  // Reads the WAV this player plays or records from
  abstract void realizeWav() throws MediaException;

  // The player starts or stops at wall-clock time now (lock held)
  abstract void started(long now) throws MediaException;
  abstract void stopped(long now);

  // The time set with due has come (lock held, on the event thread)
  abstract void timeUp(long now);

  abstract Control[] controls();

  // Media time reached at wall-clock time now
  long mediaTime(long now)
  {
    return state == STARTED ? base + (now - startedAt) * 1000 : base;
  }

  public synchronized void realize() throws MediaException
  {
    checkOpen();
    if( state == UNREALIZED)
    {
      realizeWav();
      state = REALIZED;
    }
  }

  public synchronized void prefetch() throws MediaException
  {
    realize();
    if( state == REALIZED)
      state = PREFETCHED;
  }

  public synchronized void start() throws MediaException
  {
    prefetch();
    if( state == STARTED)
      return;
    long now = System.currentTimeMillis();
    started(now);
    startedAt = now;
    state = STARTED;
    post(PlayerListener.STARTED, new Long(base));
  }

  public synchronized void stop() throws MediaException
  {
    checkOpen();
    if( state == STARTED)
    {
      halt();
      post(PlayerListener.STOPPED, new Long(base));
    }
  }

  private void halt()
  {
    long now = System.currentTimeMillis();
    base = mediaTime(now);
    state = PREFETCHED;
    due = 0;
    stopped(now);
  }

  public synchronized void deallocate()
  {
    checkOpen();
    if( state == STARTED)
    {
      halt();
      post(PlayerListener.STOPPED, new Long(base));
    }
    if( state == PREFETCHED)
      state = REALIZED;
  }

  public synchronized void close()
  {
    if( state == CLOSED)
      return;
    if( state == STARTED)
      halt();
    state = CLOSED;
    post(PlayerListener.CLOSED, null);
    MIDletBridge.removeMediaPlayer(this);
  }

  public synchronized long setMediaTime(long time) throws MediaException
  {
    checkRealized();
    throw new MediaException("media time cannot be set");
  }

  public synchronized long getMediaTime()
  {
    checkOpen();
    return mediaTime(System.currentTimeMillis());
  }

  public synchronized int getState()
  {
    return state;
  }

  public synchronized long getDuration()
  {
    checkOpen();
    return TIME_UNKNOWN;
  }

  public synchronized String getContentType()
  {
    checkRealized();
    return contentType;
  }

  public synchronized void setLoopCount(int count)
  {
    checkOpen();
    if( state == STARTED)
      throw new IllegalStateException("player is started");
    if( count == 0)
      throw new IllegalArgumentException("loop count 0");
    loopCount = count;
  }

  public synchronized void addPlayerListener(PlayerListener listener)
  {
    checkOpen();
    if( listener != null && !listeners.contains(listener))
      listeners.addElement(listener);
  }

  public synchronized void removePlayerListener(PlayerListener listener)
  {
    checkOpen();
    listeners.removeElement(listener);
  }

  public synchronized Control[] getControls()
  {
    checkRealized();
    return controls();
  }

  // A name without a package names a control of javax.microedition.media.control
  public synchronized Control getControl(String type)
  {
    if( type == null)
      throw new IllegalArgumentException("control type is null");
    checkRealized();
    String name = type.indexOf('.') < 0 ? CONTROL_PACKAGE + type : type;
    Control[] all = controls();
    for( int i=0; i<all.length; i++)
    {
      Class[] faces = all[i].getClass().getInterfaces();
      for( int j=0; j<faces.length; j++)
        if( faces[j].getName().equals(name))
          return all[i];
    }
    return null;
  }

  void checkOpen()
  {
    if( state == CLOSED)
      throw new IllegalStateException("player is closed");
  }

  void checkRealized()
  {
    checkOpen();
    if( state == UNREALIZED)
      throw new IllegalStateException("player is not realized");
  }

  // Queues an event for the listeners (lock held)
  void post(String event, Object eventData)
  {
    events.addElement(new Object[] { event, eventData });
    wake();
  }

  // Starts the event thread if need be and lets it see new events or a new due time (lock held)
  void wake()
  {
    if( dispatcher == null)
    {
      dispatcher = new Thread("media events")
      {
        public void run()
        {
          dispatch();
        }
      };
      dispatcher.setDaemon(true);
      dispatcher.start();
    }
    notifyAll();
  }

  // The event thread: delivers events in order, outside the lock, and calls timeUp when due.
  // It ends once CLOSED is delivered.
  private void dispatch()
  {
    while( true)
    {
      Object[] event;
      PlayerListener[] targets;
      synchronized( this)
      {
        while( events.isEmpty())
        {
          long now = System.currentTimeMillis();
          if( due != 0 && due <= now)
          {
            due = 0;
            timeUp(now);
          }
          else if( state == CLOSED)
          {
            dispatcher = null;
            return;
          }
          else
          {
            try
            {
              wait(due == 0 ? 0 : due - now);
            }
            catch( InterruptedException e)
            {
              dispatcher = null;
              return;
            }
          }
        }
        event = (Object[])events.elementAt(0);
        events.removeElementAt(0);
        targets = new PlayerListener[listeners.size()];
        listeners.copyInto(targets);
      }
      for( int i=0; i<targets.length; i++)
      {
        try
        {
          targets[i].playerUpdate(this, (String)event[0], event[1]);
        }
        catch( RuntimeException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  // Reads a RIFF WAVE file, setting fmt, data, byteRate and blockAlign
  void readWav(InputStream in) throws MediaException
  {
    byte[] b;
    try
    {
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while( (n = in.read(buf)) > 0)
        all.write(buf, 0, n);
      b = all.toByteArray();
    }
    catch( IOException e)
    {
      throw new MediaException(e.toString());
    }
    if( b.length < 12 || !"RIFF".equals(new String(b, 0, 4)) || !"WAVE".equals(new String(b, 8, 4)))
      throw new MediaException("not a WAV file");
    fmt = data = null;
    long at = 12;
    while( at + 8 <= b.length)
    {
      int i = (int)at;
      String id = new String(b, i, 4);
      long size = le32(b, i + 4) & 0xFFFFFFFFL;
      // A chunk that claims more than is there (as streamed WAVs do) takes what is there
      int len = (int)Math.min(size, b.length - (i + 8));
      byte[] body = new byte[len];
      System.arraycopy(b, i + 8, body, 0, len);
      if( "fmt ".equals(id))
        fmt = body;
      else if( "data".equals(id) && data == null)
        data = body;
      at += 8 + size + (size & 1);
    }
    if( fmt == null || fmt.length < 16 || data == null)
      throw new MediaException("WAV file without fmt or data chunk");
    byteRate = le32(fmt, 8);
    blockAlign = Math.max(1, le32(fmt, 12) & 0xFFFF);
    if( byteRate <= 0)
      throw new MediaException("WAV file with byte rate " + byteRate);
  }

  // Size of what writeWav writes before the samples
  int wavHeaderSize()
  {
    return 28 + fmt.length + (fmt.length & 1);
  }

  // Writes the first len bytes of data as a WAV file with the same format
  void writeWav(OutputStream out, int len) throws IOException
  {
    int fmtPad = fmt.length & 1;
    int dataPad = len & 1;
    out.write("RIFF".getBytes());
    writeLe32(out, wavHeaderSize() - 8 + len + dataPad);
    out.write("WAVEfmt ".getBytes());
    writeLe32(out, fmt.length);
    out.write(fmt);
    if( fmtPad != 0)
      out.write(0);
    out.write("data".getBytes());
    writeLe32(out, len);
    out.write(data, 0, len);
    if( dataPad != 0)
      out.write(0);
    out.flush();
  }

  // Microseconds that len bytes of data play for
  long micros(long len)
  {
    return len * 1000000L / byteRate;
  }

  // Whole blocks of data that play within the given microseconds
  int bytes(long micros)
  {
    long len = micros * byteRate / 1000000L;
    return (int)Math.min(Integer.MAX_VALUE, len - len % blockAlign);
  }

  static int le32(byte[] b, int at)
  {
    return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
  }

  static void writeLe32(OutputStream out, int v) throws IOException
  {
    out.write(v);
    out.write(v >> 8);
    out.write(v >> 16);
    out.write(v >> 24);
  }
}
