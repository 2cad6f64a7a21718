/* Stand-in state (see PixerServer): one member account of the Pixer server stand-in. */
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class Account {
    /** The email; the app's UserId. */
    public final String userId;
    public String password;
    public String name;
    public boolean activated;
    /** 1 = formal member; the app treats anything else as a guest. */
    public int formal = 1;
    public String activationCode;
    public String resetCode;
    public String token;
    public boolean backupStatus;
    public boolean subscription;
    public boolean resumeLock;
    public String language = "";
    public String headImageUrl = "";
    /** The GCM push token of the user's phone (RegistrationIntentService), or null. */
    public String gcmRegisterId;
    /** LoginType (Login_Facebook/Login_Wechat/Login_Weibo) -> that service's user id. */
    public final Map<String, String> thirdParty = new LinkedHashMap<String, String>();
    /** Friend userId -> accepted (false = invited, not yet accepted). */
    public final Map<String, Boolean> friends = new LinkedHashMap<String, Boolean>();

    public Account(String userId, String password, String name) {
        this.userId = userId;
        this.password = password;
        this.name = name;
    }
}
