package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Runs an uploader's task on a background thread and cancels it.
 */
public class UploadFutureExecutor {

    /**
     * There is no running task to cancel.
     */
    public static class AlreadyDoneException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private UploadFuture future;
    private Thread thread;

    /**
     * Replaces any earlier task. The thread is a daemon, so a running upload does not keep the
     * process alive.
     */
    public synchronized void executeFuture(UploadFuture future) {
        this.future = future;
        this.thread = new Thread(future, "KiiUploader");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Cancels the running task and waits for its thread to stop, so that it writes nothing
     * afterwards.
     */
    public void cancelFuture() throws AlreadyDoneException {
        UploadFuture running;
        Thread runner;
        // Read under the lock, but cancelled and joined outside it, so executeFuture is not
        // blocked while the thread winds down.
        synchronized (this) {
            running = future;
            runner = thread;
        }
        // cancel gives false once the task has finished or was cancelled before.
        if (running == null || !running.cancel(true)) {
            throw new AlreadyDoneException();
        }
        try {
            runner.join();
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller. The task's thread may still be running then.
            Thread.currentThread().interrupt();
        }
    }
}
