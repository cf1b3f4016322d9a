/*
 * Keeps one lazily created Tracker for the whole app process, so every screen reports to the same
 * instance.
 */
package pl.alsazo.app.flashlighthtc;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Hands out the one Tracker that every screen of the app reports to.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    /**
     * Synchronized so that two threads asking at the same moment still share a single instance.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
