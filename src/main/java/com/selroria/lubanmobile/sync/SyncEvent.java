package com.selroria.lubanmobile.sync;

/**
 * An auto-reset event: await blocks until signal is called, and a signal given while nobody
 * waits is kept for the next await.
 */
public class SyncEvent {
    private boolean signaled;

    public synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    /**
     * Returns when signalled or when the waiting thread is interrupted.
     */
    public synchronized void await() {
        try {
            while (!signaled) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        signaled = false;
    }
}
