/*
 * Registers itself for activity lifecycle callbacks on construction and keeps the most recently
 * resumed activity, so other code can reach both the app and whatever activity is on screen. Only
 * the resume and pause callbacks do anything; the rest are empty.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;

/**
 * The app and its foreground activity; the pause signal pauses while no activity is in the
 * foreground.
 */
public class ContextReference implements Application.ActivityLifecycleCallbacks {
    private final Application app;
    private Activity foregroundActivity;
    public final PauseSignal pauseSignal = new PauseSignal();

    /**
     * The given activity counts as foreground from construction; the registration lets later
     * resume and pause callbacks update it.
     */
    public ContextReference(@NonNull Activity activity) {
        this.app = activity.getApplication();
        this.foregroundActivity = activity;
        this.app.registerActivityLifecycleCallbacks(this);
    }

    public Application getApp() {
        return this.app;
    }

    /**
     * Null from a pause of the tracked activity until the next resume.
     */
    @Nullable
    public synchronized Activity getForegroundActivity() {
        return this.foregroundActivity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        synchronized (this) {
            this.foregroundActivity = activity;
        }
        this.pauseSignal.resume();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        synchronized (this) {
            // A pause from any activity other than the tracked one is ignored: when B resumes
            // before A's pause arrives, A's pause must neither clear B nor pause the signal.
            if (this.foregroundActivity != activity) {
                return;
            }
            this.foregroundActivity = null;
        }
        this.pauseSignal.pause();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
