/* Stand-in state (see PixerServer): one notification held by the Pixer server stand-in. */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
    /** What an Agree (true) or Reject (false) reply does; null = nothing beyond removal. */
    public interface Reply {
        void reply(boolean agree) throws Exception;
    }

    public final String id;
    public final String userId;
    /** 100 owner, 101 friend, 102 favorite. */
    public final int category;
    /** below 3: asks Agree/Reject (2 = changes the frames); 3 and up: information only. */
    public final int type;
    public final String title;
    public final String message;
    public final String createTime;
    public final Reply onReply;
    /** Already handed to the China push poll. */
    public boolean pushed;

    public Notice(String id, String userId, int category, int type, String title, String message,
                  String createTime, Reply onReply) {
        this.id = id;
        this.userId = userId;
        this.category = category;
        this.type = type;
        this.title = title;
        this.message = message;
        this.createTime = createTime;
        this.onReply = onReply;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("NotificationId", id)
                .put("Title", title)
                .put("Message", message)
                .put("CreateTime", createTime)
                .put("NotificationType", type);
    }
}
