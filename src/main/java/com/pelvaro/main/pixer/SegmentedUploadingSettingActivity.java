/*
 * Screen for turning segmented uploading on or off for the account and, while it is on, for each
 * owned device. A toggle button mirrors the flag held in Preferences; flipping it sends a
 * resume-lock request, and fills or empties a checkbox list of owned devices taken from
 * Devices.mDevices. Ticking a row sends a per-device resume request. Both kinds of request go
 * through RequestTask, which updates the local flag or the device's isEnableResume only when the
 * server answers with Code 200, and otherwise shows an error toast.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentedUploadingSettingActivity extends Activity {
    private final String TAG = "SegmentedSetting";
    private Preferences mPref;
    private ListView mListView;
    /**
     * Target state of the last toggle click; the no-argument RequestTask copies it when it is
     * created.
     */
    private Boolean mStatusOn;
    /**
     * Parallel to the adapter's names: position i in both refers to the same device, which getView
     * relies on to find the mac.
     */
    private ArrayList<String> mOwnedMacAddressList = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_segmented_uploading_setting);
        // Relies on Preferences having been initialized earlier, since getInstance() returns null
        // otherwise.
        mPref = Preferences.getInstance();
        mListView = (ListView)findViewById(R.id.device_list);
        mListView.setEmptyView(findViewById(R.id.empty_text));
        mAdapter = new ArrayAdapter<String>( this, R.layout.list_pixer_name, R.id.list_item ){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckBox  v = (CheckBox) super.getView(position, convertView, parent);
                String mac = mOwnedMacAddressList.get(position);
                Devices.Device dev = Devices.mDevices.get(mac);
                // Unknown devices and devices with resume enabled both show as checked; only a
                // known device with isEnableResume false is unchecked. The mac goes into the tag
                // for onListItemClick.
                if (dev != null && !dev.isEnableResume) {
                    v.setChecked(false);
                }
                else {
                    v.setChecked(true);
                }
                v.setTag(mac);
                return v;
            }
        };
        mListView.setAdapter(mAdapter);

        Button btn = (Button) findViewById(R.id.segmented);
        // The button's selected state stands for "on", matching the flag held in Preferences.
        btn.setSelected(mPref.getSegmentedUploadStatus());
        if (mPref.getSegmentedUploadStatus()) {
            updateList();
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onSegmentedClick(View v) {
        // The next state is the opposite of what the button shows, e.g. a selected button gives
        // false.
        mStatusOn = !v.isSelected();
        Log.d(TAG, "onSegmentClick  mStatus" + mStatusOn);

        // No request is sent when the flag in Preferences already matches. That flag changes only
        // after a 200 reply, while the button and list change right away whatever the reply.
        if (mPref.getSegmentedUploadStatus() != mStatusOn) {
            new RequestTask().execute(PixerApi.DEVICE_UPDATE_RESUMELOCK, PixerApi.requestDeviceUpdateResumeLock(mStatusOn));
        }

        v.setSelected(mStatusOn);
        if (!mStatusOn) {
            // Both lists are cleared together so their positions stay aligned.
            mAdapter.clear();
            mOwnedMacAddressList.clear();
            mAdapter.notifyDataSetChanged();
        }
        else {
            updateList();
        }

    }

    public void onListItemClick(View v) {
        if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v;
            String mac = (String) cb.getTag();
            Log.d(TAG, "onListItemClick, isSel=" + cb.isChecked() + ", " + cb.getText() + ", " + mac);

            Devices.Device dev = Devices.mDevices.get(mac);
            // dev must exist in Devices.mDevices. A request goes out only when the tick differs
            // from the device's known state, and that state changes only on success.
            if (dev.isEnableResume != cb.isChecked()) {
                new RequestTask(mac, cb.isChecked()).execute(PixerApi.DEVICE_UPDATE_RESUME, PixerApi.requestDeviceUpdateResume(mac, cb.isChecked()));
            }

        }

    }

    /**
     * Appends without clearing, so it is called only when the list is empty: from onCreate, and
     * from the toggle's "on" branch after an earlier "off" has cleared it.
     */
    private void updateList() {
        for (Map.Entry<String, Devices.Device> item : Devices.mDevices.entrySet())
        {
            Devices.Device dev = item.getValue();
            // Only devices this account owns are listed.
            if (dev.isOwner) {
                mOwnedMacAddressList.add(item.getKey());
                mAdapter.add(dev.name);
            }

        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null mac means a global toggle request, otherwise a per-device one; both carry the status
     * that was sent.
     */
    private class RequestTask extends PixerApi.PostTask {
        String mac;
        boolean status;
        public RequestTask(String mac, boolean status) {
            this.mac = mac;
            this.status = status;
        }

        public RequestTask() {
            this.mac = null;
            this.status = mStatusOn;
        }

        /**
         * A null reply changes nothing; a reply missing Code or Message is only logged.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (mac != null) {
                if (jsonObject != null) {
                    try {
                        String message = jsonObject.getString("Message");
                        int code = jsonObject.getInt("Code");
                        if (code == 200) {
                            // Uses the status sent with the request, not the checkbox's current
                            // state.
                            Devices.mDevices.get(mac).isEnableResume = status;
                        }
                        else {
                            DialogUtil.showToast(SegmentedUploadingSettingActivity.this, R.string.general_request_error, code, message);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }
            else {
                if (jsonObject != null) {
                    try {
                        String message = jsonObject.getString("Message");
                        int code = jsonObject.getInt("Code");
                        if (code == 200) {
                            // Uses the status captured when the request was sent.
                            mPref.setSegmentedUploadStatus(status);
                        }
                        else {
                            DialogUtil.showToast(SegmentedUploadingSettingActivity.this, R.string.general_request_error, code, message);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }

        }
    }
}
