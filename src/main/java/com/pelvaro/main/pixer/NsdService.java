/*
 * Finds devices on the local network by DNS-SD discovery of the service type in
 * PIXER_SERVICE_TYPE, and attaches each resolved service to the matching entry in
 * Devices.mDevices. Services that are found are queued in mDiscoveredInfo and resolved one at a
 * time. The handler starts a resolve only when none is running, and every resolve result, success
 * or failure, posts RESOLVE_DONE_EVENT to start the next one. Clients reach discover and
 * stopDiscover through LocalBinder. mIsDiscovering tracks whether discovery is running and
 * mWantDiscover whether it should be, so a stop that completes while discovery is still wanted
 * restarts it.
 */
package com.pelvaro.main.pixer;

import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class NsdService extends Service {

    private static final String TAG = "NsdService";
    private static final int NEW_SERVICE_EVENT = 1;
    private static final int RESOLVE_DONE_EVENT = 2;
    private String PIXER_SERVICE_TYPE = "_pelvaro._tcp";
    private Preferences mPref;
    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.ResolveListener mResolveListener;
    private boolean mIsDiscovering = false;
    private boolean mIsResolving = false;
    /**
     * Set by discover() and cleared by stopDiscover(). A stop that is still pending restarts
     * discovery once it is confirmed.
     */
    private boolean mWantDiscover = false;
    /**
     * Created in onCreate on the service's thread. Every resolve is started from it, which is
     * where mIsResolving is checked and set.
     */
    private Handler mHandler;
    /**
     * Services found but not yet resolved, oldest first. It is locked on itself because both the
     * discovery callback and the handler use it.
     */
    private ArrayList<NsdServiceInfo> mDiscoveredInfo = new ArrayList<NsdServiceInfo>();

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        mPref = Preferences.getInstance();
        mNsdManager = (NsdManager) getSystemService(NSD_SERVICE);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NEW_SERVICE_EVENT:
                    case RESOLVE_DONE_EVENT:
                        synchronized (mDiscoveredInfo) {
                            // For example, if three services are found in a row, the first event
                            // starts resolving service one and the other two events see
                            // mIsResolving and wait. Each RESOLVE_DONE_EVENT then takes the next
                            // service until the queue is empty.
                            if (!mIsResolving && mDiscoveredInfo.size() > 0) {
                                mIsResolving = true;
                                mNsdManager.resolveService(mDiscoveredInfo.remove(0), mResolveListener);
                            }
                        }
                        break;
                }
            }
        };

        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "onResolveFailed");
                mIsResolving = false;
                mHandler.sendEmptyMessage(RESOLVE_DONE_EVENT);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // A saved key matches when it begins with the resolved service name, and only the
                // first match is updated.
                for (String key : mPref.getMacAddressList()) {
                    if (key.startsWith(serviceInfo.getServiceName())) {
                        if (key.length() > 22) {
                            Log.d(TAG, "match " + key.substring(22));
                        }
                        Devices.mDevices.get(key).mNsdServiceInfo = serviceInfo;
                        break;
                    }
                }

                mIsResolving = false;
                mHandler.sendEmptyMessage(RESOLVE_DONE_EVENT);
            }
        };

        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "onDiscoveryStarted");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                synchronized (mDiscoveredInfo) {
                    mDiscoveredInfo.add(service);
                }
                mHandler.sendEmptyMessage(NEW_SERVICE_EVENT);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // The first key that begins with the lost service's name has its service info
                // cleared.
                for (String key : mPref.getMacAddressList()) {
                    if (key.startsWith(service.getServiceName())) {
                        if (key.length() > 22) {
                            Log.d(TAG, "match " + key.substring(22));
                        }
                        Devices.mDevices.get(key).mNsdServiceInfo = null;
                        break;
                    }
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "onDiscoveryStopped: " + serviceType);
                // The restart is posted to the handler and checks mWantDiscover again, so a
                // stopDiscover that happens in between cancels it.
                mIsDiscovering = false;
                if (mWantDiscover) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWantDiscover) {
                                discover();
                            }
                        }
                    });
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "onStopDiscoveryFailed, code:" + errorCode);
                // Clearing the flag lets the next discover call try again.
                mIsDiscovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "onStopDiscoveryFailed, code:" + errorCode);
                // The platform has already dropped the listener, so discovery counts as stopped.
                mIsDiscovering = false;
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
        // Cleared first, so that a stop confirmation arriving later does not restart discovery.
        mWantDiscover = false;

        if (mIsDiscovering) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        NsdService getService() {
            // Return this instance of NsdService so clients can call public methods
            return NsdService.this;
        }
    }

    /** method for clients */
    public void discover() {
        // A call while a stop is still pending only sets the flag, and onDiscoveryStopped then
        // restarts discovery.
        mWantDiscover = true;
        if (!mIsDiscovering) {
            mIsDiscovering = true;
            // mIsDiscovering is set before the request, so a second call cannot register the same
            // listener again.
            mNsdManager.discoverServices(PIXER_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    public void stopDiscover() {
        mWantDiscover = false;
        if (mIsDiscovering) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            // The flag is cleared in onDiscoveryStopped, once the platform confirms the stop.
        }
    }
}
