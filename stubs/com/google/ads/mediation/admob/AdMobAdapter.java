// Stand-in for the ad SDK's AdMob adapter class: only its class object keys the network extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
