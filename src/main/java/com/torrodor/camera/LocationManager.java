/*
 * Wraps the system location service so the camera can read the latest position on demand and drive
 * a GPS status indicator. Two ProviderListener instances, one for GPS and one for network, each
 * keep the last nonzero fix they received and a flag for whether it is still valid. Turning
 * recording on lazily obtains the system service, picks a provider once, and registers only the
 * listener for that provider; turning it off unregisters both and hides the indicator.
 * getCurrentLocation prefers the GPS listener's fix over the network one.
 */
package com.torrodor.camera;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

/**
 * 空间位置管理
 **/

public class LocationManager {

    /**
     * Both limits go to requestLocationUpdates: updates come at most every 30 seconds and only
     * after a move of 10 metres.
     */
    private final float minDistance = 10.0f;
    private final long intervalMillis = 30L * 1000L;
    /**
     * Index 0 must stay the GPS listener and index 1 the network listener, because recordLocation
     * registers them by index and getCurrentLocation checks them in this order.
     */
    ProviderListener[] providerListeners = {new ProviderListener(android.location.LocationManager.GPS_PROVIDER),
            new ProviderListener(android.location.LocationManager.NETWORK_PROVIDER)};
    private Context context;
    private android.location.LocationManager systemLocationManager;
    private boolean enabled;
    // Chosen once, with the system service, and used on every later enable.
    private String provider;
    private Listener listener;

    public LocationManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Location getCurrentLocation() {
        if (!enabled) {
            return null;
        }
        for (ProviderListener l : providerListeners) {
            // lastLocation is never null, so hasFix alone decides; the object returned is the
            // listener's own Location, which later fixes overwrite in place.
            Location loc = l.hasFix ? l.lastLocation : null;
            if (loc != null) {
                return loc;
            }
        }
        Log.d("LocationManager", "No location received yet.");
        return null;
    }

    public void recordLocation(boolean recordLocation) {
        // A call that repeats the current state does nothing, so a listener is not registered
        // twice. The flag changes before registration, so it stays true even when the request
        // below throws.
        if (this.enabled != recordLocation) {
            this.enabled = recordLocation;
            if (recordLocation) {
                // The service and the provider are looked up only on the first enable, and later
                // enables reuse that choice. getBestProvider is asked with enabledOnly false, so
                // it can return a provider the user has switched off.
                if (systemLocationManager == null) {
                    systemLocationManager = (android.location.LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                    boolean bl = systemLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                    boolean b2 = systemLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
                    Log.i("LocationManager",
                            "LocationManager.GPS_PROVIDER isProviderEnabled:" + bl);
                    Log.i("LocationManager",
                            "LocationManager.NETWORK_PROVIDER isProviderEnabled:" + b2);
                    android.location.LocationManager lm = systemLocationManager;
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    provider = lm.getBestProvider(criteria, false);
                    Log.i("LocationManager", "provider choose :" + provider);
                }

                if (systemLocationManager != null) {
                    // Only the GPS branch shows the indicator at once, in its no-signal state,
                    // until a first fix switches it on; the network branch leaves the indicator
                    // alone.
                    if (android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
                        try {
                            systemLocationManager.requestLocationUpdates(
                                    android.location.LocationManager.GPS_PROVIDER, intervalMillis, minDistance,
                                    providerListeners[0]);
                            if (listener != null) {
                                listener.showGpsOnScreenIndicator(false);
                            }
                        } catch (SecurityException e) {
                            Log.i("LocationManager", "fail to request location update, ignore", e);
                        } catch (IllegalArgumentException e) {
                            Log.d("LocationManager", "provider does not exist " + e.getMessage());
                        }
                        Log.d("LocationManager", "startReceivingLocationUpdates");
                    } else if (android.location.LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        try {
                            systemLocationManager.requestLocationUpdates(
                                    android.location.LocationManager.NETWORK_PROVIDER, intervalMillis, minDistance,
                                    providerListeners[1]);
                        } catch (SecurityException e) {
                            Log.i("LocationManager", "fail to request location update, ignore", e);
                        } catch (IllegalArgumentException e) {
                            Log.d("LocationManager", "provider does not exist " + e.getMessage());
                        }
                        Log.d("LocationManager", "startReceivingLocationUpdates");
                    } else {
                        Log.d("LocationManager", "startReceivingLocationUpdates fail");
                    }
                }
            } else {
                stopReceivingUpdates();
            }
        }
    }

    private void stopReceivingUpdates() {
        if (systemLocationManager != null) {
            // Both listeners are removed whichever one was registered; a failure on one is logged
            // and the loop goes on to the other.
            for (int i = 0; i < providerListeners.length; ++i) {
                try {
                    systemLocationManager.removeUpdates(providerListeners[i]);
                } catch (Exception e) {
                    Log.i("LocationManager", "fail to remove location listners, ignore", e);
                }
            }
            Log.d("LocationManager", "stopReceivingLocationUpdates");
        }
        if (listener != null) {
            listener.hideGpsOnScreenIndicator();
        }
    }

    public interface Listener {
        void showGpsOnScreenIndicator(boolean hasSignal);

        void hideGpsOnScreenIndicator();
    }

    /**
     * hasFix marks lastLocation as usable: it becomes true on the first accepted update and false
     * when the provider is disabled or reports being out of service or temporarily unavailable.
     */
    private final class ProviderListener implements LocationListener {

        Location lastLocation;
        boolean hasFix = false;
        String providerName;


        public ProviderListener(String name) {
            providerName = name;
            lastLocation = new Location(providerName);
        }

        @Override
        public final void onLocationChanged(Location newLocation) {
            // An update at 0,0 is ignored, leaving the previous fix and flag as they were.
            if ((newLocation.getLatitude() == 0.0D) && (newLocation.getLongitude() == 0.0D)) {
                return;
            }

            // The indicator is switched to its signal state only for the GPS listener and only
            // while recording is enabled.
            if ((listener != null) && (enabled) && (android.location.LocationManager.GPS_PROVIDER.equals(providerName))) {
                listener.showGpsOnScreenIndicator(true);
            }
            if (!hasFix) {
                Log.d("LocationManager", "Got first location.");
            }
            // set copies the new values into the existing object instead of keeping the caller's
            // reference.
            lastLocation.set(newLocation);
            hasFix = true;
        }

        @Override
        public final void onProviderEnabled(String provider) {

        }

        @Override
        public final void onProviderDisabled(String provider) {
            hasFix = false;
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    hasFix = false;
                    // This check uses the provider argument of the callback rather than
                    // providerName, so the indicator follows the provider the system names.
                    if ((listener != null) && (enabled) && (android.location.LocationManager.GPS_PROVIDER.equals(provider))) {
                        listener.showGpsOnScreenIndicator(false);
                    }
                    break;
                case LocationProvider.AVAILABLE:
                default:
                    break;
            }
        }
    }
}
