// Stand-in for the consent SDK's ConsentInformation (no consent server here): the answer is the one saved
// on this device, UNKNOWN until the consent form is answered.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String STATUS_KEY = "consent_status";
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers on the main thread once the caller has returned, as the server's answer would. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // publisherIds is ignored and onFailedToUpdateConsentInfo is never called; the SDK asks
        // its server and can report a failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /**
     * Whether the consent rules apply to this user: they do in the EEA and wherever the location is
     * unknown. Without the consent server the location is never known here.
     */
    public boolean d() {
        return true;
    }

    ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    void setConsentStatus(ConsentStatus status) {
        store.edit().putString(STATUS_KEY, status.name()).apply();
    }
}
