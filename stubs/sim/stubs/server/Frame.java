/* Stand-in state (see PixerServer): one photo frame known to the Pixer server stand-in. */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Frame {
    public final String mac;
    /** The owner's userId; null while unpaired. */
    public String ownerId;
    public String name = "Pixer";
    /** The token the phone gave the frame while pairing; the frame reports it to the server. */
    public String connectionToken;
    public boolean online = true;
    public boolean charging;
    public int batteryLevel = 100;
    public boolean enableOTA;
    public boolean enableResume = true;
    public String wifiSsid = "";
    public String localIp = "Test-LocalIP";
    public String headImageUrl = "";
    /** Friend userId -> may post to the frame. */
    public final Map<String, Boolean> shares = new LinkedHashMap<String, Boolean>();
    public final Set<String> favoriteOf = new LinkedHashSet<String>();

    public Frame(String mac) {
        this.mac = mac;
    }

    public boolean visibleTo(String userId) {
        return userId.equalsIgnoreCase(String.valueOf(ownerId)) || shares.containsKey(userId);
    }

    /** The frame as DEVICE_ALL_STATUS lists it for userId. */
    public JSONObject toJson(String userId) throws JSONException {
        return new JSONObject()
                .put("MacAddress", mac)
                .put("Name", name)
                .put("IsFavorite", favoriteOf.contains(userId))
                .put("IsOwner", userId.equalsIgnoreCase(String.valueOf(ownerId)))
                .put("Owner", ownerId)
                .put("IsOnline", online)
                .put("IsCharging", charging)
                .put("BatteryLevel", batteryLevel)
                .put("EnableOTA", enableOTA)
                .put("EnableResume", enableResume)
                .put("PFHeadImageUrl", headImageUrl)
                .put("WifiSSID", wifiSsid)
                .put("LocalIP", localIp)
                .put("ConnectionToken", connectionToken);
    }
}
