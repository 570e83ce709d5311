/*
 * Runs background work on one shared static thread pool that starts new threads on demand. Each
 * task's exceptions are caught and printed, so a failing task does not end its thread. An
 * IORunnable is wrapped so that its run() executes on a pool thread and its result then goes to
 * postRun() through the UI handler from Constants. Every submission logs the pool's active and
 * task counts.
 */
package com.eltaza.crowdsourcing.other;

import android.util.Log;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOThreader {

    private static final String THREAD_NAME_PREFIX = "IOThreader_";
    private static int threadSerialNum = 0;
    /**
     * A core size of 1 with a SynchronousQueue means nothing is queued: each task goes to an idle
     * thread or a new thread is started. Extra threads exit after 100 ms idle.
     */
    private static ThreadPoolExecutor mExecutorService = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 100L, TimeUnit.MILLISECONDS, new SynchronousQueue<>(), new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named IOThreader_0, IOThreader_1 and so on, in creation order.
            String threadName = THREAD_NAME_PREFIX + (threadSerialNum++);
            Log.i("IOThreader", "new thread = " + threadName);
            return new Thread(r, threadName);
        }
    });

    static {
        Log.i("IOThreader", "new thread pool.");
    }
    public static abstract class IORunnable<T> {
        // Runs in the background, then delivers the result on the UI thread
        private void  execute() {
            // If run() throws, the post below is skipped and postRun is never called. The
            // exception is printed by the catch in post(Runnable).
            T t = run();
            Constants.INSTANCE.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    postRun(t);
                }
            });
        }

        protected abstract void postRun(T t);

        protected abstract T run();
    }
    /**
     * Adapts an IORunnable to Runnable so it goes through the same logging and exception catch as
     * plain tasks.
     */
    private static class RunWrapper implements Runnable {

        final IORunnable r;

        private RunWrapper(IORunnable r) {
            this.r = r;
        }

        @Override
        public void run() {
            r.execute();
        }
    }

    public static void post(final Runnable r) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("IOThreader", "running thread = " + Thread.currentThread().getName());
                try {
                    r.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        logStatus();

    }


    public static void post(final IORunnable r) {
        post(new RunWrapper(r));

    }

    private static void logStatus() {
        Log.i("IOThreader", "active count = " + mExecutorService.getActiveCount() + "; task count = " + mExecutorService.getTaskCount());
    }
}
