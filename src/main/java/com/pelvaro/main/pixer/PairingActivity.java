/*
 * Pairs the phone with a device by joining the device's open Wi-Fi access point, sending it the
 * home network's credentials over a TCP socket, and then polling a web service until the device
 * reports back. The flow is driven by a search, rename, config and fail page, switched by hiding
 * and showing fragments in one frame. The broadcast receiver and a background socket thread pass
 * control through shared flags (mSwitchingToPixer, mWaitingPixerReboot, mDoPolling). A Handler
 * then chains the service requests by message code: 20 polls status, 30 loads all device data, 40
 * renames, and 50 finishes. restoreWifi puts the phone back on the network it started with.
 */
package com.pelvaro.main.pixer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	private static String TAG = "PairingActivity";

	private WifiManager mWifiManager;
    private IntentFilter mWifiActionFilter;
    /**
     * Id of the temporary open network added for the device's access point; -1 means none is
     * configured, so restoreWifi has nothing to remove.
     */
    private int mNetworkId = -1;
    /**
     * Network id the phone was on when the activity started, re-enabled by restoreWifi; stays -1
     * if Wi-Fi was not the active connection.
     */
    private int mOriginNetworkId = -1;
    /**
     * Set when the user asked to turn Wi-Fi on, so the receiver opens the scan dialog once
     * WIFI_STATE_ENABLED arrives, instead of on every state change.
     */
    private boolean mIsWaitingWifiOn = false;
    /**
     * Networks reported by the device, kept index-aligned with mSsidTypeList so position i of one
     * list matches position i of the other.
     */
    private ArrayList<String> mSsidList = new ArrayList<String>();
    private ArrayList<String> mSsidTypeList = new ArrayList<String>();
    /**
     * SSID of the device access point picked from the scan list, stored unquoted and compared with
     * quotes stripped from WifiInfo.getSSID().
     */
    private String mSSID = "";
    /**
     * True from ConnectAP until the supplicant completes on mSSID; the receiver then opens the
     * socket path exactly once.
     */
    private boolean mSwitchingToPixer = false;
    private boolean mRestoreWifi = false;
    private boolean mRestoreTurnOff = false;
    private boolean mStartPollingDeviceStatus = false;
    private boolean mDoPolling = false;
    /**
     * Volatile because the socket thread spins on it while the UI-thread receiver clears it when
     * the phone leaves the device's network.
     */
    private volatile boolean mWaitingPixerReboot = false;
    private int mPollingCount = 0;

    private Preferences mPref;
    private String mMacAddress;
    private String mDeviceName;

    private ConnectivityManager connMgr;
    private Network mNetwork;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private SocketCommunicationThread mCommThread;

    private ArrayAdapter<String> mScanListAdaper;
    private Dialog mScanListDialog;
    private Dialog mDialog;
    private String mSelectedSsid;
    private String mSelectedType;
    private String mConnectionToken;

    private SearchFragment mSearch;
    private RenameFragment mRename;
    private ConfigFragment mConfig;
    private FailFragment mFail;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);

        mPref = Preferences.getInstance(null);

        mScanListAdaper = new ArrayAdapter<String>(this, R.layout.scan_list_item);

        mWifiManager =  (WifiManager)getSystemService(Context.WIFI_SERVICE);
        connMgr =   (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // Finds the currently connected Wi-Fi configuration by comparing the active network's
        // extra info, which holds the quoted SSID, with each stored SSID. Both are quoted, so a
        // plain equals works.
        List < WifiConfiguration > configs = mWifiManager.getConfiguredNetworks();
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
        if(configs != null) {
            for (WifiConfiguration conf : configs) {
                Log.d(TAG, "conf ssid=" + conf.SSID + ", id=" + conf.networkId + ", status=" + conf.status);
                if(conf.SSID.equals(mSSID)) {
                    continue;
                }
                if(nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI && nwInfo.getExtraInfo().equals(conf.SSID)) {
                    mOriginNetworkId = conf.networkId;
                    Log.d(TAG, "mOriginNetworkId=" + mOriginNetworkId);
                    break;
                }
            }
        }
        // Connected over something other than Wi-Fi, such as mobile data, so restoreWifi later
        // turns Wi-Fi off again rather than reconnecting.
        if(nwInfo != null && nwInfo.isConnected() && nwInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            mRestoreTurnOff = true;
        }

        mSearch = new SearchFragment();
        getFragmentManager().beginTransaction().add(R.id.page_frame, mSearch, "Search").commit();

        // The receiver needs scan results, Wi-Fi on/off changes and connectivity changes; it is
        // registered only between onResume and onPause.
        mWifiActionFilter = new IntentFilter(mWifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWifiActionFilter.addAction(mWifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiActionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiActionFilter.addAction(mWifiManager.NETWORK_STATE_CHANGED_ACTION);
	}

    protected void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, mWifiActionFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every exit, including Back from the search page, so the temporary access-point
        // entry is removed and the original network re-enabled even if pairing never finished.
        restoreWifi();
    }

    @Override
    public void onBackPressed() {
        goPrevFragment();
    }

    /**
     * Dispatches Wi-Fi events by which phase is active. The phases are checked in order: switching
     * to the device access point, waiting for the device to drop the phone, and waiting for
     * internet before polling. Only the first matching phase acts on an event.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(mWifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                updateList();
            } else if(intent.getAction().equals(mWifiManager.WIFI_STATE_CHANGED_ACTION)) {
                Log.d(TAG, "WIFI_STATE_CHANGED_ACTION");
                if (mIsWaitingWifiOn) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    switch (state) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            mIsWaitingWifiOn = false;
                            startScan();
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            break;
                    }
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                    intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if(mSwitchingToPixer) {
                    // COMPLETED alone is not enough, because the phone may still report the old
                    // network; the SSID check makes sure it has joined the chosen access point.
                    if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        if (wifiInfo.getSSID().replace("\"", "").equals(mSSID)) {
                            mSwitchingToPixer = false;
                            Log.d(TAG, "start connect");
                            // From API 21 the socket must be bound to the Wi-Fi network explicitly
                            // through requestNetwork, since the access point has no internet and
                            // the system may route traffic elsewhere. Older versions open the
                            // socket directly.
                            if (Build.VERSION.SDK_INT >= 21) {
                                requestNetwork();
                            } else if (mCommThread == null) {
                                mCommThread = new SocketCommunicationThread();
                                mCommThread.start();
                            }
                        }
                    }
                } else if(mWaitingPixerReboot) {
                    // The device drops its access point after acknowledging the MAC exchange; once
                    // the phone reports any other SSID, the socket thread's wait loop is released.
                    if (!wifiInfo.getSSID().replace("\"", "").equals(mSSID)) {
                        Log.d(TAG, "pixer disconnected");
                        mWaitingPixerReboot = false;
                    }
                } else if(mDoPolling && info != null) {
                    if(info.isConnected()) {
                        Log.d(TAG, "start polling");
                        mDoPolling = false;
                        startPollingDeviceStatus();
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the scan list only while the picker dialog is visible and keeps only SSIDs
     * containing either of the two marker substrings. It then starts another scan, so results keep
     * arriving until the dialog closes.
     */
    public void updateList() {
        if(mScanListDialog != null && mScanListDialog.isShowing()) {
            List<ScanResult> results = mWifiManager.getScanResults();
            mScanListAdaper.clear();
            for (ScanResult r : results) {
                if(r.SSID.contains("Eternity") || r.SSID.contains("Pixer")) {
                    mScanListAdaper.add(r.SSID);
                }
            }
            Log.d(TAG, "updateList, size=" + mScanListAdaper.getCount());
            mWifiManager.startScan();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d(TAG, "onItemClick");
        // Timeout: if the device's network list has not arrived within 15 seconds, message 10
        // dismisses the waiting dialog. The socket thread removes this message when the list does
        // arrive.
        mHandler.sendEmptyMessageDelayed(10, 15000);
        mSSID = mScanListAdaper.getItem(i);
        Log.d(TAG, "SSID=" + mSSID);
        ConnectAP(mSSID);
        mScanListDialog.dismiss();
        mDialog = DialogUtil.waitingDialog(this, false);
        mDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Log.d(TAG, "onDismiss");
    }

    public void onCancelClick(View v){
        Log.d(TAG, "onCancelClick");
        mScanListDialog.dismiss();
    }

    /**
     * The picker dialog is built once and reused. It is not cancelable, so it closes only through
     * onCancelClick or an item click.
     */
    private void startScan() {
        if(mScanListDialog == null) {
            mScanListDialog = new Dialog(this);
            mScanListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getLayoutInflater().inflate(R.layout.scan_list, null);

            ListView lv = (ListView) view.findViewById(R.id.list_view);
            lv.setAdapter(mScanListAdaper);
            lv.setOnItemClickListener(this);
            TextView empty = (TextView) view.findViewById(R.id.empty_text);
            lv.setEmptyView(empty);

            mScanListDialog.setContentView(view);

            mScanListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mScanListDialog.setCancelable(false);
            mScanListDialog.setOnDismissListener(this);
        }
        mScanListDialog.show();
        mWifiManager.startScan();
    }

    /***********************************************************************
    * Pages
    ************************************************************************/

    public void onSearchClick(View v) {
        // With Wi-Fi off, the scan is deferred until the receiver sees WIFI_STATE_ENABLED after
        // the user accepts the prompt in checkWifi.
        if (!mWifiManager.isWifiEnabled()) {
            mIsWaitingWifiOn = true;
            checkWifi();
        } else  {
            startScan();
        }
    }

    public static class SearchFragment extends Fragment {
        PairingActivity mActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search_frame, container, false);
            return view;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mActivity = (PairingActivity)getActivity();
        }
    }

    /**
     * Takes the typed name for the later rename step (message 40) and advances from the rename
     * page to the config page.
     */
    public void onRenameClick(View v) {
        if(mRename.mNameEdit.length() >= 0) {
            mDeviceName = mRename.mNameEdit.getText().toString();
            goNextFragment();
        }
    }

    /**
     * Rename page; its button is enabled only while the name field is non-empty, via the text
     * watcher.
     */
    public static class RenameFragment extends Fragment {
        EditText mNameEdit;
        Button mRename;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_rename_frame, container, false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            mNameEdit = (EditText) view.findViewById(R.id.edit_name);
            mRename = (Button) view.findViewById(R.id.rename);

            mNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    mRename.setEnabled(mNameEdit.length() > 0);
                }
                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            return view;
        }
    }

    /**
     * Offers the networks the device reported. A type of "0" is treated as open: the password
     * field is hidden and the config button enabled at once. Any other type shows an empty
     * password field, and the ConfigFragment watcher enables the button after more than three
     * characters.
     */
    public void onWifiSelectClick(View v) {
        final Button btn = (Button) v;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.choose_connect_wifi);
        dialog.setSingleChoiceItems(mSsidList.toArray(new String[mSsidList.size()]), -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mSelectedSsid = mSsidList.get(i);
                        mSelectedType = mSsidTypeList.get(i);
                        Log.d(TAG, "ssid:" + mSelectedSsid + ", wifitype:" + mSelectedType);
                        if(!mSelectedType.equals("0")) {
                            mConfig.mPassword.setEnabled(true);
                            mConfig.mPassword.setVisibility(View.VISIBLE);
                            mConfig.mPassword.setText("");
                        } else {
                            mConfig.mPassword.setVisibility(View.INVISIBLE);
                            mConfig.mPassword.setText("");
                            mConfig.mConfigButton.setEnabled(true);
                        }
                        btn.setText(mSelectedSsid);
                        dialogInterface.dismiss();
                    }
                });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Builds the 134-byte credentials packet and sends it over the open device socket; mConnecting
     * blocks Back on the config page while this runs.
     */
    public void onConfigClick(View v) {
        if(mSelectedSsid == null) {
            DialogUtil.showToast(PairingActivity.this, R.string.choose_connect_wifi);
        } else {
            mConfig.mScrollView.setVerticalScrollBarEnabled(false);
            mConfig.mConnecting = true;
            mConfig.mConnectGifView.setVisibility(View.VISIBLE);
            SecureRandom rand = new SecureRandom();
            // A 12-character token made of four zero-padded decimal digits and eight hex digits.
            // For example, nextInt(10000)=42 and nextInt()=-1 give "0042ffffffff". The server must
            // later echo this token for polling to succeed.
            mConnectionToken = String.format(Locale.US, "%04d%08x", rand.nextInt(10000), rand.nextInt());
            Log.e(TAG, "mConnectionToken=" + mConnectionToken);

            // Fixed layout, each field in its own slot with unused bytes left zero: 0-5 header,
            // 6-37 SSID (32 bytes), 38-69 password (32), 70-119 user id (50), 120 type (1),
            // 121-132 token (12), 133 server flag.
            final byte[] data = new byte[134];
            byte[] email = (mPref.getUserId()).getBytes();
            byte[] ssid = mSelectedSsid.getBytes();
            byte[] pass = mConfig.mPassword.getText().toString().getBytes();
            byte[] type = mSelectedType.getBytes();
            byte[] random = mConnectionToken.getBytes();
            byte[] bytes;
            // Last byte is "1" when PixerApi reports the official URL, otherwise "0".
            if(PixerApi.isOfficialUrl()) {
                bytes = "1".getBytes();
            } else {
                bytes = "0".getBytes();
            }
            System.arraycopy("#UPDT#".getBytes(), 0, data, 0, "#UPDT#".getBytes().length);
            System.arraycopy(ssid, 0, data, 6, ssid.length);
            System.arraycopy(pass, 0, data, 38, pass.length);
            System.arraycopy(email, 0, data, 70, email.length);
            System.arraycopy(type, 0, data, 120, type.length);
            System.arraycopy(random, 0, data, 121, random.length);
            System.arraycopy(bytes, 0, data, 133, bytes.length);
            // A socket may not be written on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mCommThread.write(data);
                }
            }).start();
            // The packet holds the Wi-Fi password, so only its length is logged
            Log.e(TAG, "message ,l:" + data.length);
        }
    }

    /**
     * Config page; its views are reached directly by the activity's click handlers, so they exist
     * only after onCreateView has run.
     */
    public static class ConfigFragment extends Fragment {
        EditText mPassword;
        Button mConfigButton;
        View mConnectGifView;
        ScrollView mScrollView;
        boolean mConnecting = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_config_frame, container, false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            mPassword = (EditText) view.findViewById(R.id.password);
            mConfigButton = (Button) view.findViewById(R.id.config_btn);
            mConnectGifView = view.findViewById(R.id.gif_wifi_connection);
            mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

            mPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    mConfigButton.setEnabled(mPassword.length() > 3);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            return view;
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            Log.d(TAG, "ConfigFragment onHiddenChanged:" + hidden);
            // Leaving the page, including when goNextFragment moves to the fail page, clears the
            // connecting state so Back works again and hides the progress animation.
            if (hidden) {
                mConnecting = false;
                mConnectGifView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static class FailFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_pairing_fail, container, false);
            return view;
        }
    }

    /**
     * Restarts from the search page; the rename and config fragments keep their earlier input
     * since they are only hidden.
     */
    public void onAgainClick(View v) {
        FragmentTransaction ft = getFragmentManager().beginTransaction().hide(mFail).show(mSearch);
        ft.commit();
    }

    /**
     * Two uppercase hex digits per byte; masking before the shift handles negative bytes. For
     * example, 0xA5 gives index 10 ('A') and 5 ('5').
     */
    static String getHex(byte[] raw) {
        final String HEXES = "0123456789ABCDEF";
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Stored SSIDs are quoted, so the raw name is wrapped in quotes before comparing; every
     * matching entry is removed so addNetwork starts fresh.
     */
    private void removeConfigIfExisted(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                mWifiManager.removeNetwork(existingConfig.networkId);
            }
        }
    }

    /**
     * Builds an open network entry (key management NONE) for the quoted SSID; this works only if
     * the device access point has no password.
     */
    private WifiConfiguration getWifiConfiguration(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + ssid + "\"";
        config.wepKeys[0] = "\"" + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.wepTxKeyIndex = 0;
        config.status = WifiConfiguration.Status.ENABLED;
        return config;
    }

    /**
     * mSwitchingToPixer is set before enabling so the receiver is already watching when the
     * supplicant completes. Returns true only if enable, save and reconnect all succeed.
     */
    private boolean ConnectAP(String ssid) {
        removeConfigIfExisted(ssid);
        WifiConfiguration config = getWifiConfiguration(ssid);
        mNetworkId = mWifiManager.addNetwork(config);
        Log.d(TAG, "addNetwork, mNetworkId=" + mNetworkId);
        if(mNetworkId != -1) {
            mSwitchingToPixer = true;
            if (mWifiManager.enableNetwork(mNetworkId, true)) {
                if (mWifiManager.saveConfiguration()) {
                    if (mWifiManager.reconnect()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resetting mNetworkId to -1 means a second call does not remove the temporary network again.
     * The original network is re-enabled on every call. Wi-Fi is switched off only when the phone
     * had started on a non-Wi-Fi connection; otherwise it reconnects.
     */
    private void restoreWifi() {
        Log.d(TAG, "restoreWifi, mNetworkId=" + mNetworkId + ", mOriginNetworkId=" + mOriginNetworkId);
        if(mNetworkId >= 0) {
            mWifiManager.removeNetwork(mNetworkId);
            mRestoreWifi = true;
            mNetworkId = -1;
        }
        if(mOriginNetworkId >= 0) {
            mWifiManager.enableNetwork(mOriginNetworkId, true);
            mRestoreWifi = true;
        }
        if (mRestoreWifi) {
            mWifiManager.saveConfiguration();
            if(mRestoreTurnOff) {
                mWifiManager.setWifiEnabled(false);
            } else {
                mWifiManager.reconnect();
            }
        }
    }

    /**
     * Only asks the user; the actual follow-up happens when the receiver sees the enabled state
     * with mIsWaitingWifiOn set.
     */
    public void checkWifi() {
        if(!mWifiManager.isWifiEnabled()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.msg_ask_turn_on_wifi);
            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mWifiManager.setWifiEnabled(true);
                }
            });
            dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    /**
     * Runs the device socket protocol: connect, request the network list, then wait for the MAC.
     * After that it holds until the phone leaves the device network, restores Wi-Fi and starts
     * polling.
     */
    private class SocketCommunicationThread extends  Thread {
        private Socket mSocket;
        private InputStream mInputStream;
        private OutputStream mOutputStream;
        final short FILE_HEADER_MODE = 0;
        final short FILE_Receive_Mac = 1;
        final short FILE_Receive_SSID = 2;
        final short FILE_Receive_COUNTER = 3;
        /**
         * Reception starts in counter mode because the reply to "#SSID#" begins with a two-digit
         * count.
         */
        short MODE_RX = FILE_Receive_COUNTER;

        @Override
        public void run() {
            boolean done = false;
            try {
                int ipInt = mWifiManager.getConnectionInfo().getIpAddress();

                byte[] ipByte = new byte[]{
                        (byte) (ipInt & 0xff),
                        (byte) (ipInt >> 8 & 0xff),
                        (byte) (ipInt >> 16 & 0xff),
                        (byte) (ipInt >> 24 & 0xff)};
                InetAddress ipAddr = InetAddress.getByAddress(ipByte);
                Log.d(TAG, "local IP:" + ipAddr);

                InetAddress hostAddr = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(PairingActivity.this).getString("frame_ap_host", "192.168.1.1"));

                int retry = 0;
                if (Build.VERSION.SDK_INT >= 21) {
                    Log.d(TAG, "createSocket");
                    // Retries without limit, once a second, because the access point may still be
                    // coming up; the thread only leaves this loop once a connection succeeds.
                    while (true) {
                        try {
                            mSocket = (Socket) mNetwork.getSocketFactory().createSocket(hostAddr, 6000);
                            break;
                        } catch (IOException ex) {
                            sleep(1000);
                            Log.d(TAG, "retry=" + retry++);
                        }
                    }
                } else {
                    Log.d(TAG, "new Socket");
                    while (true) {
                        try {
                            mSocket = new Socket(hostAddr, 6000);
                            break;
                        } catch (IOException ex) {
                            sleep(1000);
                            Log.d(TAG, "retry=" + retry++);
                        }
                    }
                }

                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();

                byte[] bufferRX = new byte[32];
                int count = -1;
                write("#SSID#".getBytes());
                // Non-blocking state machine: each mode waits until available() covers a whole
                // record before reading, so it never reads part of a field.
                while(!done) {
                    switch (MODE_RX) {
                        case FILE_HEADER_MODE:
                            // After the list is received, the only header acted on is "#SMAC#";
                            // any other six bytes are discarded and the mode is unchanged.
                            if(mInputStream.available() >= 6) {
                                mInputStream.read(bufferRX, 0, 6);
                                String message = new String(bufferRX, 0, 6);
                                Log.d(TAG, "FILE_HEADER_MODE：" + message);
                                if(message.equals("#SMAC#")) {
                                    MODE_RX = FILE_Receive_Mac;
                                }
                            }
                            break;
                        case FILE_Receive_Mac:
                            // The 26-byte MAC field is acknowledged with "#MACS#". This ends the
                            // read loop and sets mWaitingPixerReboot, which the receiver clears.
                            if (mInputStream.available() >= 26) {
                                mInputStream.read(bufferRX, 0, 26);
                                mMacAddress = new String(bufferRX, 0, 26);
                                Log.e(TAG, "#mac#=" + mMacAddress);
                                write("#MACS#".getBytes());
                                MODE_RX = FILE_HEADER_MODE;
                                done = true;
                                mWaitingPixerReboot = true;
                            }
                            break;
                        case FILE_Receive_SSID:
                            // Each record is 33 bytes: a 32-byte NUL-padded SSID then one type
                            // character. Duplicate SSIDs are skipped but still count toward the
                            // total.
                            if (mInputStream.available() >= 33) {
                                mInputStream.read(bufferRX, 0, 32);
                                String ssid = getString(bufferRX);
                                mInputStream.read(bufferRX, 0, 1);
                                String type = new String(bufferRX, 0, 1);
                                if(!mSsidList.contains(ssid)) {
                                    Log.d(TAG, "ssid=" + ssid + ", type=" + type);
                                    mSsidList.add(ssid);
                                    mSsidTypeList.add(type);
                                }
                                count--;
                                // When the last record arrives, the waiting dialog and its timeout
                                // are cleared and the page advances from search to rename.
                                if(count == 0) {
                                    MODE_RX = FILE_HEADER_MODE;
                                    if(mDialog != null) {
                                        mDialog.dismiss();
                                        mDialog = null;
                                        mHandler.removeMessages(10);
                                    }
                                    goNextFragment();
                                }

                            }
                            break;
                        case  FILE_Receive_COUNTER:
                            if (mInputStream.available() >= 2) {
                                mInputStream.read(bufferRX, 0, 2);
                                // Two ASCII digits, e.g. "05" gives five records. The lists are
                                // cleared so a repeated list replaces the old one.
                                count = Integer.valueOf(new String(bufferRX, 0, 2));
                                Log.d(TAG, "count" + count);
                                MODE_RX = FILE_Receive_SSID;
                                mSsidList.clear();
                                mSsidTypeList.clear();
                            }
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.d(TAG, "exception", ex);
            }
            // Holds the socket open until the phone has left the device network, so the device can
            // finish dropping its access point.
            while(mWaitingPixerReboot) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "exception", e);
                }
            }
            try {
                mSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            // After a completed exchange, polling starts immediately if a connection is already
            // up. Otherwise mDoPolling lets the receiver start it on the next connected event.
            if(done) {
                restoreWifi();
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    Log.d(TAG, "start polling");
                    mDoPolling = false;
                    startPollingDeviceStatus();
                } else {
                    mDoPolling = true;
                }
            }

            // Releases the network request made in requestNetwork; mCommThread is cleared last so
            // a later switch can start a new thread.
            if (Build.VERSION.SDK_INT >= 21) {
                connMgr.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }
            Log.d(TAG, "exit");
            mCommThread = null;
        }

        /**
         * Returns the text before the first NUL byte, or the whole buffer if there is none.
         */
        public String getString(byte[] data) {
            int i;
            for(i = 0; i < data.length; i++) {
                if(data[i] == 0) {
                    break;
                }
            }
            return new String(data, 0, i);
        }

        /**
         * A write failure is logged and not rethrown, so callers cannot tell whether the bytes
         * were sent.
         */
        public void write(byte[] buffer) {
            try {
                mOutputStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception write", e);
            }
        }

    }

        /**
         * Handles one service reply; mMsg holds the handler code that issued the request and
         * chooses how the JSON is read.
         */
        private class RequestTask extends PixerApi.PostTask {

        int mMsg = -1;

        public RequestTask(int msg) {
            mMsg = msg;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                int code=json.getInt("Code");
                String msg=json.getString("Message");

                // Status poll: success needs code 200 and the echoed ConnectionToken equal to the
                // one sent in the packet, which then triggers message 30.
                if(mMsg == 20) {
                    if(code == 200) {
                        JSONObject dev = json.getJSONObject("Data");
                        String macAddr = dev.getString("MacAddress");
                        String token = dev.getString("ConnectionToken");
                        Log.d(TAG, "onPostExecute macAddr=" + macAddr + ", ConnectionToken=" + token);
                        if (token.equals(mConnectionToken)) {
                            mHandler.sendEmptyMessage(30);
                            return;
                        }
                    }
                    // mPollingCount is increased by the handler before each request, so the tenth
                    // failed reply (count 10) stops polling and moves from the config page to the
                    // fail page. Earlier replies schedule the next poll 6.5 seconds later.
                    if(mPollingCount < 10) {
                        mHandler.sendEmptyMessageDelayed(20, 6500);
                    } else {
                        stopPollingDeviceStatus();
                        goNextFragment();
                    }
                    // A 400 reply returns before the error toast; a 200 reply with a different
                    // token gets no toast either, since only non-200 codes are shown.
                    if(code == 400) {
                        return; // retry
                    }
                } else if(mMsg == 30) {
                    if(code == 200) {
                        Devices.updateFromJSONObject(json);
                        mHandler.sendEmptyMessage(40);
                    }
                } else if(mMsg == 40) {
                    // A 500 is also accepted for the rename. The new name is stored in Devices and
                    // preferences, keyed by the MAC read from the socket.
                    if(code == 200 || code == 500) {
                        Devices.mDevices.get(mMacAddress).name = mDeviceName;
                        mPref.setDeviceName(mMacAddress, mDeviceName);
                        mHandler.sendEmptyMessage(50);
                        return;
                    }
                }
                // Any reply not handled above with a non-200 code shows the formatted error with
                // the code and message.
                if(code != 200) {
                    String err =
                            getString(R.string.general_request_error, code, msg);
                    DialogUtil.showToast(PairingActivity.this, err);
                    Log.d(TAG, "mMsg=" + mMsg + ", " + err);
                }

             } catch (JSONException e) {
                Log.d(TAG, "exception", e);
             } catch (Exception e) {
                DialogUtil.showToast(PairingActivity.this, R.string.connection_error);
                Log.d(TAG, "exception", e);
             }
        }
    }

    /**
     * Steps run on the main thread: 10 closes the waiting dialog, 20 polls status, 30 fetches all
     * device data, 40 renames, and 50 leaves the activity.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case 10:
                    if(mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    break;
                case 20:
                    mPollingCount++;
                    new RequestTask(20).execute(
                            PixerApi.DEVICE_STATUS,
                            PixerApi.requestDeviceStatus(mPref.getAccessToken(), mPref.getUserId(), mMacAddress));
                    Log.d(TAG, "Polling " + mPollingCount);
                    break;
                case 30:
                    new RequestTask(30).execute(
                            PixerApi.DEVICE_ALL_STATUS,
                            PixerApi.requestDeviceStatus(mPref.getAccessToken(), mPref.getUserId(), mMacAddress));
                    break;
                case 40:
                    String name = mPref.getDeviceName(mMacAddress);
                    // Compares with the name stored for this MAC, so a rename request is sent only
                    // when the typed name differs.
                    if(!name.equals(mDeviceName)) {
                        Log.d(TAG, "request rename, mDeviceName=" + mDeviceName);
                        new RequestTask(40).execute(
                                PixerApi.DEVICE_UPDATE_NAME,
                                PixerApi.requestDeviceUpdateName(mPref.getAccessToken(), mPref.getUserId(),
                                        mMacAddress, mDeviceName));
                        break;
                    }
                    // Name unchanged: no rename request, continue straight to the next step
                case 50:
                    stopPollingDeviceStatus();
                    // The community screen opens unless the starting intent set
                    // SKIP_COMMUNITY_ACTIVITY to true; the activity finishes either way.
                    if (!getIntent().getBooleanExtra("SKIP_COMMUNITY_ACTIVITY", false)) {
                        Intent intent = new Intent(PairingActivity.this, ShareFriendByCommunityActivity.class);
                        startActivity(intent);
                    }
                    finish();
                    break;
            }
        }
    };

    /**
     * The flag makes polling start once even if both the socket thread and the receiver ask. The
     * first poll goes out 5 seconds later with the count reset.
     */
    private void startPollingDeviceStatus() {
        if(!mStartPollingDeviceStatus) {
            mStartPollingDeviceStatus = true;
            mPollingCount = 0;
            mHandler.sendEmptyMessageDelayed(20, 5000);
        }
    }

    private void stopPollingDeviceStatus() {
        if(mStartPollingDeviceStatus) {
            mStartPollingDeviceStatus = false;
        }
    }

    /**
     * Advances search to rename, then rename to config, then config to fail. Each fragment is
     * created and added on its first visit and only hidden and shown afterwards, so its views and
     * input survive.
     */
    private void goNextFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if(!mSearch.isHidden()) {
            ft.hide(mSearch);
            if(mRename == null) {
                mRename = new RenameFragment();
                ft.add(R.id.page_frame, mRename, "Rename");
            } else {
                ft.show(mRename);
            }
        } else if(!mRename.isHidden()) {
            ft.hide(mRename);
            if (mConfig == null) {
                mConfig = new ConfigFragment();
                ft.add(R.id.page_frame, mConfig, "Config");
            } else {
                ft.show(mConfig);
            }
        } else if(!mConfig.isHidden()) {
            ft.hide(mConfig);
            if (mFail == null) {
                mFail = new FailFragment();
                ft.add(R.id.page_frame, mFail, "Config");
            } else {
                ft.show(mFail);
            }
        }
        ft.commit();
    }

    /**
     * Back goes from config to rename and from rename to search, and is ignored while a config is
     * in progress. From the search page or the fail page it finishes the activity.
     */
    private void goPrevFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if(mConfig != null && !mConfig.isHidden()) {
            if(!mConfig.mConnecting) {
                ft.hide(mConfig).show(mRename);
            } else {
                return;
            }
        } else if(mRename != null && !mRename.isHidden()) {
            ft.hide(mRename).show(mSearch);
        } else {
            finish();
            return;
        }
        ft.commit();
    }

    /**
     * Asks for an unrestricted Wi-Fi network. onAvailable starts the socket thread bound to that
     * network, and the null check stops a second callback from starting a second thread.
     */
    @TargetApi(21)
    public void requestNetwork() {
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                if (mCommThread == null) {
                    mNetwork = network;
                    mCommThread = new SocketCommunicationThread();
                    mCommThread.start();
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        connMgr.requestNetwork(networkRequest, mNetworkCallback);
    }
}
