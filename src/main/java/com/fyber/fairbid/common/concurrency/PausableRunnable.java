/*
 * Gates a task on a pause signal. The task runs at once on the calling thread when the signal is
 * not paused, or later on the executor when it is paused.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * run() runs runTask() at once, or on the executor once the signal resumes when it is paused.
 */
public abstract class PausableRunnable implements Runnable {
    public final PauseSignal pauseSignal;
    public final Executor executor;

    public PausableRunnable(PauseSignal pauseSignal, Executor executor) {
        this.pauseSignal = pauseSignal;
        this.executor = executor;
    }

    public abstract void runTask();

    @Override
    public void run() {
        // With no signal the task runs at once. When paused, runWhenResumed holds the wrapper and
        // returns false, and resume later posts runTask to the executor rather than running it on
        // the resuming thread.
        if (this.pauseSignal == null || this.pauseSignal.runWhenResumed(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runTask();
                    }
                });
            }
        })) {
            runTask();
        }
    }
}
