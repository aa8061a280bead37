/*
 * Counts started activities through the application's lifecycle callbacks and tells each bound
 * listener when the count rises from zero to one (foreground) or falls back to zero (background).
 * init registers a new instance with the application, and addListener binds listeners through an
 * EventSource whose current listeners are walked on each transition. Only the start and stop
 * callbacks act; the others are empty.
 */
package com.miveria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.miveria.common.EventSource;

/**
 * Tells when the app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops).
 */
public class BackgroundContext implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private final EventSource<Listener> _listeners = new EventSource<>();
    /**
     * Activities started and not yet stopped; when a second activity starts before the first
     * stops, the count goes 1, 2, 1 without reaching zero, so no event fires.
     */
    private int _startedActivities;

    /**
     * Makes the instance that follows this application's activities.
     */
    public static BackgroundContext init(Application application) {
        // The instance must be registered before activities start, or the count misses them.
        BackgroundContext backgroundContext = new BackgroundContext();
        application.registerActivityLifecycleCallbacks(backgroundContext);

        return backgroundContext;
    }

    public void addListener(Listener listener) {
        _listeners.Bind(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        _startedActivities++;

        // Only the step from zero to one fires, so later starts while already in the foreground
        // stay silent.
        if (_startedActivities == 1) {
            for (Listener listener : _listeners.GetListeners()) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        _startedActivities--;

        if (_startedActivities == 0) {
            for (Listener listener : _listeners.GetListeners()) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
