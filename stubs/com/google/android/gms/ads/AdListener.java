// Stand-in for the ad SDK's AdListener (no ad server here): every callback does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void e() {
    }

    public void c() {
    }
}
