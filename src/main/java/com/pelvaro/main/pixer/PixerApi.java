/*
 * Callers build a request string with one of the request methods and pass it, with a path
 * constant, to callApi, either directly off the main thread or through PostTask. Picture uploads
 * go through UploadIconTask instead, as multipart bodies. SERVER_URL and pref are static state
 * shared by all calls. SERVER_URL is read on every request, so setServerUrl moves all later calls,
 * and the short builders read pref, which must be set first. The builders swallow JSON errors and
 * still return a string, while the transports turn failures into null or 0.
 */
package com.pelvaro.main.pixer;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Pixer cloud API. Every call is a POST of a JSON request to SERVER_URL + path, with the
 * request wrapped under "JsonObject" as the push server also expects it. Each reply is a JSON
 * object carrying Code, Message and, where there is one, Data. The request builders return the
 * request as a JSON string; the short forms take the access token and user id from pref.
 */
public class PixerApi {
    private static final String TAG = PixerApi.class.getSimpleName();

    /**
     * Read by auth() and so by every short-form builder; auth() fails with a NullPointerException
     * while this is null, and requestCheckZone alone checks for null.
     */
    public static Preferences pref;

    /** Base URL of the API, e.g. http://host/index.php. Set from the server_url resource at start, then by check-zone. */
    public static String SERVER_URL;
    /** Base URL of the push server (the /ChinaPush calls). */
    public static String NOTIFICATION_SERVER;

    /**
     * Each path is appended to SERVER_URL unchanged, so it starts with a slash, and a base that
     * ends in one gives a double slash.
     */
    public static final String MEMBER_CHECKZONE = "/Member/CheckZone";
    public static final String MEMBER_LOGIN = "/Member/Login";
    public static final String MEMBER_LOGIN_FACEBOOK = "/Member/LoginFacebook";
    public static final String MEMBER_LOGIN_WECHAT = "/Member/LoginWechat";
    public static final String MEMBER_LOGIN_WEIBO = "/Member/LoginWeibo";
    public static final String MEMBER_LOGOUT = "/Member/Logout";
    public static final String MEMBER_REGISTER = "/Member/Register";
    public static final String MEMBER_REGISTER_FACEBOOK = "/Member/RegisterFacebook";
    public static final String MEMBER_REGISTER_WECHAT = "/Member/RegisterWechat";
    public static final String MEMBER_REGISTER_WEIBO = "/Member/RegisterWeibo";
    public static final String MEMBER_REGISTER_RESEND = "/Member/RegisterResend";
    public static final String MEMBER_FORGOT_PASSWORD = "/Member/ForgotPassword";
    public static final String MEMBER_VERIFY_CHANGE_PASSWORD = "/Member/VerifyChangePassword";
    public static final String MEMBER_CHANGE_PASSWORD = "/Member/ChangePassword";
    public static final String MEMBER_SELECT_INFO = "/Member/SelectInfo";
    public static final String MEMBER_UPDATE_INFO = "/Member/UpdateInfo";
    public static final String MEMBER_SUBSCRIPTION = "/Member/Subscription";
    public static final String MEMBER_INVITATION = "/Member/Invitation";
    public static final String MEMBER_SEARCH = "/Member/Search";
    public static final String MEMBER_UPLOAD_PERSON_HEAD_IMAGE = "/Member/UploadPersonHeadImage";
    public static final String MEMBER_UPLOAD_PHOTO_FRAME_HEAD_IMAGE = "/Member/UploadPhotoFrameHeadImage";

    public static final String DEVICE_STATUS = "/Device/Status";
    public static final String DEVICE_ALL_STATUS = "/Device/AllStatus";
    public static final String DEVICE_UPDATE_NAME = "/Device/UpdateName";
    public static final String DEVICE_UPDATE_FAVORITE = "/Device/UpdateFavorite";
    public static final String DEVICE_RESET = "/Device/Reset";
    public static final String DEVICE_SHARE_LIST = "/Device/ShareList";
    public static final String DEVICE_SHARE_PERMISSION = "/Device/SharePermission";
    public static final String DEVICE_SHARE_FRIEND = "/Device/ShareFriend";
    public static final String DEVICE_UPDATE_RESUMELOCK = "/Device/UpdateResumeLock";
    public static final String DEVICE_UPDATE_RESUME = "/Device/UpdateResume";
    public static final String DEVICE_UPLOAD_MULTI_IMAGE = "/Device/UploadMultiImage";

    public static final String FRIEND_LIST = "/Friend/List";
    public static final String FRIEND_INVITE = "/Friend/Invite";
    public static final String FRIEND_DELETE = "/Friend/Delete";
    public static final String FRIEND_ASK_JOIN = "/Friend/AskJoin";

    /**
     * Sent as LoginType by requestLogin and in every request built on auth.
     */
    private static final String LOGIN_TYPE_EMAIL = "Login_Email";

    /**
     * Moves the API to serverUrl (check-zone's ServerUrl). The push server is the same host.
     */
    public static void setServerUrl(String serverUrl, String country, String city) {
        // country and city only reach the log; nothing here stores them.
        Log.d(TAG, "setServerUrl " + serverUrl + " " + country + " " + city);
        SERVER_URL = serverUrl;
        NOTIFICATION_SERVER = serverUrl;
    }

    /** true unless the API points at a dev server (the same test IntroduceAppActivity makes). */
    public static boolean isOfficialUrl() {
        // A null base counts as not official. The test is a plain substring, so dev anywhere in
        // the host or path counts as a dev server.
        return SERVER_URL != null && !SERVER_URL.contains("dev");
    }

    /**
     * Built from the current SERVER_URL on each call, so it follows setServerUrl.
     */
    public static String UploadMultiImageUrl() {
        return SERVER_URL + DEVICE_UPLOAD_MULTI_IMAGE;
    }

    /** The phone's language as the server stores it, e.g. "en-us" or "zh-tw". */
    public static String getLang() {
        Locale l = Locale.getDefault();
        // For en_US this gives en-us; a locale with no country leaves a trailing dash, e.g. en-.
        return (l.getLanguage() + "-" + l.getCountry()).toLowerCase(Locale.US);
    }

    public static String boolString(boolean value) {
        return value ? "true" : "false";
    }

    /** Now, in UTC, in the form the server uses for CreateTime. */
    public static String timeString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // GMT is set so that the literal Z suffix matches the digits; without it, local time would
        // be printed with a Z.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** The phone's offset from UTC, e.g. "+08:00". */
    public static String timeZoneString() {
        // getOffset at the current instant includes daylight saving; dividing the milliseconds by
        // 60000 gives minutes, e.g. 19,800,000 ms is 330 minutes.
        int min = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // Sign and magnitude are formatted apart, so the minutes never print negative: -210 gives
        // -03:30 and 330 gives +05:30.
        return String.format(Locale.US, "%c%02d:%02d", min < 0 ? '-' : '+', Math.abs(min) / 60, Math.abs(min) % 60);
    }

    // ------------------------------------------------------------------ transport

    /**
     * Posts param to SERVER_URL + path and returns the reply, or null when the call fails or the
     * HTTP status is not 200. Blocks: call it off the main thread.
     */
    public static JSONObject callApi(String path, String param) {
        HttpURLConnection conn = null;
        try {
            Object req;
            // A param that parses as a JSON object is nested as an object, e.g. {"UserId":"a"} is
            // sent as {"JsonObject":{"UserId":"a"}}; any other text is nested as a JSON string.
            try {
                req = new JSONObject(param);
            } catch (Exception e) {
                req = param;
            }
            // The body is built before any connection opens, so a failure here costs no network
            // round trip.
            byte[] body = new JSONObject().put("JsonObject", req).toString().getBytes("utf-8");
            Log.d(TAG, "callApi " + path);
            // While SERVER_URL is null, the URL text is null followed by the path, which has no
            // protocol, so the constructor throws and the catch returns null.
            conn = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting may take up to 10 seconds and each read up to 30, after which the call
            // gives up and returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(body);
            out.flush();
            out.close();
            int res = conn.getResponseCode();
            // The body of a non-200 reply is not read; only the status goes to the log.
            if (res != 200) {
                Log.e(TAG, "callApi " + path + ", res=" + res);
                return null;
            }
            String in = NetUtils.readString(conn.getInputStream());
            Log.d(TAG, "callApi " + path + " -> " + in);
            // A reply that is not a JSON object throws here, and the catch turns it into null like
            // a network failure.
            return new JSONObject(in);
        } catch (Exception e) {
            Log.e(TAG, "callApi " + path, e);
            return null;
        } finally {
            // Runs on every path, the early return included, so each call releases its connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * execute(path, param): posts in the background and hands the reply (null on failure) to
     * onPostExecute.
     */
    public static class PostTask extends AsyncTask<String, Void, JSONObject> {
        public PostTask() {
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The second argument is optional; with only a path, callApi gets null as param.
            return callApi(params[0], params.length > 1 ? params[1] : null);
        }

        /**
         * Empty: a caller subclasses PostTask and overrides this to act on the reply on the UI
         * thread. Each task instance can execute only once.
         */
        @Override
        protected void onPostExecute(JSONObject json) {
        }
    }

    /**
     * Multipart upload of an icon file to SERVER_URL + path, with the given form fields and any
     * Pair(name, value) given to execute. Hands the reply's Code to onPostExecute, 0 on failure.
     */
    public static class UploadIconTask extends AsyncTask<Pair, Void, Integer> {
        private final String mPath;
        private final HashMap<String, String> mData;
        private final File mIconFile;

        public UploadIconTask(String path, HashMap<String, String> data, File iconFile) {
            mPath = path;
            mData = data;
            mIconFile = iconFile;
        }

        @Override
        protected Integer doInBackground(Pair... params) {
            // The current time in milliseconds goes into the boundary, which makes it unlikely to
            // occur inside the field values or the picture bytes.
            String boundary = "----PixerBoundary" + System.currentTimeMillis();
            String LINEND = "\r\n";
            HttpURLConnection conn = null;
            try {
                HashMap<String, String> fields = new HashMap<String, String>();
                if (mData != null) {
                    fields.putAll(mData);
                }
                if (params != null) {
                    for (Pair p : params) {
                        // Pairs are added after mData, so a Pair with the same name replaces that
                        // field. Both parts go through String.valueOf, so a null becomes the text
                        // null.
                        fields.put(String.valueOf(p.first), String.valueOf(p.second));
                    }
                }
                conn = (HttpURLConnection) new URL(SERVER_URL + mPath).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                StringBuilder sb = new StringBuilder();
                // Fields come out in HashMap order, not the order they were added. Each part is a
                // boundary line, a Content-Disposition header, a blank line and then the value.
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    sb.append("--").append(boundary).append(LINEND);
                    sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"").append(LINEND).append(LINEND);
                    sb.append(e.getValue()).append(LINEND);
                }
                sb.append("--").append(boundary).append(LINEND);
                // The file part is always named File and labelled image/png, whatever the file
                // holds.
                sb.append("Content-Disposition: form-data; name=\"File\"; filename=\"").append(mIconFile.getName()).append("\"").append(LINEND);
                sb.append("Content-Type: image/png").append(LINEND).append(LINEND);
                out.write(sb.toString().getBytes("utf-8"));
                InputStream is = new FileInputStream(mIconFile);
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                is.close();
                // The leading CRLF ends the file bytes, so the closing boundary, with its trailing
                // --, starts on a line of its own.
                out.write((LINEND + "--" + boundary + "--" + LINEND).getBytes("utf-8"));
                out.flush();
                out.close();
                if (conn.getResponseCode() != 200) {
                    return 0;
                }
                JSONObject json = new JSONObject(NetUtils.readString(conn.getInputStream()));
                // A reply without an integer Code throws here, and the catch then returns 0.
                return json.getInt("Code");
            } catch (Exception e) {
                Log.e(TAG, "UploadIconTask " + mPath, e);
                return 0;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    // ------------------------------------------------------------------ request builders

    private static JSONObject auth(String token, String userId) {
        JSONObject o = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null token or user id leaves that key
            // out instead of sending null.
            o.put("AccessToken", token);
            o.put("UserId", userId);
            o.put("LoginType", LOGIN_TYPE_EMAIL);
        } catch (JSONException e) {
        }
        return o;
    }

    private static JSONObject auth() {
        // Reads pref on every call, so a request built after a new login carries the new token.
        return auth(pref.getAccessToken(), pref.getUserId());
    }

    /** Adds name/value pairs to o and returns it as a string. */
    private static String with(JSONObject o, Object... kv) {
        try {
            // Walks kv as name, value, name, value. With an odd count the last name has no value
            // and is skipped, e.g. five items add two pairs.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                // Each name must be a String. Values keep their JSON types, so booleans, ints and
                // nested JSONObjects are not turned into text, and a null value leaves its key
                // out.
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
        }
        return o.toString();
    }

    public static String requestCheckZone() {
        // Works before pref is set, in which case UserId is null and so left out.
        return with(new JSONObject(), "UserId", pref == null ? null : pref.getUserId(),
                "Language", getLang(), "TimeZone", timeZoneString());
    }

    public static String requestLogin(String email, String pwd) {
        return with(new JSONObject(), "UserId", email, "Password", pwd, "LoginType", LOGIN_TYPE_EMAIL);
    }

    public static String requestFBLogin(String token, String id) {
        // Takes the token first and the id second, the reverse of requestWXLogin and
        // requestWBLogin.
        return with(new JSONObject(), "ThirdPartyId", id, "ThirdPartyToken", token, "LoginType", "Login_Facebook");
    }

    public static String requestWXLogin(String id, String token) {
        return with(new JSONObject(), "ThirdPartyId", id, "ThirdPartyToken", token, "LoginType", "Login_Wechat");
    }

    public static String requestWBLogin(String id, String token) {
        return with(new JSONObject(), "ThirdPartyId", id, "ThirdPartyToken", token, "LoginType", "Login_Weibo");
    }

    public static String requestLogout() {
        // Like the other auth-only requests, this sends just AccessToken, UserId and LoginType.
        return auth().toString();
    }

    public static String requestRegister(String email, String pwd, String name) {
        return with(new JSONObject(), "UserId", email, "Password", pwd, "UserName", name, "Language", getLang());
    }

    /**
     * Sends the email account fields together with the third-party id and token, with type as
     * LoginType.
     */
    private static String register3rd(String type, String email, String pwd, String name, String id, String token) {
        return with(new JSONObject(), "UserId", email, "Password", pwd, "UserName", name, "Language", getLang(),
                "ThirdPartyId", id, "ThirdPartyToken", token, "LoginType", type);
    }

    public static String requestFBRegister(String email, String pwd, String name, String id, String token) {
        return register3rd("Login_Facebook", email, pwd, name, id, token);
    }

    public static String requestWXRegister(String email, String pwd, String name, String id, String token) {
        return register3rd("Login_Wechat", email, pwd, name, id, token);
    }

    public static String requestWBRegister(String email, String pwd, String name, String id, String token) {
        return register3rd("Login_Weibo", email, pwd, name, id, token);
    }

    public static String requestRegisterVerify(String userId, String code) {
        return with(new JSONObject(), "UserId", userId, "VerifyCode", code);
    }

    public static String requestforgotPassword(String email) {
        return with(new JSONObject(), "UserId", email);
    }

    public static String requestVerifyChangePassword(String email, String newPwd, String code) {
        return with(new JSONObject(), "UserId", email, "NewPassword", newPwd, "VerifyCode", code);
    }

    /**
     * The token and user id come as arguments, so the caller picks the account instead of pref.
     */
    public static String requestChangePassword(String token, String userId, String oldPwd, String newPwd) {
        return with(auth(token, userId), "OldPassword", oldPwd, "NewPassword", newPwd);
    }

    public static String requestSelectInfo() {
        return auth().toString();
    }

    public static String requestSelectInfo(String token, String userId) {
        return auth(token, userId).toString();
    }

    public static String requestUpdateInfo(String userName, Boolean backup) {
        // backup is a Boolean object: null drops BackupStatus from the request, while true or
        // false is sent as a JSON boolean.
        return with(auth(), "UserName", userName, "BackupStatus", backup, "Language", getLang());
    }

    public static String requestUpdateInfo(String token, String userId, String userName, boolean backup) {
        return with(auth(token, userId), "UserName", userName, "BackupStatus", backup, "Language", getLang());
    }

    public static String requestSubscription(boolean subscribe) {
        return with(auth(), "IsSubscription", subscribe);
    }

    public static String requestEmailInvitation(String email) {
        return with(auth(), "Email", email, "Language", getLang());
    }

    public static String requestMemberSearch(String email) {
        return with(auth(), "Email", email);
    }

    public static String requestDeviceStatus() {
        return auth().toString();
    }

    public static String requestDeviceStatus(String token, String userId) {
        return auth(token, userId).toString();
    }

    /**
     * Adds MacAddress to the account fields, which is the only difference from the two-argument
     * form.
     */
    public static String requestDeviceStatus(String token, String userId, String mac) {
        return with(auth(token, userId), "MacAddress", mac);
    }

    public static String requestDeviceUpdateName(String mac, String name) {
        return with(auth(), "MacAddress", mac, "Name", name);
    }

    public static String requestDeviceUpdateName(String token, String userId, String mac, String name) {
        return with(auth(token, userId), "MacAddress", mac, "Name", name);
    }

    public static String requestDeviceUpdateFavorite(String mac, boolean favorite) {
        return with(auth(), "MacAddress", mac, "IsFavorite", favorite);
    }

    public static String requestDeviceUpdateFavorite(String token, String userId, String mac, boolean favorite) {
        return with(auth(token, userId), "MacAddress", mac, "IsFavorite", favorite);
    }

    /**
     * Reset and share list build the same body, an account and a MacAddress; only the path passed
     * to callApi tells them apart.
     */
    public static String requestReset(String mac) {
        return with(auth(), "MacAddress", mac);
    }

    public static String requestReset(String token, String userId, String mac) {
        return with(auth(token, userId), "MacAddress", mac);
    }

    public static String requestDeviceShareList(String mac) {
        return with(auth(), "MacAddress", mac);
    }

    public static String requestDeviceShareList(String token, String userId, String mac) {
        return with(auth(token, userId), "MacAddress", mac);
    }

    public static String requestSharePermission(String mac, String friendId, boolean permission) {
        return with(auth(), "MacAddress", mac, "FriendId", friendId, "Permission", permission);
    }

    public static String requestSharePermission(String token, String userId, String mac, String friendId, boolean permission) {
        return with(auth(token, userId), "MacAddress", mac, "FriendId", friendId, "Permission", permission);
    }

    public static String requestShareFriend(String mac, String friendId, boolean share) {
        return with(auth(), "MacAddress", mac, "FriendId", friendId, "IsShare", share);
    }

    public static String requestShareFriend(String token, String userId, String mac, String friendId, boolean share) {
        return with(auth(token, userId), "MacAddress", mac, "FriendId", friendId, "IsShare", share);
    }

    /**
     * Sends only the account fields and EnableResumeLock, with no MacAddress, unlike
     * requestDeviceUpdateResume.
     */
    public static String requestDeviceUpdateResumeLock(boolean enable) {
        return with(auth(), "EnableResumeLock", enable);
    }

    public static String requestDeviceUpdateResume(String mac, boolean enable) {
        return with(auth(), "MacAddress", mac, "EnableResume", enable);
    }

    public static String requestFriends() {
        return auth().toString();
    }

    /**
     * Invite, delete and ask-join build identical bodies; the path chosen for callApi decides the
     * action.
     */
    public static String requestInvite(String friendId) {
        return with(auth(), "FriendId", friendId);
    }

    public static String requestDeleteFriend(String friendId) {
        return with(auth(), "FriendId", friendId);
    }

    public static String requestAskJoin(String friendId) {
        return with(auth(), "FriendId", friendId);
    }

    public static String requestNotificationAll() {
        return auth().toString();
    }

    public static String requestNotificationReply(String id, boolean reply) {
        return with(auth(), "NotificationId", id, "Reply", reply);
    }

    /**
     * category is sent as a JSON number, not as text.
     */
    public static String requestNotificationClean(int category) {
        return with(auth(), "Category", category);
    }

    public static String requestWriteLog(String eventType, String version, JSONObject eventData) {
        // eventData is nested as a JSON object, not as text, and a null eventData leaves EventData
        // out.
        return with(auth(), "EventType", eventType, "Version", version, "EventData", eventData);
    }
}
