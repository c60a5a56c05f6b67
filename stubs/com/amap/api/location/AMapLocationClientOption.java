// Stand-in for the AMap location SDK: options of a location client.
package com.amap.api.location;

public class AMapLocationClientOption {
    /** Hight_Accuracy (sic, as in the SDK): GPS and network fixes. */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private long interval = 2000;

    /** The only mode: the client always asks both providers. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    /** Milliseconds between fixes. */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
