package com.pelvaro.main.pixer;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;

/**
 * Gets this device's GCM push token and sends it to the server with the check-zone request, as
 * MainActivity's SendRegisterIDTask does, so the server can push to MyGcmListenerService.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    private static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(GCM_SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token: " + token);
            JSONObject req = new JSONObject(PixerApi.requestCheckZone());
            req.put("RegisterId", token);
            req.put("DeviceType", "Android");
            JSONObject reply = PixerApi.callApi(PixerApi.MEMBER_CHECKZONE, req.toString());
            Log.d(TAG, "reply=" + reply);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
