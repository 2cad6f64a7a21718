/*
 * Holds a shared map of devices keyed by MAC address, rebuilt from a JSON response by
 * updateFromJSONObject, plus checks of a device's reported Wi-Fi SSID against NetUtils.ssid.
 * Parsing keeps Preferences in step: each returned device's name is saved under its MAC, names of
 * saved MACs missing from the response are cleared, and the saved MAC list is replaced.
 */
package com.pelvaro.main.pixer;

import android.graphics.Bitmap;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Devices {
    public static class Device {

        public Bitmap icon;
        public JSONObject dev = null;
        public String name = null;
        public String mac = null;
        public String iconUrl = null;
        public NsdServiceInfo mNsdServiceInfo = null;

        public boolean isFavorite = false;
        public boolean isOwner = false;
        public boolean isOnline = false;
        public boolean isCharging = false;
        public boolean isEnableOTA = false;
        public boolean isEnableResume = false;

        /**
         * Keeps the raw JSON; the SSID and local IP are read from it on each call.
         */
        public Device(JSONObject obj, String name) {
            this.dev = obj;
            this.name = name;
        }

        /**
         * False when WifiSSID is missing or NetUtils.ssid is null.
         */
        public boolean isInSameSsid() {
            String ssid;
            try {
                ssid = dev.getString("WifiSSID");
            } catch (JSONException e) {
                return false;
            }
            boolean same = false;
            if (NetUtils.ssid!=null && NetUtils.ssid.equals(ssid)) same = true;
            return same;
        }

        public String getLocalIp() {
            // Null when LocalIP is missing or equals the literal "Test-LocalIP".
            String ip = null;
            try {
                ip = dev.getString("LocalIP");
                if (ip.equals("Test-LocalIP")) {
                    ip = null;
                }
            } catch (JSONException e) {
            }

            return ip;
        }
    }

    public static HashMap<String, Device> mDevices = new HashMap<String, Device>();
    /**
     * Set to true only after a parse has run to the end.
     */
    public static boolean mEverUpdated = false;

    public static void updateFromJSONObject(JSONObject jobject) throws JSONException {
        // getJSONArray throws if "Data" is missing, before anything is cleared.
        JSONArray jarray = jobject.getJSONArray("Data");

        Preferences pref = Preferences.getInstance();
        //用户全局变量存储相框的mac地址或者名字
        ArrayList<String> mac_list = pref.getMacAddressList();
        ArrayList<String> new_mac_list = new ArrayList<String>();

        if (mac_list==null) mac_list = new ArrayList<String>();

        // A JSONException later in the loop leaves the map holding only earlier devices, with the
        // stored name cleanup and MAC list unchanged.
        mDevices.clear();
        if (jarray!=null && jarray.length()>0) {
            //遍历数据库中或云中的保存的相框列表
            for (int i = 0; i<jarray.length(); i++) {
                JSONObject obj = jarray.optJSONObject(i);
                String mac = obj.getString("MacAddress"); //获取相框的Mac值
                String name = obj.getString("Name");

                // MACs left in mac_list after the loop are the ones the response no longer
                // returned.
                if (mac_list.contains(mac)) mac_list.remove(mac);

                pref.setDeviceName(mac, name);
                Device d = new Device(obj,name);
                try {
                    // An int counts as true only when 1; a non-int is read as a boolean, and a
                    // missing IsFavorite, IsOwner or IsOnline aborts the parse.
                    d.isFavorite = obj.getInt("IsFavorite") ==1;
                } catch (JSONException e) {
                    d.isFavorite = obj.getBoolean("IsFavorite");
                }
                try {
                    d.isOwner = obj.getInt("IsOwner") ==1;
                } catch (JSONException e) {
                    d.isOwner = obj.getBoolean("IsOwner");
                }
                try {
                    d.isOnline = obj.getInt("IsOnline") ==1;
                } catch (JSONException e) {
                    d.isOnline = obj.getBoolean("IsOnline");
                }
                try {
                    d.isCharging = obj.getInt("IsCharging") ==1;
                } catch (JSONException e) {
                    try {
                        d.isCharging = obj.getBoolean("IsCharging");
                    } catch (JSONException e2) {
                        // IsCharging defaults to false, while EnableOTA and EnableResume default
                        // to true when missing.
                        d.isCharging = false;
                    }
                }

                try {
                    d.isEnableOTA = obj.getBoolean("EnableOTA");
                } catch (JSONException e) {
                    d.isEnableOTA = true;
                }
                try {
                    d.isEnableResume = obj.getBoolean("EnableResume");
                } catch (JSONException e) {
                    d.isEnableResume = true;
                }
                try {
                    d.iconUrl = obj.getString("PFHeadImageUrl");
                } catch (JSONException e) {
                    d.iconUrl = null;
                }
                d.mac = mac;
                mDevices.put(mac, d);
                new_mac_list.add(obj.getString("MacAddress"));//将相框的Mac保存到列表中
            }
        }
        //删除云端列表中已不存在的相框名称
        for (String mac : mac_list) {
            pref.setDeviceName(mac, null);
        }

        pref.setMacAddressList(new_mac_list);//从云中更新mac列表
        mEverUpdated = true;
    }

    public static boolean isInSameSsid() {
        // True if any device reports the current SSID; devices without WifiSSID are logged and
        // skipped, and an empty map gives false.
        for (Device dev : mDevices.values()) {
            try {
                String ssid = dev.dev.getString("WifiSSID");
                if (ssid.equals(NetUtils.ssid)) return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
