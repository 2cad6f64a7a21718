/*
 * Stand-in routes (see PixerServer for how to add one): the member area of the Pixer server
 * stand-in: check-zone, register/verify/resend, login (email and third-party), forgot/reset and
 * change password, member info and head image, subscription, invitation, logout, notifications,
 * write-log, the China push poll and the device list.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static stubs.server.PixerServer.ApiError;
import static stubs.server.PixerServer.ok;
import static stubs.server.PixerServer.reply;

public class AccountRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** What check-zone answers for Country and City. */
    public static String zoneCountry = "TW";
    public static String zoneCity = "Taipei";

    static void register(final PixerServer s) {
        s.route("/Member/CheckZone", c -> {
            // RegistrationIntentService sends the GCM push token along with check-zone.
            Account a = s.findAccount(c.field("UserId"));
            if (a != null && c.field("RegisterId") != null) {
                a.gcmRegisterId = c.field("RegisterId");
            }
            return ok().put("Country", zoneCountry).put("City", zoneCity).put("ServerUrl", s.url());
        });

        s.route("/Member/Register", c -> register(s, c, null));
        s.route("/Member/RegisterFacebook", c -> register(s, c, "Login_Facebook"));
        s.route("/Member/RegisterWechat", c -> register(s, c, "Login_Wechat"));
        s.route("/Member/RegisterWeibo", c -> register(s, c, "Login_Weibo"));

        s.route("/Verify/Email", c -> {
            Account a = existing(s, c.field("UserId"));
            if (a.activated) {
                return ok().put("Success", true);
            }
            if (a.activationCode == null || !a.activationCode.equals(trim(c.field("VerifyCode")))) {
                throw new ApiError(107, "Invalid verification code");
            }
            a.activated = true;
            a.activationCode = null;
            s.log("account " + a.userId + " activated");
            return ok().put("Success", true);
        });

        s.route("/Member/RegisterResend", c -> {
            Account a = existing(s, c.field("UserId"));
            if (!a.password.equals(c.field("Password"))) {
                throw new ApiError(101, "Incorrect email or password");
            }
            if (a.activated) {
                throw new ApiError(104, "Account already activated");
            }
            a.activationCode = s.code();
            mail(s, a.userId, "Pixer activation code", a.activationCode);
            return ok().put("Success", true);
        });

        s.route("/Member/Login", c -> {
            Account a = s.findAccount(c.field("UserId"));
            if (a == null || !a.password.equals(c.field("Password"))) {
                throw new ApiError(101, "Incorrect email or password");
            }
            if (!a.activated) {
                throw new ApiError(105, "Account not activated");
            }
            return login(s, a);
        });
        s.route("/Member/LoginFacebook", c -> login3rd(s, c, "Login_Facebook"));
        s.route("/Member/LoginWechat", c -> login3rd(s, c, "Login_Wechat"));
        s.route("/Member/LoginWeibo", c -> login3rd(s, c, "Login_Weibo"));

        s.route("/Member/Logout", c -> {
            Account a = c.account();
            s.tokens.remove(a.token);
            a.token = null;
            return ok();
        });

        s.route("/Member/ForgotPassword", c -> {
            Account a = existing(s, c.field("UserId"));
            a.resetCode = s.code();
            mail(s, a.userId, "Pixer password reset code", a.resetCode);
            return ok(new JSONObject().put("AccessToken", "")).put("Success", true);
        });

        s.route("/Member/VerifyChangePassword", c -> {
            Account a = existing(s, c.field("UserId"));
            String pwd = c.field("NewPassword");
            if (a.resetCode == null || !a.resetCode.equals(trim(c.field("VerifyCode")))) {
                throw new ApiError(107, "Invalid verification code");
            }
            if (pwd == null || pwd.isEmpty()) {
                throw new ApiError(101, "Invalid password");
            }
            a.password = pwd;
            a.resetCode = null;
            // The code came by email, which proves the address.
            a.activated = true;
            s.log("password of " + a.userId + " reset");
            return ok().put("Success", true);
        });

        s.route("/Member/ChangePassword", c -> {
            Account a = c.account();
            String pwd = c.field("NewPassword");
            if (!a.password.equals(c.field("OldPassword"))) {
                throw new ApiError(101, "Incorrect password");
            }
            if (pwd == null || pwd.isEmpty()) {
                throw new ApiError(101, "Invalid password");
            }
            a.password = pwd;
            return ok();
        });

        s.route("/Member/SelectInfo", c -> {
            Account a = c.account();
            return ok(new JSONObject()
                    .put("UserId", a.userId)
                    .put("UserName", a.name)
                    .put("BackupStatus", a.backupStatus)
                    .put("EnableResumeLock", a.resumeLock)
                    .put("HeadImageUrl", a.headImageUrl)
                    .put("IsSubscription", a.subscription)
                    .put("Language", a.language)).put("Success", true);
        });

        s.route("/Member/UpdateInfo", c -> {
            Account a = c.account();
            String name = c.field("UserName");
            if (name != null && !name.isEmpty()) {
                a.name = name;
            }
            if (c.req.has("BackupStatus")) {
                a.backupStatus = c.req.optBoolean("BackupStatus");
            }
            if (c.field("Language") != null) {
                a.language = c.field("Language");
            }
            return ok();
        });

        s.route("/Member/UploadPersonHeadImage", c -> {
            Account a = c.account();
            byte[] icon = c.file("File");
            if (icon == null || icon.length == 0) {
                throw new ApiError(101, "No image");
            }
            a.headImageUrl = s.store("head_" + a.userId + ".png", icon);
            return ok();
        });

        s.route("/Member/Subscription", c -> {
            Account a = c.account();
            a.subscription = c.req.optBoolean("IsSubscription");
            return ok();
        });

        s.route("/Member/Invitation", c -> {
            Account a = c.account();
            String to = trim(c.field("Email"));
            if (to == null || !EMAIL.matcher(to).matches()) {
                throw new ApiError(102, "Invalid email");
            }
            mail(s, to, "Invitation to Pixer", a.name + " (" + a.userId + ") invites you to Pixer");
            return ok();
        });

        s.route("/Notification/SelectAll", c -> {
            Account a = c.account();
            JSONArray owner = new JSONArray(), friend = new JSONArray(), favorite = new JSONArray();
            for (Notice n : s.notices) {
                if (n.userId.equalsIgnoreCase(a.userId)) {
                    (n.category == 100 ? owner : n.category == 101 ? friend : favorite).put(n.toJson());
                }
            }
            return ok(new JSONObject().put("Owner", owner).put("Friend", friend).put("Favorite", favorite));
        });

        s.route("/Notification/Reply", c -> {
            Account a = c.account();
            String id = c.field("NotificationId");
            for (Iterator<Notice> it = s.notices.iterator(); it.hasNext(); ) {
                Notice n = it.next();
                if (n.id.equals(id) && n.userId.equalsIgnoreCase(a.userId)) {
                    it.remove();
                    if (n.type < 3 && n.onReply != null) {
                        n.onReply.reply(c.req.optBoolean("Reply"));
                    }
                    return ok();
                }
            }
            throw new ApiError(108, "No such notification");
        });

        s.route("/Notification/Clean", c -> {
            Account a = c.account();
            int cat = c.req.optInt("Category");
            s.notices.removeIf(n -> n.userId.equalsIgnoreCase(a.userId) && n.category == cat && n.type >= 3);
            return ok();
        });

        s.route("/Other/WriteLog", c -> {
            Account a = c.account();
            s.log("event " + c.field("EventType") + " " + c.field("Version") + " from " + a.userId + ": " + c.field("EventData"));
            return ok();
        });

        s.route("/Device/AllStatus", c -> {
            Account a = c.account();
            JSONArray list = new JSONArray();
            for (Frame f : s.frames.values()) {
                if (f.visibleTo(a.userId)) {
                    list.put(f.toJson(a.userId));
                }
            }
            return ok(list);
        });

        // China push poll (LocalPollingService): the user's notifications not yet pushed.
        s.route("/ChinaPush/Register", c -> {
            Account a = existing(s, c.field("SenderId"));
            return ok().put("RegisterId", "push-" + a.userId);
        });
        s.route("/ChinaPush/SelectPushMessages", c -> {
            Account a = existing(s, c.field("SenderId"));
            JSONArray msgs = new JSONArray();
            for (Notice n : s.notices) {
                if (n.userId.equalsIgnoreCase(a.userId) && !n.pushed) {
                    n.pushed = true;
                    msgs.put(new JSONObject().put("AlertTitle", n.title).put("MessageBody", n.message));
                }
            }
            return ok().put("Messages", msgs);
        });
    }

    private static String trim(String v) {
        return v == null ? null : v.trim();
    }

    private static Account existing(PixerServer s, String userId) throws ApiError {
        Account a = s.findAccount(userId);
        if (a == null) {
            throw new ApiError(102, "No such account");
        }
        return a;
    }

    /** Sends the "email": printed to the server's log. */
    static void mail(PixerServer s, String to, String subject, String body) {
        s.log("mail to " + to + ": " + subject + ": " + body);
    }

    private static JSONObject register(PixerServer s, PixerServer.Call c, String loginType) throws Exception {
        String email = trim(c.field("UserId"));
        String pwd = c.field("Password");
        String name = trim(c.field("UserName"));
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new ApiError(102, "Invalid email");
        }
        if (pwd == null || pwd.isEmpty()) {
            throw new ApiError(101, "Invalid password");
        }
        Account a = s.findAccount(email);
        if (a != null && a.activated) {
            throw new ApiError(104, "Account already exists");
        }
        if (a == null) {
            a = new Account(email, pwd, name == null || name.isEmpty() ? email : name);
            s.accounts.put(email.toLowerCase(Locale.US), a);
        } else {
            a.password = pwd;
            a.name = name == null || name.isEmpty() ? email : name;
        }
        if (c.field("Language") != null) {
            a.language = c.field("Language");
        }
        if (loginType != null) {
            String id = c.field("ThirdPartyId");
            if (id == null || id.isEmpty() || c.field("ThirdPartyToken") == null) {
                throw new ApiError(101, "Invalid sign-in");
            }
            a.thirdParty.put(loginType, id);
        }
        a.activationCode = s.code();
        mail(s, email, "Pixer activation code", a.activationCode);
        return ok().put("Success", true);
    }

    private static JSONObject login(PixerServer s, Account a) throws Exception {
        if (a.token != null) {
            s.tokens.remove(a.token);
        }
        a.token = s.token();
        s.tokens.put(a.token, a);
        return ok(new JSONObject()
                .put("Name", a.name)
                .put("AccessToken", a.token)
                .put("UserId", a.userId)
                .put("Formal", a.formal));
    }

    private static JSONObject login3rd(PixerServer s, PixerServer.Call c, String loginType) throws Exception {
        String id = c.field("ThirdPartyId");
        String token = c.field("ThirdPartyToken");
        if (id == null || id.isEmpty() || token == null || token.isEmpty()) {
            throw new ApiError(101, "Invalid sign-in");
        }
        for (Account a : s.accounts.values()) {
            if (id.equals(a.thirdParty.get(loginType))) {
                if (!a.activated) {
                    return reply(105, "Account not activated").put("Data", a.userId);
                }
                return login(s, a);
            }
        }
        return reply(106, "Please register");
    }
}
