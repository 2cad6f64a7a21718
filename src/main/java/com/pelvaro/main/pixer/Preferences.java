/*
 * Process-wide settings store backed by the default SharedPreferences, created once by initialize
 * and then reached through getInstance. The constructor loads most values into fields, so their
 * getters read memory. Each setter updates its field and writes through, with commit blocking
 * until written and apply writing in the background; for most string settings a null value removes
 * the key. A few values skip the cache and read storage directly, and the backup, subscription and
 * segmented-upload flags live only in memory and start false in each new process.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Preferences {
    /**
     * Null until initialize runs; the first context passed wins and later ones are ignored.
     */
    private static Preferences sInstance;

    private static String TAG = Preferences.class.getSimpleName();
    private SharedPreferences mPreferences;

    private static final String USER_ID_KEY = "user_id";
    private static final String NAME_KEY = "uaer_name";
    private static final String MAC_ADDRESS_KEY = "mac_address";
    private static final String DEVICE_LIST_KEY = "device_list";

    private static final String DEVICE_NAME_KEY = "_device_name";
    private static final String COUNTRY_KEY = "country";

    // Gplus
    private static final String GPLUS_SELFIE_STATUS = "gplus_selfie";

    // Auth Cache
    private static final String ACCESS_TOKEN_KEY = "access_token";

    private static final String SUBSCRIBE_TO_MSGS_KEY = "subscribe_to_msgs_";

    private static final String WIFI_AP_SSID_KEY = "wifi_ap_ssid";

    private static final String SHOW_NEW_FRAME_KEY = "show_new_frame";
    private static final String IMAGE_PAGE_POSITION_KEY = "image_page_position";
    private static final String SKIP_TUTOR_KEY = "skip_tutor";

    private static final String LANGUAGE_KEY = "language";

    private static final String USER_TYPE_KEY = "user_type";

    private String mAccessToken;
    private String mUserName;
    private String mApSsid;

    /**
     * Loaded from COUNTRY_KEY by the constructor; "TW" when never written.
     */
    private String mCountry = "TW";

    private String mUserId;
    private String mMacAddress;
    private String mDeviceName;
    private Boolean mBackupStatus = false;
    private Boolean mSubscriptionStatus = false;
    private Boolean mEnableSelfieStatus = false;
    private Boolean mShowNewFrame = false;
    private int mImagePagePosition = 0;
    private ArrayList<String> mMacAddressList;
    private Boolean mSegmentedUploadStatus = false;

    private String mLanguage;

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new Preferences(context);
        }
    }

    /**
     * Returns null when neither initialize nor getInstance(Context) with a non-null context has
     * run yet.
     */
    public static Preferences getInstance() {
        return sInstance;
    }

    /**
     * The same instance; a non-null context initializes it when that has not happened yet.
     */
    public static Preferences getInstance(Context context) {
        if (context != null) {
            initialize(context);
        }
        return sInstance;
    }

    /**
     * Null is rejected before matching; otherwise the whole text must match the platform's email
     * pattern, not just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Private so instances come only from initialize. Keys never written fall back to defaults:
     * null for most strings, "TW" for country, false for selfie, true for show-new-frame and 0 for
     * page position.
     */
    private Preferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mUserName = mPreferences.getString(NAME_KEY, null);
        mApSsid = mPreferences.getString(WIFI_AP_SSID_KEY, null);
        mAccessToken = mPreferences.getString(ACCESS_TOKEN_KEY, null);
        mUserId = mPreferences.getString(USER_ID_KEY, null);
        mMacAddress = mPreferences.getString(MAC_ADDRESS_KEY, null);
        mCountry = mPreferences.getString(COUNTRY_KEY, "TW");
        mEnableSelfieStatus = mPreferences.getBoolean(GPLUS_SELFIE_STATUS, false);

        // The list is persisted as a string set, so it comes back with duplicates collapsed and in
        // set order rather than the order it was saved in.
        Set<String> set = mPreferences.getStringSet(DEVICE_LIST_KEY, null);
        if (set != null) {
            mMacAddressList = new ArrayList<String>(set);
        } else {
            mMacAddressList = new ArrayList<>();
        }

        mShowNewFrame = mPreferences.getBoolean(SHOW_NEW_FRAME_KEY, true);
        mImagePagePosition = mPreferences.getInt(IMAGE_PAGE_POSITION_KEY, 0);

        mLanguage = mPreferences.getString(LANGUAGE_KEY,"");
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * commit writes synchronously on the calling thread; removing the key on null makes the next
     * process load null again.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        if (mAccessToken == null) {
            mPreferences.edit().remove(ACCESS_TOKEN_KEY).commit();
        } else {
            mPreferences.edit().putString(ACCESS_TOKEN_KEY, mAccessToken).commit();
        }
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
        if (mUserName == null) {
            mPreferences.edit().remove(NAME_KEY).commit();
        } else {
            mPreferences.edit().putString(NAME_KEY, mUserName).commit();
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
        if (mUserId == null) {
            mPreferences.edit().remove(USER_ID_KEY).commit();
        } else {
            mPreferences.edit().putString(USER_ID_KEY, mUserId).commit();
        }
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
        if (mCountry == null) {
            mPreferences.edit().remove(COUNTRY_KEY).commit();
        } else {
            mPreferences.edit().putString(COUNTRY_KEY, mCountry).commit();
        }
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
        if (mMacAddress == null) {
            mPreferences.edit().remove(MAC_ADDRESS_KEY).commit();
        } else {
            mPreferences.edit().putString(MAC_ADDRESS_KEY, mMacAddress).commit();
        }
    }

    public String getApSsid() {
        return mApSsid;
    }

    public void setApSsid(String apSsid) {
        mApSsid = apSsid;
        mPreferences.edit().putString(WIFI_AP_SSID_KEY, mApSsid).commit();
    }

    /**
     * Returns the live list; changes made to it reach storage only through setMacAddressList.
     */
    public ArrayList<String> getMacAddressList() {
        return mMacAddressList;
    }

    /**
     * Saved as a HashSet, so ["A","B","A"] is stored as two entries and comes back after a restart
     * as two in unspecified order. Null removes the key and leaves the field null until a restart
     * reloads an empty list.
     */
    public void setMacAddressList(ArrayList<String> macAddressList) {
        mMacAddressList = macAddressList;
        if (mMacAddressList == null) {
            mPreferences.edit().remove(DEVICE_LIST_KEY).commit();
        } else {
            Set<String> set = new HashSet<String>(mMacAddressList);
            mPreferences.edit().putStringSet(DEVICE_LIST_KEY, set).commit();
        }
    }

    /**
     * Per-device names are stored under the mac followed by "_device_name", e.g. mac "AB12" reads
     * "AB12_device_name"; returns null when none was saved.
     */
    public String getDeviceName(String mac) {
        return mPreferences.getString(mac + DEVICE_NAME_KEY, null);
    }

    public void setDeviceName(String mac, String deviceName) {
        // A null mac does nothing, so this never touches the bare key used by
        // setDeviceName(String).
        if (mac != null) {
            if (deviceName == null) {
                mPreferences.edit().remove(mac + DEVICE_NAME_KEY).commit();
            } else {
                mPreferences.edit().putString(mac + DEVICE_NAME_KEY, deviceName).commit();
            }
        }
    }

    /**
     * Reads the bare "_device_name" key straight from storage rather than the mDeviceName field.
     */
    public String getDeviceName() {
        return mPreferences.getString(DEVICE_NAME_KEY, null);
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
        if (deviceName == null) {
            mPreferences.edit().remove(DEVICE_NAME_KEY).commit();
        } else {
            mPreferences.edit().putString(DEVICE_NAME_KEY, deviceName).commit();
        }
    }

    public Boolean getBackupStatus() {
        return mBackupStatus;
    }

    /**
     * Held only in memory and never written, so it reads false again after a restart; the
     * subscription flag below works the same way.
     */
    public void setBackupStatus(Boolean enable) {
        mBackupStatus = enable;
    }

    public Boolean getSubscriptionStatus() {
        return mSubscriptionStatus;
    }

    public void setSubscriptionStatus(Boolean enable) {
        mSubscriptionStatus = enable;
    }

    public Boolean getSelfieStatus() {
        return mEnableSelfieStatus;
    }

    public void setSelfieStatus(Boolean enable) {
        mEnableSelfieStatus = enable;
        mPreferences.edit().putBoolean(GPLUS_SELFIE_STATUS, enable).commit();
    }

    public boolean getShowNewFrame() {
        return mShowNewFrame;
    }

    /**
     * The field starts false, but the constructor replaces it with the stored value or true.
     */
    public void setShowNewFrame(Boolean value) {
        mShowNewFrame = value;
        mPreferences.edit().putBoolean(SHOW_NEW_FRAME_KEY, value).commit();
    }

    public int getImagePagePosition() {
        return mImagePagePosition;
    }

    public void setImagePagePosition(int value) {
        mImagePagePosition = value;
        mPreferences.edit().putInt(IMAGE_PAGE_POSITION_KEY, value).commit();
    }

    /**
     * Read from storage on each call; false until setSkipTutor has written it.
     */
    public boolean getSkipTutor() {
        return mPreferences.getBoolean(SKIP_TUTOR_KEY, false);
    }

    /**
     * apply returns before the disk write finishes, but the in-memory SharedPreferences holds the
     * new value at once, so getSkipTutor sees it immediately.
     */
    public void setSkipTutor(boolean value) {
        mPreferences.edit().putBoolean(SKIP_TUTOR_KEY, value).apply();
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String value) {
        mLanguage = value;
        mPreferences.edit().putString(LANGUAGE_KEY, value).apply();
    }

    public Boolean getSegmentedUploadStatus() {
        return mSegmentedUploadStatus;
    }

    /**
     * Memory only, like the backup flag; SegmentedUploadingSettingActivity sets it after a
     * successful server reply.
     */
    public void setSegmentedUploadStatus(boolean value) {
        mSegmentedUploadStatus = value;
    }

    public void setUserType(int type) {
        mPreferences.edit().putInt(USER_TYPE_KEY, type).apply();
    }

    /**
     * Returns 1 when no type was stored.
     */
    public int getUserType() {
        return mPreferences.getInt(USER_TYPE_KEY,1);
    }


}
