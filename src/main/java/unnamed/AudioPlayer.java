package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio record and playback. 
 */
public final class AudioPlayer implements Runnable, PlayerListener {
  public Player player;
  public AudioAttachment store;
  public int mode = 0;
  public Exception lastException = null;
  public Thread thread;
  public Object stateLock = new Object();
  public Object pauseLock = new Object();
  public PersistentStore.RecordOutputStream sink;
  public PersistentStore.RecordInputStream source;
  public RecordControl recorder;

  // The capture URI
  public static String captureUri = null;
  /**
   * When set, this content type is stored with a recording in place of the recorder's own type.
   */
  public static String encodingParam = null; // content type stored with a recording, if set

  // Flag indicating if capture was successful
  private static boolean captured;
  private static boolean recordFailed;
  private static String lastError;

  // The single instance of this class
  public static AudioPlayer instance;

  // Runtime flags
  public boolean paused;
  public boolean stopRequested;
  public boolean ended;
  public boolean finished;
  public static boolean running;
  public boolean saveRequested;
  private long deadline;
  /**
   * This is static, so it is shared with setVolumeStep; a nonzero value means a change is waiting
   * for the run loop.
   */
  private static int pendingVolume;

  // Embedded resource played after playback reaches end of media
  private InputStream jarStream;
  private String jarResource;

  private int objType = 6;
  private boolean failed;
  private VolumeControl volumeControl;

  /**
   *@return Is attachment available
   */
  public static final boolean isCaptured() {
    return captured;
  }


  /**
   *@return Is error during record
   */
  public static final boolean hasRecordError() {
    return recordFailed;
  }


  /**
   * @return last error
   */
  public static String getLastError() {
    return lastError;
  }


  /**
   * Check if audio playback is running
   */
  public static boolean isRunning() {
    return running;
  }


  /**
   * Get singleton instance
   * 
   * @return
   */
  public static AudioPlayer getInstance() {
    if (instance == null) {
      instance = new AudioPlayer();
    }
    return instance;
  }


  /**
   * Release resources as needed
   */
  public static void release() {
    if (instance != null) {
      instance.stop();
      instance = null;
    }
    AudioAttachment.resetGlobals();
    captureUri = null;
  }


  /**
   * @return true if capture is supported
   */
  public static boolean isCaptureSupported() {
    String pv = System.getProperty("supports.audio.capture");
    return "true".equals(pv);
  }


  /**
   * @return true if playback is supported
   */
  public static boolean isPlaybackSupported() {
    return getContentTypes() != null;
  }


  /**
   * @return supported content types or null
   */
  private static String[] getContentTypes() {
    boolean jsr = System.getProperty("microedition.media.version") != null;
    // Null when the JSR media version property is missing, and indexOfMatch then receives null.
    return jsr ? Manager.getSupportedContentTypes(null) : null;
  }


  /**
   * Find encoding name within list
   * 
   * @param targetName
   * @param encNameList
   * @return
   */
  private static String findEncoding(String targetName, String encNameList) {
    String value = null;
    if (!StringUtil.isEmpty(targetName) && encNameList != null && encNameList.indexOf(targetName) != -1) {
      DelimitedReader reader = new DelimitedReader(encNameList, " ");
      while (reader.hasMoreParts()) {
        String part = StringUtil.trimToEmpty(reader.nextPart());
        // This matches by substring, so the first space-separated part that contains the target
        // wins; for example "amr" matches "encoding=amr".
        if (part.indexOf(targetName) != -1) {
          value = part;
          break;
        }
      }
    }
    return value;
  }


  /**
   * Configure audio format and capture URI
   * 
   * @param aname
   * @param aext
   * @param actype
   * @param encName
   * @param encVal
   */
  public static void configure(String aname, String aext, String actype, String encName, String encVal) {
    setupFormat(aname, aext, actype);
    setupCaptureUri(encName, encVal);
  }


  /**
   * Find supported audio format
   */
  private static void setupFormat(String aname, String aext, String actype) {
    if (RequestHandler.isPhone()) {
      if (aext == null || actype == null) {

        // Query content types
        String[] ctypes = getContentTypes();

        // Find preferred audio format
        for (int i = 0; i < AppConstants.audioFormats.length; i++) {
          String ext = AppConstants.audioFormats[i];
          String ctype = StringUtil.getStringAt(ctypes, StringUtil.indexOfMatch(ctypes, ext, false));
          if (ctype != null && ctype.startsWith("audio/")) {
            aext = ext;
            actype = ctype;
            break;
          }
        }
        // If no preferred format is supported, the fallback is "amr" with type "audio/amr".
        if (aext == null) aext = "amr";
        if (actype == null) actype = "audio/" + aext;
      }
      AudioAttachment.mimeType = actype;
      AudioAttachment.setFormats(aname, aext);
    } else {
      AudioAttachment.setFormats("wav", "wav");
      AudioAttachment.mimeType = "audio/x-wav";
    }
    if (Logger.debugMode) {
      Logger.assertTrue(AudioAttachment.mimeType != null, "mAUDIO_CTYPE is null");
    }
  }


  /**
   * Build the capture URI with a supported encoding
   */
  private static void setupCaptureUri(String encName, String encVal) {
    // Content type to store with a recording, if set
    encodingParam = encVal;

    // Determine supported encodings
    String encNameList, encodingsProperty;
    encodingsProperty = StringUtil.trimToNull(System.getProperty("audio.encodings"));
    if (encodingsProperty != null) {
      encNameList = encodingsProperty;
    } else {
      String[] ctypes = Manager.getSupportedContentTypes(null);
      StringBuffer buffer = new StringBuffer(200);
      for (int i = 0; i < ctypes.length; i++) {
        buffer.append(ctypes[i]);
        // Content types are joined with spaces, so the encoding checks below are plain substring
        // searches on this text and findEncoding takes each type whole.
        buffer.append(' ');
      }
      encNameList = StringUtil.trimToNull(buffer.toString());
    }

    // Find encoding if applicable
    if (!RequestHandler.isPhone()) {
      encName = AppConstants.nonPhoneAudioEncoding;
    } else {
      // "none" or having no encoding list gives a capture URI with no query part.
      if (!"none".equals(encName) && encNameList != null) {

        // Get encoding parameter, make sure it is allowed for device
        if (encNameList != null) {
          if (encName != null && encNameList.indexOf(encName) == -1) {
            encName = null; // encoding is not supported
          }

          // Use default encoding if available
          if (encName == null) {
            encName = findEncoding(AudioAttachment.getSendFormat(), encNameList);
          }
        }

        if (encName != null && !encName.startsWith("encoding=")) {
          encName = "encoding=" + encName; // Construct
        }
      } else {
        encName = null;
      }
    }

    captureUri = "capture://audio" + (encName == null ? "" : "?" + encName);
  }


  /**
   * Reset all state
   */
  private void resetState() {
    // A single reset keeps all fields consistent for the next start. Exit from run relies on
    // thread becoming null here.
    synchronized (stateLock) {
      thread = null;
      player = null;
      recorder = null;
      volumeControl = null;
      store = null;
      source = null;
      sink = null;
      stopRequested = paused = ended = finished = saveRequested = false;
      deadline = 0;
      lastException = null;
      mode = 0;

      jarStream = null;
      pendingVolume = 0;

      failed = false;
    }
  }


  /**
   * Request a volume change of volumeStep * 10, applied by the running thread.
   * 
   * @param volumeStep
   */
  public static void setVolumeStep(int volumeStep) {
    pendingVolume = volumeStep;
  }


  /**
   * Set source type
   * 
   * @param objType 6=audio attachment from audio store, 7=audio attachment from mail attachment
   */
  public final void setObjType(final int objType) {
    if (Logger.debugMode) {
      Logger.assertTrue(objType == 6 ||
          objType == 7, "AudioPlayer.setAudioStore: wrong objType");
    }
    this.objType = objType;
  }


  /**
   * Start playback (mode 1). The alert resource, if defined, is played after end of media.
   */
  public final void startPlayback() throws Exception {
    // The resource is set for mode 1 only, and run plays it after end of media.
    jarResource = DefInfos.getStringOrDefault(127, null);
    start(1);
  }


  /**
   * Start recording (mode 2)
   */
  public final void startCapture() throws Exception {
    start(2);
  }


  /**
   * Throws if the player or recorder can't be created
   */
  private void start(int mode) throws Exception {

    // Flush storage, to be sure
    RequestHandler.flushStorage();
    synchronized (stateLock) {
      // Any earlier session is stopped without saving before new objects are made. stateLock is
      // reentrant, so this nested wait still works.
      stopAndWait(false);
      resetState();

      // Prepare for this operation
      lastError = null;
      recordFailed = false;
      captured = false;
      this.mode = mode;

      // Apply mode and create objects: 2 records, 1 plays
      if (this.mode == 2) {
        createRecorder();
      } else if (this.mode == 1) {
        createPlayer();
      }

      // Create and start monitor thread
      thread = new Thread(this);
      // The thread is started only after createRecorder or createPlayer succeeds. Their exceptions
      // leave thread null.
      thread.start();
    }
  }


  /**
   * Applicable to play mode only
   */
  public final boolean pause() {
    synchronized (pauseLock) {
      // Pause is refused while no thread or player exists, or in record mode.
      if (thread != null && player != null &&
          mode == 1) {
        paused = true;
        return true;
      }
      return false;
    }
  }


  /**
   * Applicable to play mode only
   */
  public final boolean resume() {
    synchronized (pauseLock) {
      if (thread != null && paused && player != null) {
        paused = false;
        // This wakes the run loop blocked in pauseLock.wait.
        pauseLock.notify();
        return true;
      }
      return false;
    }
  }


  /**
   * Stop capture or playback and reset the state.
   */
  public final void stop() {
    stopAndWait(false);
    resetState();
  }


  /**
   * Stop and wait for the running thread to finish.
   * 
   * @param save
   * @return
   */
  public final boolean stopAndWait(boolean save) {
    synchronized (stateLock) {
      if (thread != null) {
        saveRequested = save;
        try {
          // Signal thread to release players
          stopRequested = true;
          synchronized (pauseLock) {
            paused = false;
            // A paused thread is woken up, or it would never see the stop request and thread would
            // stay null for good.
            pauseLock.notify();
          }

          // Wait for thread to null it's member
          while (thread != null) {
            // stateLock.wait releases the lock, so the worker's resetState can run. The 300 ms
            // timeout re-checks thread even if no notify arrives.
            stateLock.wait(300);
          }
          return true;
        } catch (InterruptedException e) {
          return false;
        }
      }
    }
    return false;
  }


  /**
   * Terminate on end of media, record stop or player error.
   * 
   * @param pl
   * @param event
   * @param evtData
   */
  public final void playerUpdate(Player pl, String event, Object evtData) {
    if (pl != player || thread == null) return;
    // Events are compared by identity, which relies on the platform's interned event string
    // constants.
    if (mode == 1 && event == "endOfMedia") {
      ended = true;
    } else if (mode == 2 && event == "recordStopped" && !stopRequested) {
      finished = true;
    } else if (event == PlayerListener.ERROR) {
      String errorString = (evtData == null ? null : evtData.toString());
      // Repeated errors are chained so the earlier exception is kept as the cause.
      lastException = lastException == null ?
          new SyncException(errorString) :
          new SyncException(errorString, lastException);
    } else {
      return; // ignore other events
    }
    // Each handled event ends the run loop at its next 300 ms check.
    stopRequested = true;
  }


  /**
   * Allocate Player and resources. This may throw exceptions.
   * 
   * @throws Exception
   */
  private final void createPlayer() throws Exception {
    try {
      // Create player given media store
      store = objType == 6 ? RequestHandler.getAudio() :
          RequestHandler.getMsgAudio();
      source = store.openInputStream();
      String content = store.getContentType();
      player = Manager.createPlayer(source, content);
      player.addPlayerListener(this);
      player.realize();
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
    } catch (Exception e) {
      // Clean up on exception
      Logger.logErrorWith("createPlayer", e);
      lastException = e;
      // Partly created resources are closed before the exception is rethrown, so no stream or
      // player is left open.
      PersistentStore.closeStreams(source, null);
      source = null;
      Player pl = player;
      player = null;
      if (pl != null) {
        pl.close();
      }
      throw e;
    }
  }


  /**
   * Allocate Player and resources. This may throw exceptions.
   * 
   * @throws Exception
   */
  private final void createRecorder() throws Exception {
    if (!isCaptureSupported()) {
      lastException = new SyncException("Audio Record Not Supported");
      throw lastException;
    }
    try {
      // Create player given capture URI
      player = Manager.createPlayer(captureUri);
      player.addPlayerListener(this);
      player.realize();
      recorder = (RecordControl)player.getControl("RecordControl");
      try {
        // Try to set limit if full is not supported
        recorder.setRecordSizeLimit(Integer.MAX_VALUE);
      } catch (Exception e) {
        Logger.logErrorWith("AudioPlayer.createRecorder: setRecordSizeLimit failed", e);
        // This should be ok
      }
      store = RequestHandler.getAudio();
      // The store is reset before the output stream opens, so the new recording replaces any
      // earlier content.
      store.reset();
      sink = store.openOutputStream();
      recorder.setRecordStream(sink);
      return;
    } catch (Throwable fatal) {
      Logger.logError("createRecorder: error thrown");
      // Errors as well as exceptions are caught, and non-Exceptions are wrapped so callers receive
      // a single type.
      Exception e = fatal instanceof Exception ? (Exception)fatal : new SyncException(
          "Create Recorder: ", fatal);
      Logger.logErrorWith("createRecorder", e);
      lastException = e;
      PersistentStore.closeStreams(null, sink);
      Player pl = player;
      player = null;
      recorder = null;
      if (pl != null) {
        pl.close();
      }
      // Throw wrapped exception
      throw e;
    }
  }


  /**
   * Run the recording or playback until stopped, then clean up and post the result event
   */
  public final void run() {
    try {
      if (Logger.debugMode) {
        Logger.assertTrue(player != null, "run: mPlayer is null");
        Logger.assertTrue(mode != 2 || recorder != null,
            "run: mRecorder is null");
      }

      // Start player
      running = true;
      try {
        // Start recording or playback
        if (mode == 2) {
          recorder.startRecord();
          player.start();
          // Set up the recording limit
          deadline = 0;
          int recordMillis = RequestHandler.getSettings().getAttributeInt("maxrtime");
          if (recordMillis > 0) {
            // maxrtime is in seconds; for example 60 gives a deadline 60,000 ms later. Zero or
            // less means no limit.
            deadline = System.currentTimeMillis() + recordMillis * 1000;
          }

        } else if (mode == 1) {
          player.start();
        }
        AnimatedTextScreen.markStartTime();
      } catch (Exception e) {
        Logger.logErrorWith("start audio", e);
        stopRequested = true;
        lastException = e;
        // Only a MediaException in record mode marks the record as failed.
        if (mode == 2 && e instanceof MediaException) {
          recordFailed = true;
        }
      }

      // Wait until there is a request to stop the player or an interrupt occurs
      while (!stopRequested) {
        try {
          Thread.sleep(300);
          if (stopRequested) break;
        } catch (InterruptedException e) {
          stopRequested = true;
          break; // break out of while
        }

        // Set the volume according to user selection and reset request to zero
        if (pendingVolume != 0 && volumeControl != null) {
          // Set the delta by multiplier of 10
          volumeControl.setLevel(volumeControl.getLevel() + pendingVolume * 10);
          pendingVolume = 0;
        }

        if (mode == 1) {
          synchronized (pauseLock) {
            if (paused && player != null) {
              try {
                // Stop the player until resumed
                running = false;
                player.stop();
                // Wait for stop request or unpause request from the pause function
                pauseLock.wait();
                // Restart unless a stop was requested
                if (!stopRequested) {
                  player.start();
                  running = true;
                }
              } catch (InterruptedException e) {
                stopRequested = true;
              } catch (Exception e) {
                stopRequested = true;
                lastException = e;
                Logger.logErrorWith("AudioPlayer pause/resume", e);
              }
            }
          }
        } else if (mode == 2 && deadline > 0 && deadline <= System.currentTimeMillis()) {
          // Stop on recording deadline
          finished = true;
          break;
        }
      }

      // Prepare for cleanup
      if (finished) { 
        // Recording reached its time limit
        failed = true;
        saveRequested = true; // Same as stop and save
        Display.pushEvent(131075);
      }
      if (lastException != null) {
        failed = true;
        // Any exception cancels saving, even after the deadline asked for it.
        saveRequested = false; // Same as simple stop
      }

      // Stop and close player
      running = false;
      try {
        player.stop();

        // Commit for mode
        if (mode == 2) {
          if (Logger.debugMode) {
            Logger.assertTrue(recorder != null, "mRecorder=null");
          }

          recorder.stopRecord();
          boolean quiet = DefInfos.getBoolOrDefault(121, false);
          if (failed && !quiet) {
            // The tone plays at once when not quiet. In quiet mode it is delayed until after the
            // player closes below.
            Manager.playTone(81, 1000, 70);
          }

          // Commit if saving is requested
          if (saveRequested) {
            String ctype = encodingParam != null ? encodingParam : recorder.getContentType();
            store.setAttribute("ct", ctype);
            try {
              sink.checkFreeSpace();
              // Memory is freed around the commit because the recording is buffered before it is
              // written.
              PersistentStore.collectGarbageNow();
              recorder.commit();
              sink.flush();
              PersistentStore.collectGarbageNow();
              captured = sink.recordsWritten > 0 && !sink.full;
            } catch (IOException fatal) {
              recordFailed = true;
              Logger.logErrorWith("IOException on commit1", fatal);
            }
          }

          if (failed && quiet) {
            // Close this before the sleep statement below
            player.close();
            player = null;
            Thread.sleep(500);
            Manager.playTone(81, 1000, 70);
          }
        }
      } catch (Exception e) {
        // Catch to protect cleanup. Oldest exception is preserved
        Logger.logErrorWith("AudioPlayer cleanup err:", e);
        // The new exception is chained with the earlier one, which is kept.
        lastException = StringUtil.chainException(e, lastException);
      } finally {
        // These should not throw
        if (player != null) {
          player.close();
        }
        if (sink != null) {
          sink.close();
        }
        if (source != null) {
          source.close();
        }
      }

      // Play from jar option
      if (ended && jarResource != null) {
        // Check if there is a substitute resource file
        jarStream = this.getClass().getResourceAsStream(jarResource);
        if (jarStream != null) {
          // Use it only once
          jarResource = null;
          ended = false;
          stopRequested = false;
          if (Logger.debugMode) {
            Logger.assertTrue(jarStream != null, "AudioPlayer.createPlayer: mJarStream=null");
          }
          try {
            player = Manager.createPlayer(jarStream, AudioAttachment.mimeType);
            player.addPlayerListener(this);
            player.start();
            while (!ended && !stopRequested) {
              try {
                Thread.sleep(300);
                if (stopRequested) break;
              } catch (InterruptedException e) {
                stopRequested = true;
                break; // break out of while
              }
            }
            player.stop();
          } finally {
            if (player != null) {
              player.close();
            }
            try {
              jarStream.close();
            } catch (Exception ignored) {
            }
          }
        }
      }

      // Notify record/play finished
      if (lastException != null) {
        lastError = lastException.toString();
        Logger.logErrorWith("Audio evt1:", lastException);
        Display.pushEvent(131074);
      } else {
        Display.pushEvent(131073);
      }
    } catch (Exception t) {
      lastError = t.toString();
      Logger.logErrorWith("Audio evt2:", t);
      Display.pushEvent(131074);
    } finally {
      // Reset state
      resetState();
    }
  }

}
