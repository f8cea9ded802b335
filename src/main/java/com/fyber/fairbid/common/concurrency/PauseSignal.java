package com.fyber.fairbid.common.concurrency;

import java.util.ArrayList;
import java.util.List;

/**
 * Paused while no activity of the app is in the foreground; work put off while paused runs on
 * resume.
 */
public class PauseSignal {
    private boolean paused;
    private final List<Runnable> onResume = new ArrayList<>();

    public synchronized void pause() {
        this.paused = true;
    }

    /**
     * Takes the queue under the lock and runs it outside, on the calling thread; each runnable
     * runs once, and work queued meanwhile waits for the next resume.
     */
    public void resume() {
        List<Runnable> toRun;
        synchronized (this) {
            this.paused = false;
            toRun = new ArrayList<>(this.onResume);
            this.onResume.clear();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }

    /**
     * Returns false and keeps the runnable for the resume when paused; true when not paused.
     */
    public synchronized boolean runWhenResumed(Runnable runnable) {
        if (this.paused) {
            this.onResume.add(runnable);
        }
        return !this.paused;
    }
}
