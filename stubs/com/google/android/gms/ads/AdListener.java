// Stand-in for Google's ads SDK (com.google.android.gms.ads), which no registry here serves: no network, no ads.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}
}
