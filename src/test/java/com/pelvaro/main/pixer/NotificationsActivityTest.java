/*
 * Checks how NotificationsActivity handles notices caused by a second account, whose requests go
 * through the app's own PixerApi client to the in-process PixerServer. setUp signs in the main
 * account and puts an activated second account with a fixed token straight into the server's maps,
 * so its requests pass the token check. Each test makes the second account call an endpoint, opens
 * notifications from home, and checks that only the expected category dot is lit and how many
 * groups the list has. It then presses a row button or Clear and waits for the list and the server
 * state to change.
 */
package com.pelvaro.main.pixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.server.PixerServer;
import stubs.start.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private PixerServer server;
    private Account amy, bob;
    private NotificationsActivity notes;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AccountSupport.signIn(server, "amy@example.com", "password1", "Amy");
        amy = server.findAccount("amy@example.com");
        bob = new Account("bob@example.com", "password1", "Bob");
        bob.activated = true;
        bob.token = "bob-token";
        // The second account goes into both the accounts and the tokens maps, since its requests
        // carry both its token and its UserId.
        server.accounts.put(bob.userId, bob);
        server.tokens.put(bob.token, bob);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Bob does something on his phone. */
    private void bob(String path, Object... kv) throws Exception {
        // kv is read as name and value pairs. An odd length fails at kv[i + 1], and every call
        // must answer Code 200.
        JSONObject req = new JSONObject().put("AccessToken", bob.token).put("UserId", bob.userId);
        for (int i = 0; i < kv.length; i += 2) {
            req.put((String) kv[i], kv[i + 1]);
        }
        assertEquals(200, PixerApi.callApi(path, req.toString()).getInt("Code"));
    }

    private void befriend() {
        // Sets the friendship directly on both server accounts, in both directions, without the
        // invite flow.
        amy.friends.put(bob.userId, true);
        bob.friends.put(amy.userId, true);
    }

    /** Opens the notifications from home: only the dot of that category is lit, and it holds expected. */
    private void openCategory(int category, int categoryDot, int expected) throws Exception {
        MainActivity home = AccountSupport.startAtHome().get();
        FramesWorld.click(home, home.getString(R.string.frames_notifications));
        notes = (NotificationsActivity) AppDriver.launch(shadowOf(home).getNextStartedActivity());
        list = notes.findViewById(R.id.notification_list);
        View dot = notes.findViewById(categoryDot);
        // The dot depends on data that arrives later, so this waits up to 10 s. The loop then
        // requires each of the three dots to be visible only if it is the expected one.
        assertTrue(AppDriver.waitUntil(() -> dot.getVisibility() == View.VISIBLE, 10000));
        for (int other : new int[] {R.id.notify_cat_self_dot, R.id.notify_cat_friend_dot, R.id.notify_cat_favorite_dot}) {
            assertEquals(other == categoryDot ? View.VISIBLE : View.INVISIBLE, notes.findViewById(other).getVisibility());
        }
        notes.findViewById(category).performClick();
        assertEquals(expected, list.getExpandableListAdapter().getGroupCount());
    }

    private void openFriendCategory(int expected) throws Exception {
        openCategory(R.id.notify_cat_friend, R.id.notify_cat_friend_dot, expected);
    }

    /** Expands the first notification and clicks its button with that text. */
    private void act(String button) throws Exception {
        list.expandGroup(0);
        // Child 0 is the group header, so this waits until child 1, the expanded row, exists and
        // has an action1 view.
        assertTrue(AppDriver.waitUntil(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.action1) != null, 5000));
        View row = list.getChildAt(1);
        for (int id : new int[] {R.id.action1, R.id.action2}) {
            Button b = row.findViewById(id);
            // Chooses between action1 and action2 by their shown text and skips hidden buttons. If
            // neither matches, it throws an AssertionError.
            if (b.isShown() && b.getText().toString().equals(button)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no " + button + " button");
    }

    @Test
    public void agreeingToAnInviteRepliesAndRefreshes() throws Exception {
        bob("/Friend/Invite", "FriendId", amy.userId);
        openFriendCategory(1);
        list.expandGroup(0);
        // The result is not asserted here, because act() below waits for the same row itself.
        AppDriver.waitUntil(() -> list.getChildCount() > 1, 5000);
        assertEquals("Friend invitation", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        act(notes.getString(R.string.agree));
        assertTrue(AppDriver.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0, 10000));
        // Agreeing must empty the list, record the friendship on the server and turn the friend
        // dot off.
        assertEquals(Boolean.TRUE, amy.friends.get(bob.userId));
        assertEquals(View.INVISIBLE, notes.findViewById(R.id.notify_cat_friend_dot).getVisibility());
    }

    @Test
    public void rejectingAnInviteRepliesNo() throws Exception {
        bob("/Friend/Invite", "FriendId", amy.userId);
        openFriendCategory(1);
        act(notes.getString(R.string.reject));
        assertTrue(AppDriver.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0, 10000));
        // Rejecting must leave the second account without the main account among its friends.
        assertFalse(bob.friends.containsKey(amy.userId));
    }

    @Test
    public void agreeingToAShareRefreshesTheFrames() throws Exception {
        befriend();
        Frame f = new Frame("AA:BB:CC:DD:EE:01");
        f.ownerId = bob.userId;
        server.frames.put(f.mac, f);
        bob("/Device/ShareFriend", "MacAddress", f.mac, "FriendId", amy.userId, "IsShare", true);
        openFriendCategory(1);
        act(notes.getString(R.string.agree));
        // After agreeing, the shared frame must show up in Devices.mDevices once the frames are
        // refreshed.
        assertTrue(AppDriver.waitUntil(() -> Devices.mDevices.containsKey(f.mac), 10000));
    }

    @Test
    public void deleteThenClearTheCategory() throws Exception {
        befriend();
        // asking to join Amy's frame is about her own frame: "My frames"
        bob("/Friend/AskJoin", "FriendId", amy.userId);
        // Three AskJoin calls must give three groups in the self category.
        bob("/Friend/AskJoin", "FriendId", amy.userId);
        bob("/Friend/AskJoin", "FriendId", amy.userId);
        openCategory(R.id.notify_cat_self, R.id.notify_cat_self_dot, 3);
        act(notes.getString(R.string.delete));
        assertTrue(AppDriver.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2, 10000));

        notes.findViewById(R.id.clear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0, 10000));
        // Clear must remove the notices on the server as well, not only the rows in the list.
        assertTrue(server.notices.isEmpty());
    }
}
