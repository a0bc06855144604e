/*
 * Runs the MIDlet's lifecycle. On the first startApp it loads the application properties into
 * RequestHandler, starts the display and data worker, sets up the session and settings, and picks
 * the start event from the persistent store's transaction state. A later startApp after pauseApp
 * only restores the display. destroyApp stops the subsystems and resets their static state, and
 * shutdown reaches destroyApp through the static instance.
 */
package com.bribevan.j2me;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.AddressBook;
import unnamed.RequestHandler;
import unnamed.AppConstants;
import unnamed.Settings;
import unnamed.DefInfos;
import unnamed.Display;
import unnamed.StringUtil;
import unnamed.Logger;
import unnamed.SysInfo;
import unnamed.AppSession;
import unnamed.AudioAttachment;
import unnamed.PersistentPaged;
import unnamed.DataAccess;
import unnamed.PersistentStore;
import unnamed.AudioPlayer;

public class Vemail extends MIDlet
{
  public boolean          started, paused;
  public static Vemail    instance;


  public void startApp()
  {
    // Must be set first: loadSettings reads every property through readProperty, which returns
    // null while instance is null.
    instance = this;

    try
    {
      // The platform calls startApp again after pauseApp; with both flags set, nothing is
      // initialised a second time.
      if( started && paused)
      {
        resume();
        return;
      }

      started       = true;

      Logger.loadEntries();

      try
      {
        loadSettings();

        Display.startApp();
        DataAccess.startWorker();

        AppSession.initSession();
        Settings.ensureSettings();

        // the start screen depends on the state of the persistent store
        int resp = PersistentStore.getTransactionState();
        if( resp == 0)
          Display.pushEvent( 1);
        else
          Display.pushEvent( 2);
      }
      catch( RecordStoreException e)
      {
        // A RecordStoreException from any startup step wipes all persisted data. The MIDlet then
        // stays running and only shows the message.
        PersistentStore.deleteAll();
        Logger.logErrorWith("startApp: RMS full", e);
        Display.pushDataEvent("No free space. Data has been deleted, "+
                                  "try to restart.");
      }
      catch( Exception e)
      {
        // Other startup failures are shown as text and are not logged.
        Display.pushDataEvent( e.toString() );
      }
    }
    catch( Exception e)
    {
      // Reached for failures outside the inner try, such as in Logger.loadEntries or resume, or
      // thrown by the inner handlers.
      Logger.logErrorWith("startApp exiting", e);
      notifyDestroyed();
    }
  } // startApp()



  // Exit the MIDlet

  public static void shutdown()
  {
    if( instance != null)
    {
      Logger.deleteStore();

      instance.destroyApp(true);
      instance.notifyDestroyed();
      // Clearing instance turns repeated shutdown calls into no-ops and makes readProperty return
      // null.
      instance = null;
    }
  }



  public void pauseApp()
  {
    AudioPlayer.getInstance().stop();
    // This flag sends the platform's next startApp call to resume.
    paused = true;
  }



  // Resumes the display after the MIDlet has been paused

  public final void resume()
  {
    Display.getInstance().restoreDisplay();
    paused = false;
  }



  public void destroyApp(boolean unconditional)
  {
    AudioPlayer.release();

    Display.stopApp();
    DataAccess.stopWorker();
    AppSession.reset();

    DefInfos.resetGlobals();

    RequestHandler.reset();
    AddressBook.resetGlobals();
    Settings.resetGlobals();
    AudioAttachment.resetGlobals();
    SysInfo.resetGlobals();
    PersistentStore.resetGlobals();
    PersistentPaged.resetGlobals();

    // *after* everything else
    Logger.clearEntries();
  } // destroyApp()



  public static void loadSettings()
  {
    int i;
    // Built fresh on each call. The MIDlet attribute names are read first, then the vgEnvNames.
    Hashtable curEntries = new Hashtable();

    for( i=0; i< AppConstants.midletAttributeNames.length; i++)
    {
      StringUtil.putOrRemove(curEntries,  AppConstants.midletAttributeNames[i],
                  readProperty(AppConstants.midletAttributeNames[i]));
    }

    for( i=0; i < AppConstants.vgEnvNames.length; i++)
    {
      StringUtil.putOrRemove(curEntries,  AppConstants.vgEnvNames[i],
                  readProperty(AppConstants.vgEnvNames[i]));
    }

    RequestHandler.loadConfig(curEntries);

  }  // loadSettings()



  public static String readProperty( String attrName)
  {
    if( instance==null)
        return null;

    // getAppProperty returns null for an attribute that is not defined; the value is then passed
    // through StringUtil.trimToNull.
    return StringUtil.trimToNull( instance.getAppProperty( attrName));
  }

}

// class Vemail
