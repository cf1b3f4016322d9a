// Stand-in for the analytics SDK's Tracker (no analytics server here): each hit, with the current screen
// name added, is written to the Android log under the tag "Tracker".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>(hit);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        Log.i("Tracker", sent.toString());
    }
}
