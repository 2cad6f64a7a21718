/*
 * Tests the friend and sharing screens, each on a fresh FramesWorld with Ann signed in. They cover
 * where the invite menu leads, sharing an own frame with a friend, and finding, inviting,
 * accepting and deleting a friend. They also cover the refusal when Ann owns no frame, search edge
 * cases and the chat-app invite buttons. The other user's answer is given by calling the reply
 * hook on the notice the server recorded for that user, after which the server records are
 * checked.
 */
package com.pelvaro.main.pixer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.Account;
import stubs.server.Frame;
import stubs.server.Notice;
import stubs.start.AppDriver;

import static com.pelvaro.main.pixer.FramesWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsAndSharingTest {
    private FramesWorld w;

    @Before
    public void setUp() throws Exception {
        w = new FramesWorld();
    }

    @After
    public void tearDown() {
        w.stop();
    }

    /**
     * Returns the first notice for that user with that type, or null; type 2 is used after a frame
     * share and type 1 after a friend invite.
     */
    private Notice noticeFor(Account a, int type) {
        for (Notice n : w.server.notices) {
            if (n.userId.equals(a.userId) && n.type == type) return n;
        }
        return null;
    }

    @Test
    public void inviteMenuOpensItsThreeScreens() {
        // Needs no server data; the test only checks which activity each menu entry starts.
        InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        FramesWorld.click(a, a.getString(R.string.frames_share_to_friend));
        assertEquals(ShareFrameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        FramesWorld.click(a, a.getString(R.string.frames_invite_to_group));
        assertEquals(InviteFriendGroupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        FramesWorld.click(a, a.getString(R.string.frames_introduce_app));
        assertEquals(IntroduceAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOwnFrameWithChosenFriend() throws Exception {
        Account bob = w.account("bob@example.com", "Bob");
        w.befriend(w.me, bob);
        final Frame f = w.frame("Pixer_00:11:22:33:44:55_01", "Kitchen", w.me);
        w.syncFrames();
        ShareFrameActivity a = Robolectric.buildActivity(ShareFrameActivity.class).setup().get();
        final ListView list = a.findViewById(R.id.list_view);
        // The friend list loads in the background, so the test waits for Bob's single row.
        waitFor("friends", () -> list.getAdapter().getCount() == 1, 10000);
        // Each row view is itself the CheckBox, labelled with the friend's name.
        CheckBox bobBox = (CheckBox) list.getAdapter().getView(0, null, list);
        assertEquals("Bob", bobBox.getText().toString());
        bobBox.performClick();                       // the only own frame is already chosen
        // Done becomes enabled once a friend is picked.
        assertTrue(a.findViewById(R.id.done).isEnabled());
        a.findViewById(R.id.done).performClick();
        // The success toast confirms the share request went out.
        waitFor("sent", () -> a.getString(R.string.successfully_sent).equals(FramesWorld.lastToast()), 10000);

        // Bob agrees on the notification the share created; the frame is then shared
        Notice n = noticeFor(bob, 2);
        // Agreeing on the notice is what adds Bob to the frame's shares on the server.
        n.onReply.reply(true);
        assertTrue(f.shares.containsKey(bob.userId));
    }

    @Test
    public void findInviteAcceptAndDeleteFriend() throws Exception {
        Account carol = w.account("carol@example.com", "Carol");
        ActivityController<InviteFriendGroupActivity> c = Robolectric.buildActivity(InviteFriendGroupActivity.class).setup();
        final InviteFriendGroupActivity a = c.get();
        ((EditText) a.findViewById(R.id.friend_id)).setText("carol@example.com");
        // The find button searches the server for the entered email.
        FramesWorld.click(a, a.getString(R.string.frames_find));
        final ListView found = a.findViewById(R.id.list_view);
        waitFor("search result", () -> found.getAdapter().getCount() == 1, 10000);
        assertEquals("Carol", ((android.widget.TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.friend_name)).getText().toString());
        // The action button on a found row sends a friend invite.
        found.getAdapter().getView(0, null, found).findViewById(R.id.action).performClick();
        // The invite adds Carol to the screen's friend list and shows the success toast.
        waitFor("invited", () -> a.mFriendList.size() == 1 && a.getString(R.string.successfully_sent).equals(FramesWorld.lastToast()), 10000);
        // Until Carol answers, Ann's map holds her as FALSE, which marks a pending invite.
        assertEquals(Boolean.FALSE, w.me.friends.get(carol.userId));

        // Carol agrees; back on the screen the friend is listed as added
        noticeFor(carol, 1).onReply.reply(true);
        // Pausing and resuming re-runs the screen's resume, after which the friend list is
        // expected to show the acceptance.
        c.pause().resume();
        FragmentTabHost tabs = a.findViewById(android.R.id.tabhost);
        // Tab 1 holds the manage_friends fragment; idling attaches it before the lookup by tag.
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView friends = a.getSupportFragmentManager().findFragmentByTag("manage_friends").getView().findViewById(R.id.list_view);
        // Waits until the single friend row's button reads the "added" text.
        waitFor("accepted", () -> friends.getAdapter().getCount() == 1
                && a.getString(R.string.added).contentEquals(((android.widget.Button) friends.getAdapter().getView(0, null, friends).findViewById(R.id.action)).getText()), 10000);

        // For an added friend the same action button asks to delete, and the dialog's positive
        // button confirms.
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> a.getString(R.string.deleted).equals(FramesWorld.lastToast()), 10000);
        // Deleting removes the friendship on both accounts.
        assertTrue(w.me.friends.isEmpty());
        assertTrue(carol.friends.isEmpty());
    }

    @Test
    public void noOwnFrameMeansNothingToShare() throws Exception {
        // Bob is a friend, but Ann owns no frame, so there is nothing to share.
        w.befriend(w.me, w.account("bob@example.com", "Bob"));
        w.syncFrames();
        ShareFrameActivity a = Robolectric.buildActivity(ShareFrameActivity.class).setup().get();
        // The refusal dialog appears only after the frame check, so the test waits for it.
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_unable_to_share_frame), shadowOf(d).getMessage().toString());
        // Confirming the refusal closes the screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchRefusesOwnEmailAndFindsNoStranger() throws Exception {
        final InviteFriendGroupActivity a = Robolectric.buildActivity(InviteFriendGroupActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.friend_id)).setText(w.me.userId);
        // Searching for one's own id is refused at once with a toast, without waiting for the
        // server.
        FramesWorld.click(a, a.getString(R.string.frames_find));
        assertEquals(a.getString(R.string.invitation_self), FramesWorld.lastToast());

        ((EditText) a.findViewById(R.id.friend_id)).setText("nobody@example.com");
        // An unknown email gets a 400 answer from the server's search.
        FramesWorld.click(a, a.getString(R.string.frames_find));
        waitFor("search answered", () -> w.server.log.stream().anyMatch(l -> l.startsWith("/Member/Search -> 400")), 10000);
        // Always false, so this just waits 300 ms for the app to handle the 400 answer.
        AppDriver.waitUntil(() -> false, 300);
        ListView found = a.findViewById(R.id.list_view);
        // A failed search leaves the result list empty.
        assertEquals(0, found.getAdapter().getCount());
    }

    @Test
    public void chatAppButtonsSendTheInviteLinkAndDoneGoesHome() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Registering LINE's package with the shadow package manager makes the app treat LINE as
        // installed.
        shadowOf(FramesWorld.app().getPackageManager()).installPackage(line);
        ShareFriendByCommunityActivity a = Robolectric.buildActivity(ShareFriendByCommunityActivity.class).setup().get();

        FramesWorld.click(a, a.getString(R.string.frames_line));
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("jp.naver.line.android", send.getComponent().getPackageName());
        // The shared text ends with the app link carrying Ann's user id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("applink/?Id=" + w.me.userId));

        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(FramesWorld.app().getPackageManager()).installPackage(weibo);
        FramesWorld.click(a, a.getString(R.string.frames_weibo));
        // For Weibo the intent goes to that app's EditActivity class.
        assertEquals("com.sina.weibo.EditActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Messenger is not installed, so the button only shows a toast.
        FramesWorld.click(a, a.getString(R.string.frames_messenger));
        assertEquals(a.getString(R.string.no_Messenger), FramesWorld.lastToast());

        // Done returns to MainActivity and closes this screen.
        FramesWorld.click(a, a.getString(R.string.done));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
