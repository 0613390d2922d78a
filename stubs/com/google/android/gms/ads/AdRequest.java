// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: it loads no ads.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
