/*
 * Runs one background thread that turns wake requests into events pushed to Display. wakeWorker
 * sets pending and notifies the thread if it is waiting; if the thread is already handling a
 * request, wakeWorker pushes the event itself from the caller's thread. pending keeps a wake that
 * arrives before the thread starts waiting. startWorker must run before wakeWorker, which locks on
 * the worker, and stopWorker clears running and notifies the thread so it exits.
 */
package unnamed;

public final class DataAccess extends Thread {
   private static DataAccess worker;
   /**
    * 1 when a wake has arrived that the worker has not yet taken.
    */
   private static int pending = 0;
   // 1 while the worker waits for a request, 2 while it processes one
   private static int state = 0;
   private static volatile boolean running;

   private DataAccess() {
   }

   public static void startWorker() {
      worker = new DataAccess();
      worker.start();
   }

   public static void wakeWorker() {
      synchronized(worker) {
         if (state == 2) {
            Display.pushEvent(Display.executeFromDataAccess());
         } else {
            pending = 1;
            if (state == 1) {
               worker.notify();
            }
         }

      }
   }

   public final void run() {
      running = true;

      while(running) {
         synchronized(this) {
            state = 1;
            if (pending == 0) {
               try {
                  this.wait();
                  if (!running) {
                     return;
                  }
               } catch (InterruptedException e) {
                  Logger.logErrorWith("DataAccess.run: wait interrupted", e);
                  running = false;
                  return;
               }
            }

            // The request is taken and the busy state set inside the lock, so wakeWorker never
            // sees one without the other.
            pending = 0;
            state = 2;
         }

         Display.pushEvent(Display.executeFromDataAccess());
      }

   }

   /**
    * True from the moment the worker takes a request until it next begins waiting.
    */
   public static boolean isBusy() {
      return state == 2;
   }

   public static void stopWorker() {
      running = false;
      if (worker != null) {
         synchronized(worker) {
            worker.notify();
         }
      }
   }

   public static void _touch() {
   }
}
