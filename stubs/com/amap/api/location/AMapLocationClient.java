// Stand-in for the AMap location SDK (device GPS plus the map provider's servers): fixes come from Android's LocationManager, the city from Android's Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private static Geocoder sGeocoder;
    private static Context sGeocoderContext;

    private final Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Tries again at the option interval while the location permission is missing. */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            startLocation();
        }
    };

    /** Each fix is turned into an AMapLocation (city looked up at once) and handed on, on the main thread. */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AMapLocation fix = new AMapLocation(location);
            try {
                List<Address> addresses = getGeocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    fix.setCity(addresses.get(0).getLocality());
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.w("AMapLocationClient", "no address for the fix", e);
            }
            if (listener != null) {
                listener.onLocationChanged(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The Geocoder every client of this application asks (tests feed it addresses through its shadow). */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext();
        if (sGeocoder == null || sGeocoderContext != app) {
            sGeocoder = new Geocoder(app);
            sGeocoderContext = app;
        }
        return sGeocoder;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Asks the GPS and network providers (those present) for a fix every option interval; without the permission, asks again then. */
    public void startLocation() {
        stopLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                try {
                    manager.requestLocationUpdates(provider, option.getInterval(), 0, locationListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    Log.w("AMapLocationClient", "no location permission for " + provider, e);
                    handler.removeCallbacks(retry);
                    handler.postDelayed(retry, option.getInterval());
                }
            }
        }
    }

    public void stopLocation() {
        handler.removeCallbacks(retry);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
    }
}
