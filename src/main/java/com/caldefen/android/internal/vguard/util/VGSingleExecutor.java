/*
 * Runs submitted tasks one at a time on a single background thread and lets another thread block
 * until the work reports completion. A worker calls notifyJobDone, which opens the latch for every
 * await and then shuts the executor down. The latch starts at one, so once it opens it stays open
 * for the life of the object.
 */
package com.caldefen.android.internal.vguard.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VGSingleExecutor {

    static final String TAG = VGSingleExecutor.class.getSimpleName();


    private ExecutorService executorService;

    //Pattern to implement, worker thread wanting to inform another thread when its work is done.
    private CountDownLatch countDownLatch;


    public VGSingleExecutor() {
        executorService = Executors.newSingleThreadExecutor();
        // A count of one means a single notifyJobDone releases all waiters.
        countDownLatch = new CountDownLatch(1);
    }

    public void notifyJobDone() {
        if (countDownLatch != null) {
            countDownLatch.countDown();

        }
        shutDown();
    }

    public void await() {
        if (countDownLatch != null) {
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller. await then returns even though the
                // latch is still closed.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }
    }

    public synchronized void run(Runnable runnable) {
        // After notifyJobDone the executor is null, so later tasks are not run.
        if (executorService != null) {
            if (executorService.isShutdown() || executorService.isTerminated())  {
                executorService = Executors.newSingleThreadExecutor();
                Config.dbHandler.addLog(TAG,"executorService got shutdown", false);
            }
            executorService.execute(runnable);
        }
    }

    private synchronized void shutDown() {
        if (executorService != null) {
            Log.d(TAG, "executorService shutdown " );
            // shutdown lets queued tasks finish but accepts no new ones.
            executorService.shutdown();
            executorService = null;
        }
    }

}
