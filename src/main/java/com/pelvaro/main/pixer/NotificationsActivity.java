/*
 * Shows the notifications of one of three categories (owner, friend, favorite) in an expandable
 * list, where each row expands into an action panel. mCurrentNotifications points at the list the
 * tracker returns for the current category. Tapping a category swaps that list, while data-change
 * callbacks and the first sync reload it before the adapter is refreshed. Each request to
 * PixerDataTracker carries a Message for mHandler, which dismisses the wait dialog, shows errors
 * or starts follow-up syncs when the message is delivered. Open rows are remembered by
 * notification id, so expansion follows the item and not its position when the list changes.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelvaro.main.pixer.PixerDataTracker.PixerNotification;

import java.util.ArrayList;

/**
 * Activity which displays a list of notifications for user.
 */
public class NotificationsActivity extends Activity {
    private static String TAG = NotificationsActivity.class.getSimpleName();

    private Preferences mPref;
    /**
     * Set when a type-2 notification is agreed to. The next reply result then resyncs frame info
     * once and clears the flag.
     */
    private boolean needToUpdateDevices = false;
    private String myAccessToken;
    private String myUserId;
    private Dialog mWaitCursor;

    private static final int EVENT_GET_NOTIFICATIONS = 20;
    private static final int EVENT_REPLY_NOTIFICATION = 21;
    private static final int EVENT_CLEAR_NOTIFICATION = 22;
    private static final int EVENT_CLEAN_NOTIFICATION = 23;

    private PixerDataTracker mPixer;
    private ArrayList<PixerNotification> mCurrentNotifications;
    /**
     * Ids of the notifications whose action panel is open. getGroupView expands or collapses rows
     * to match this set, because the list view itself tracks expansion by position.
     */
    private ArrayList<String> mExpandedNotificationIds;
    private int mCurrentCat;
    private View mLastCategory;
    SharedPreferences mNotes;
    private BaseExpandableListAdapter mBaseExpandableListAdapter;
    private ExpandableListView mExpandableListView;
    private View mSelfDot, mFriendDot, mFavoriteDot;

    /**
     * Registered in onCreate and unregistered in onDestroy. On any change it reloads the list for
     * the current category, refreshes the rows and updates all three dots; the cat argument is not
     * used.
     */
    private PixerDataTracker.OnDataChangeListener mPixerListener = new PixerDataTracker.OnDataChangeListener() {
        @Override
        public void onNotificationChanged(int cat) {
            updateCurrentNotifications();
            mBaseExpandableListAdapter.notifyDataSetChanged();
            updateDots();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_GET_NOTIFICATIONS:
                    updateCurrentNotifications();
                    mBaseExpandableListAdapter.notifyDataSetChanged();
                    break;
                case EVENT_REPLY_NOTIFICATION:
                    if (mWaitCursor != null) {
                        mWaitCursor.dismiss();
                        mWaitCursor = null;
                    }
                    // Only an agreed type-2 reply sets this flag. The stored token and user id are
                    // read again before the frame-info sync.
                    if (needToUpdateDevices) {
                        needToUpdateDevices = false;
                        myAccessToken = mPref.getAccessToken();
                        myUserId = mPref.getUserId();

                        mPixer.syncPFInfo(null);
                    }
                    break;
                // Clears one deletable notification per round trip. Items with type below 3 at the
                // front of the list are dropped, and the first item of type 3 or more is sent to
                // the tracker with this same event as its callback; an empty list triggers a fresh
                // sync instead. For example, with types [1, 3, 4], the 1 is dropped and the 3 is
                // cleared. The next delivery clears the 4, and the one after that finds the list
                // empty and syncs.
                case EVENT_CLEAR_NOTIFICATION:
                    if (mCurrentNotifications.isEmpty()) {
                        mPixer.syncNotifications(obtainMessage(EVENT_GET_NOTIFICATIONS));
                    } else {
                        PixerNotification notification;
                        while (true) {
                            if (mCurrentNotifications.isEmpty()) {
                                break;
                            }
                            notification = mCurrentNotifications.remove(0);
                            if (notification.type < 3) {
                                continue;
                        } else {
                                mPixer.clearNotification(obtainMessage(EVENT_CLEAR_NOTIFICATION), notification);
                                break;
                            }
                        }
                    }
                    break;
                case EVENT_CLEAN_NOTIFICATION:
                    if (mWaitCursor != null) {
                        mWaitCursor.dismiss();
                        mWaitCursor = null;
                    }
                    // Any status other than 200 is shown as a toast with the code and the message
                    // object.
                    if (msg.arg1 != 200) {
                        DialogUtil.showToast(NotificationsActivity.this, R.string.general_request_error, msg.arg1, msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        mPref = Preferences.getInstance();

        mPixer = PixerDataTracker.getInstance(this);
        // The screen starts on the owner category. This list is replaced on every category switch
        // or data change.
        mCurrentNotifications = mPixer.getOwnerNotifications();
        mExpandedNotificationIds = new ArrayList<String>();

        mNotes = getSharedPreferences("com.pelvaro.pixer.notifications", MODE_PRIVATE);
        mLastCategory = findViewById(R.id.notify_cat_self);
        mLastCategory.setSelected(true);
        // 100: owner, 101: friend, 102: favorite
        mCurrentCat = 100;
        mSelfDot = findViewById(R.id.notify_cat_self_dot);
        mFriendDot = findViewById(R.id.notify_cat_friend_dot);
        mFavoriteDot = findViewById(R.id.notify_cat_favorite_dot);
        mExpandableListView = (ExpandableListView) findViewById(R.id.notification_list);
        // Each notification is one group with exactly one child, its action panel. Ids are not
        // stable, so rows are matched by position, and expansion is restored from
        // mExpandedNotificationIds.
        mBaseExpandableListAdapter = new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return mCurrentNotifications.size();
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return 1;
            }

            @Override
            public Object getGroup(int i) {
                return null;
            }

            @Override
            public Object getChild(int i, int i1) {
                return null;
            }

            @Override
            public long getGroupId(int i) {
                return 0;
            }

            @Override
            public long getChildId(int i, int i1) {
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View itemView = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.notification_item, parent, false);
                TextView tv = (TextView) itemView.findViewById(android.R.id.text1);
                TextView time = (TextView) itemView.findViewById(android.R.id.text2);
                // Guards against a position past the end of the current list; such a row keeps
                // whatever text its recycled view already had.
                if (groupPosition < mCurrentNotifications.size()) {
                    PixerNotification n = mCurrentNotifications.get(groupPosition);
                    // With an empty title the message is shown in the row itself, and getChildView
                    // then hides its message line, so the text appears only once.
                    if (n.title.length() > 0) {
                        tv.setText(n.title);
                    } else {
                        tv.setText(n.message);
                    }
                    time.setText(n.time);
                    // Matches the list view's position-based expansion to the id set. After items
                    // shift, a row open for another notification is collapsed, and a row whose id
                    // is in the set is expanded.
                    if (isExpanded) {
                        if (!mExpandedNotificationIds.contains(n.id)) {
                            mExpandableListView.collapseGroup(groupPosition);
                        }
                    } else {
                        if (mExpandedNotificationIds.contains(n.id)) {
                            mExpandableListView.expandGroup(groupPosition);
                        }
                    }
                }
                return itemView;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View itemView = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.notification_actions, parent, false);
                Button action1 = (Button) itemView.findViewById(R.id.action1);
                Button action2 = (Button) itemView.findViewById(R.id.action2);
                TextView msg = (TextView) itemView.findViewById(R.id.message);
                PixerNotification n = mCurrentNotifications.get(groupPosition);

                // The group position is stored on both buttons so that onAction1Click and
                // onAction2Click know which notification to answer.
                action1.setTag(groupPosition);
                action2.setTag(groupPosition);
                // Types 3 and above show only action2, labelled delete, which still sends a reply
                // of true through sendReply. Lower types show reject (action1) and agree
                // (action2).
                if (n.type >= 3) {
                    ((View) action1.getParent()).setVisibility(View.GONE);
                    action2.setText(R.string.delete);
                } else {
                    ((View) action1.getParent()).setVisibility(View.VISIBLE);
                    action1.setText(R.string.reject);
                    action2.setText(R.string.agree);
                }
                if (n.title.length() > 0) {
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(n.message);
                } else {
                    msg.setVisibility(View.GONE);
                }
                return itemView;
            }

            @Override
            public boolean isChildSelectable(int i, int i1) {
                return false;
            }

            @Override
            public void onGroupCollapsed(int groupPosition) {
                super.onGroupCollapsed(groupPosition);
                // Keeps the id set in step with the user's toggles. onGroupExpanded skips
                // duplicates, so each id is stored once.
                mExpandedNotificationIds.remove(mCurrentNotifications.get(groupPosition).id);
            }

            @Override
            public void onGroupExpanded(int groupPosition) {
                super.onGroupExpanded(groupPosition);
                if (!mExpandedNotificationIds.contains(mCurrentNotifications.get(groupPosition).id)) {
                    mExpandedNotificationIds.add(mCurrentNotifications.get(groupPosition).id);
                }
            }
        };
        mExpandableListView.setAdapter(mBaseExpandableListAdapter);
        mExpandableListView.setEmptyView(findViewById(R.id.empty_text));

        mPixer.registerListener(mPixerListener);

        String lang = PixerApi.getLang();
        // When the API language differs from the stored one, the tracker is asked to update it,
        // with no callback.
        if (!lang.equals(mPref.getLanguage())) {
            mPixer.updateLanguage(null);
        }
        // The first sync reloads the current list and refreshes the rows once its message is
        // delivered.
        mPixer.syncNotifications(mHandler.obtainMessage(EVENT_GET_NOTIFICATIONS));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mPixer.unregisterListener(mPixerListener);
    }

    /**
     * Each dot is visible when its category has at least one notification. INVISIBLE keeps the
     * dot's space in the layout.
     */
    private void updateDots() {
        if (mPixer.getOwnerNotifications().size() > 0) {
            mSelfDot.setVisibility(View.VISIBLE);
        } else {
            mSelfDot.setVisibility(View.INVISIBLE);
        }
        if (mPixer.getFriendNotifications().size() > 0) {
            mFriendDot.setVisibility(View.VISIBLE);
        } else {
            mFriendDot.setVisibility(View.INVISIBLE);
        }
        if (mPixer.getFavoriteNotifications().size() > 0) {
            mFavoriteDot.setVisibility(View.VISIBLE);
        } else {
            mFavoriteDot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only types 3 and above count as clearable, and with none of them the tap does nothing.
     * Otherwise, after the user confirms, a wait dialog is shown and the tracker cleans the whole
     * current category; the result arrives as EVENT_CLEAN_NOTIFICATION.
     */
    public void onClearClick(View v) {
        int count = 0;

        // 計算目前有多少可以被刪除的對象
        for (PixerNotification n : mCurrentNotifications) {
            if (n.type >= 3) {
                count++;
            }
        }

        if (count == 0) {
            // 目前沒有可消除的對象
        } else {
            // 有對象可消除
            new AlertDialog.Builder(NotificationsActivity.this)
                    .setMessage(R.string.confirm_clear_messages)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mWaitCursor = DialogUtil.waitingDialog(NotificationsActivity.this, false);
                            mWaitCursor.show();
                            mPixer.cleanNotification(mHandler.obtainMessage(EVENT_CLEAN_NOTIFICATION), mCurrentCat);
                        }
                    })
                    .show();
        }
    }

    /**
     * Reloads the list for mCurrentCat. An unknown code keeps the previous list.
     */
    private void updateCurrentNotifications() {
        switch (mCurrentCat) {
            case 100:
                mCurrentNotifications = mPixer.getOwnerNotifications();
                break;
            case 101:
                mCurrentNotifications = mPixer.getFriendNotifications();
                break;
            case 102:
                mCurrentNotifications = mPixer.getFavoriteNotifications();
                break;
            default:
                break;
        }
    }

    public void onCategoryClick(View v) {
        if (v != mLastCategory) {
            // Collapses the open rows and clears the id set before switching, so rows at the same
            // positions in the new category don't open.
            for (int x = 0; x < mCurrentNotifications.size(); x++) {
                if (mExpandedNotificationIds.contains(mCurrentNotifications.get(x).id)) {
                    mExpandableListView.collapseGroup(x);
                }
            }
            mExpandedNotificationIds.clear();
            mLastCategory.setSelected(false);
            v.setSelected(true);
            mLastCategory = v;
            // An unknown view id moves the selection but keeps the current list and category code.
            switch (mLastCategory.getId()) {
                case R.id.notify_cat_self:
                    mCurrentNotifications = mPixer.getOwnerNotifications();
                    mCurrentCat = 100;
                    break;
                case R.id.notify_cat_friend:
                    mCurrentNotifications = mPixer.getFriendNotifications();
                    mCurrentCat = 101;
                    break;
                case R.id.notify_cat_favorite:
                    mCurrentNotifications = mPixer.getFavoriteNotifications();
                    mCurrentCat = 102;
                    break;
            }
            mBaseExpandableListAdapter.notifyDataSetChanged();
        }
    }

    public void onAction1Click(View v) {
        // The tag is the group position stored when getChildView last bound this panel.
        int position = (int) v.getTag();
        sendReply(position, false);
    }

    public void onAction2Click(View v) {
        int position = (int) v.getTag();
        sendReply(position, true);
    }

    /**
     * Collapses the row and forgets its id before replying. reply is true for agree or delete and
     * false for reject. Agreeing to a type-2 notification marks frame info for a resync when the
     * reply result arrives.
     */
    private void sendReply(int position, Boolean reply) {
        mExpandableListView.collapseGroup(position);
        mExpandedNotificationIds.remove(mCurrentNotifications.get(position).id);
        if (mCurrentNotifications.get(position).type == 2 && reply) {
            needToUpdateDevices = true;
        }
        mPixer.replyNotification(mHandler.obtainMessage(EVENT_REPLY_NOTIFICATION), mCurrentNotifications.get(position), reply);
    }

    public void onBackClick(View v) {
        finish();
    }
}
