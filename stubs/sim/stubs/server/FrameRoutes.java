/* Stand-in routes (see PixerServer for how to add one): the frame area of the Pixer server stand-in. */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import static stubs.server.PixerServer.ok;
import static stubs.server.PixerServer.reply;

/**
 * Frames, sharing and friends. A frame joins the cloud through /Device/Join (the frame stand-in
 * calls it after pairing with the MAC, owner and connection token it was given); the app then
 * finds the token in /Device/Status. Invites and shares wait for the other user's Agree on the
 * notification they create; removals and permission changes leave an information notice.
 */
public class FrameRoutes {
    static final int CAT_OWNER = 100, CAT_FRIEND = 101;
    static final int TYPE_INVITE = 1, TYPE_SHARE = 2, TYPE_INFO = 3;

    static void register(final PixerServer s) {
        // ---- frame side
        s.route("/Device/Join", c -> {
            String mac = need(c, "MacAddress");
            Account owner = s.findAccount(c.field("UserId"));
            if (owner == null) {
                throw new PixerServer.ApiError(400, "Unknown owner");
            }
            Frame f = s.frames.get(mac);
            if (f == null) {
                f = new Frame(mac);
                s.frames.put(mac, f);
            }
            if (!owner.userId.equalsIgnoreCase(String.valueOf(f.ownerId))) {
                f.shares.clear();
                f.favoriteOf.clear();
            }
            f.ownerId = owner.userId;
            f.connectionToken = c.field("ConnectionToken");
            f.wifiSsid = c.field("WifiSSID") == null ? "" : c.field("WifiSSID");
            if (c.field("LocalIP") != null) {
                f.localIp = c.field("LocalIP");
            }
            f.online = true;
            s.log("frame " + mac + " joined for " + owner.userId + " token " + f.connectionToken);
            return ok();
        });

        // ---- devices
        s.route("/Device/Status", c -> {
            Account a = c.account();
            Frame f = s.frames.get(need(c, "MacAddress"));
            if (f == null || !a.userId.equalsIgnoreCase(String.valueOf(f.ownerId))) {
                return reply(400, "Device not connected yet");
            }
            return ok(f.toJson(a.userId));
        });
        s.route("/Device/UpdateName", c -> {
            Account a = c.account();
            Frame f = visible(s, c, a);
            f.name = need(c, "Name");
            return ok();
        });
        s.route("/Device/UpdateFavorite", c -> {
            Account a = c.account();
            Frame f = visible(s, c, a);
            if (c.req.optBoolean("IsFavorite")) {
                f.favoriteOf.add(a.userId);
            } else {
                f.favoriteOf.remove(a.userId);
            }
            return ok();
        });
        s.route("/Device/UpdateResumeLock", c -> {
            Account a = c.account();
            a.resumeLock = c.req.optBoolean("EnableResumeLock");
            return ok();
        });
        s.route("/Device/UpdateResume", c -> {
            Account a = c.account();
            owned(s, c, a).enableResume = c.req.optBoolean("EnableResume");
            return ok();
        });
        s.route("/Device/Reset", c -> {
            Account a = c.account();
            Frame f = owned(s, c, a);
            for (String friend : f.shares.keySet()) {
                s.notify(friend, CAT_FRIEND, TYPE_INFO, "Frame removed",
                        name(s, a.userId) + " no longer shares " + f.name, null);
            }
            s.frames.remove(f.mac);
            return ok();
        });
        s.route("/Device/ShareList", c -> {
            Account a = c.account();
            Frame f = owned(s, c, a);
            if (f.shares.isEmpty()) {
                return reply(400, "Not shared");
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Boolean> e : f.shares.entrySet()) {
                list.put(new JSONObject().put("UserId", e.getKey()).put("UserName", name(s, e.getKey()))
                        .put("IsPaid", 0).put("Permission", e.getValue() ? 1 : 0));
            }
            return ok(list);
        });
        s.route("/Device/SharePermission", c -> {
            Account a = c.account();
            Frame f = owned(s, c, a);
            String friend = need(c, "FriendId");
            if (!f.shares.containsKey(friend)) {
                throw new PixerServer.ApiError(400, "Not shared with " + friend);
            }
            boolean post = c.req.optBoolean("Permission");
            f.shares.put(friend, post);
            s.notify(friend, CAT_FRIEND, TYPE_INFO, "Frame permission",
                    name(s, a.userId) + (post ? " lets you post to " : " made view-only: ") + f.name, null);
            return ok();
        });
        s.route("/Device/ShareFriend", c -> {
            final Account a = c.account();
            final Frame f = owned(s, c, a);
            final String friend = need(c, "FriendId");
            if (!c.req.optBoolean("IsShare")) {
                if (f.shares.remove(friend) == null) {
                    throw new PixerServer.ApiError(400, "Not shared with " + friend);
                }
                s.notify(friend, CAT_FRIEND, TYPE_INFO, "Frame removed",
                        name(s, a.userId) + " no longer shares " + f.name, null);
                return ok();
            }
            if (!Boolean.TRUE.equals(a.friends.get(friend))) {
                throw new PixerServer.ApiError(401, "Not a friend: " + friend);
            }
            if (f.shares.containsKey(friend)) {
                return reply(400, "Already shared");
            }
            s.notify(friend, CAT_FRIEND, TYPE_SHARE, "Frame shared",
                    name(s, a.userId) + " shares " + f.name + " with you", agree -> {
                        if (agree && s.frames.get(f.mac) == f) {
                            f.shares.put(friend, true);
                        }
                    });
            return ok();
        });

        // ---- friends
        s.route("/Member/Search", c -> {
            c.account();
            Account m = s.findAccount(need(c, "Email"));
            if (m == null || !m.activated) {
                return reply(400, "No such member");
            }
            return ok().put("UserName", m.name);
        });
        s.route("/Friend/List", c -> {
            Account a = c.account();
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Boolean> e : a.friends.entrySet()) {
                list.put(new JSONObject().put("UserId", e.getKey()).put("UserName", name(s, e.getKey()))
                        .put("Status", e.getValue()));
            }
            return ok(list);
        });
        s.route("/Friend/Invite", c -> {
            final Account a = c.account();
            final Account f = s.findAccount(need(c, "FriendId"));
            if (f == null) {
                throw new PixerServer.ApiError(400, "No such member");
            }
            if (f == a) {
                throw new PixerServer.ApiError(400, "Cannot invite yourself");
            }
            if (Boolean.TRUE.equals(a.friends.get(f.userId))) {
                return reply(400, "Already friends");
            }
            a.friends.put(f.userId, false);
            s.notify(f.userId, CAT_FRIEND, TYPE_INVITE, "Friend invitation",
                    a.name + " (" + a.userId + ") wants to be your friend", agree -> {
                        if (agree) {
                            a.friends.put(f.userId, true);
                            f.friends.put(a.userId, true);
                        } else {
                            a.friends.remove(f.userId);
                        }
                    });
            return ok();
        });
        s.route("/Friend/Delete", c -> {
            Account a = c.account();
            String id = need(c, "FriendId");
            Account f = s.findAccount(id);
            if (a.friends.remove(id) == null) {
                throw new PixerServer.ApiError(400, "Not a friend: " + id);
            }
            if (f != null) {
                f.friends.remove(a.userId);
                // Frames shared between the two stop being shared.
                for (Frame fr : new ArrayList<Frame>(s.frames.values())) {
                    if (a.userId.equalsIgnoreCase(String.valueOf(fr.ownerId))) {
                        fr.shares.remove(f.userId);
                    } else if (f.userId.equalsIgnoreCase(String.valueOf(fr.ownerId))) {
                        fr.shares.remove(a.userId);
                    }
                }
                s.notify(f.userId, CAT_FRIEND, TYPE_INFO, "Friend removed",
                        a.name + " removed you as a friend", null);
            }
            return ok();
        });
        s.route("/Friend/AskJoin", c -> {
            Account a = c.account();
            String id = need(c, "FriendId");
            if (!a.friends.containsKey(id)) {
                throw new PixerServer.ApiError(400, "Not a friend: " + id);
            }
            s.notify(id, CAT_OWNER, TYPE_INFO, "Join request",
                    a.name + " (" + a.userId + ") asks to join your frame", null);
            return ok();
        });
    }

    private static String need(PixerServer.Call c, String name) throws PixerServer.ApiError {
        String v = c.field(name);
        if (v == null || v.isEmpty()) {
            throw new PixerServer.ApiError(400, name + " missing");
        }
        return v;
    }

    private static String name(PixerServer s, String userId) {
        Account a = s.findAccount(userId);
        return a == null || a.name == null ? userId : a.name;
    }

    private static Frame visible(PixerServer s, PixerServer.Call c, Account a) throws PixerServer.ApiError {
        Frame f = s.frames.get(need(c, "MacAddress"));
        if (f == null || !f.visibleTo(a.userId)) {
            throw new PixerServer.ApiError(400, "Unknown device");
        }
        return f;
    }

    private static Frame owned(PixerServer s, PixerServer.Call c, Account a) throws PixerServer.ApiError {
        Frame f = visible(s, c, a);
        if (!a.userId.equalsIgnoreCase(String.valueOf(f.ownerId))) {
            throw new PixerServer.ApiError(401, "Not the owner");
        }
        return f;
    }
}
