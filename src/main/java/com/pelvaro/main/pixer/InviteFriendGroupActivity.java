/*
 * Builds a two-tab screen for finding users by email and inviting them, and for listing, deleting
 * and re-inviting existing friends. Both tabs' fragments take their list adapters from the
 * activity when their views are created. Two activity-owned lists, mFriendList and mNewFriendList,
 * back those adapters. The click handlers update a Friend's state before sending a request, and
 * RequestTask.onPostExecute either confirms the new state or restores the old one by request code,
 * then refreshes the adapters. onResume reloads the friend list every time the screen comes back
 * to the foreground.
 */
package com.pelvaro.main.pixer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendGroupActivity extends FragmentActivity {

    private static String TAG = "InviteFriendGroup";

    /**
     * These constants share one int space with the literal 0, which marks a searched user who has
     * not been invited yet. Both adapters' switch statements and the branches in onActionClick
     * depend on these exact values.
     */
    private static final int FRIEND_STATE_ADDED = 6;
    private static final int FRIEND_STATE_NORMAL = 5;
    private static final int FRIEND_STATE_DELETING = 3;
    private static final int FRIEND_STATE_DELETED = 4;
    private static final int INVITE_STATE_SENDING = 1;
    private static final int INVITE_STATE_SENT = 2;

    private ProgressDialog mProgressDialog = null;
    private Preferences mPref;

    /**
     * Backs the manage tab. A friend-list reply (request 30) replaces its contents, and a
     * successful invite from the search tab (request 20) appends to it.
     */
    ArrayList<Friend> mFriendList = new ArrayList<>();
    /**
     * Backs the search tab. onFindClick clears it before filling it, so it normally holds at most
     * the one searched user.
     */
    ArrayList<Friend> mNewFriendList = new ArrayList<>();
    BaseAdapter mFriendsAdapter;
    BaseAdapter mNewFriendsAdapter;

    /**
     * Shows the activity's friend list with an empty-text view. The fragment keeps no data of its
     * own; the rows come from mFriendsAdapter.
     */
    public static class ManageFriendsFragment extends Fragment {

        private InviteFriendGroupActivity mActivity;
        private ListView mList;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The cast requires the hosting activity to be InviteFriendGroupActivity. onAttach
            // runs before onCreateView, so mActivity is set by the time the adapter is read.
            mActivity = (InviteFriendGroupActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_manage_friends, container, false);

            mList = (ListView) view.findViewById(R.id.list_view);
            mList.setAdapter(mActivity.mFriendsAdapter);
            mList.setEmptyView(view.findViewById(R.id.empty_text));

            return view;
        }
    }

    /**
     * Holds the email input that the activity reads in onFindClick and again when the search reply
     * arrives.
     */
    public static class NewFriendFragment extends Fragment {

        private InviteFriendGroupActivity mActivity;
        private EditText mFriendId;
        private ListView mList;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mActivity = (InviteFriendGroupActivity) getActivity();
            View view = inflater.inflate(R.layout.fragment_new_friend, container, false);
            // The activity reaches this field through findFragmentByTag("new_friend"), which
            // matches because FragmentTabHost uses the tab spec tag as the fragment tag.
            mFriendId = (EditText) view.findViewById(R.id.friend_id);
            mList = (ListView) view.findViewById(R.id.list_view);
            mList.setAdapter(mActivity.mNewFriendsAdapter);

            return view;
        }
    }

    /**
     * A mutable row model. Equality is identity because equals is not overridden. This is why
     * mNewFriendList.remove(mFriend) removes exactly the object a task was created with.
     */
    private static class Friend {
        public String mUserId;
        public String mUserName;
        public int mState; // 0: Not Added, 1: Sending, 2: Invited, 3: Deleting, 4: Deleted, 5: Normal, 6: Added

        public Friend(String id, String name, int state) {
            mUserId = id;
            mUserName = name;
            mState = state;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend_group);

        mPref = Preferences.getInstance();

        // disable auto show IME
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        FragmentTabHost mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // The new-friend tab is added first. createIndicatorView(1) gives it its label, and any
        // other number selects the manage label.
        mTabHost.addTab(mTabHost.newTabSpec("new_friend").setIndicator(createIndicatorView(1)),
                NewFriendFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("manage_friends").setIndicator(createIndicatorView(2)),
                ManageFriendsFragment.class, null);

        // getItem returns null and getItemId returns 0. Rows are not looked up by position;
        // instead each button carries its Friend as a tag for onActionClick.
        mFriendsAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return mFriendList.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.list_item_pixer_friend, viewGroup, false);
                }
                TextView name = (TextView)view.findViewById(R.id.friend_name);
                Button action = (Button)view.findViewById(R.id.action);

                Friend friend = mFriendList.get(i);
                name.setText(friend.mUserName);
                action.setTag(friend);

                // SENT shows Invited. DELETED and SENDING show Add. Every other state (NORMAL,
                // DELETING, ADDED) shows Added. For example, after a delete succeeds, the state is
                // 4 and the row shows Add, and tapping it re-invites through request 50.
                switch (friend.mState) {
                    case INVITE_STATE_SENT:
                        action.setBackgroundResource(R.drawable.btn_invited);
                        action.setText(R.string.invited);
                        action.setTextColor(0xFFBED62F);
                        break;

                    case FRIEND_STATE_DELETED:
                    case INVITE_STATE_SENDING:
                        action.setBackgroundResource(R.drawable.btn_add_friend);
                        action.setText(R.string.add);
                        action.setTextColor(0xFFBED62F);
                        break;

                    default:
                        action.setBackgroundResource(R.drawable.btn_added_friend);
                        action.setText(R.string.added);
                        action.setTextColor(0xFFffffff);
                        break;
                }

                return view;
            }
        };

        mNewFriendsAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return mNewFriendList.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.list_item_pixer_friend, viewGroup, false);
                }
                TextView name = (TextView)view.findViewById(R.id.friend_name);
                Button action = (Button)view.findViewById(R.id.action);

                Friend friend = mNewFriendList.get(i);
                name.setText(friend.mUserName);
                action.setTag(friend);

                // Here only SENT and ADDED get their own look. State 0 and SENDING fall to the
                // default Add button.
                switch (friend.mState) {
                    case INVITE_STATE_SENT:
                        action.setBackgroundResource(R.drawable.btn_invited);
                        action.setText(R.string.invited);
                        action.setTextColor(0xFFBED62F);
                        break;

                    case FRIEND_STATE_ADDED:
                        action.setBackgroundResource(R.drawable.btn_added_friend);
                        action.setText(R.string.added);
                        action.setTextColor(0xFFffffff);
                        break;

                    default:
                        action.setBackgroundResource(R.drawable.btn_add_friend);
                        action.setText(R.string.add);
                        action.setTextColor(0xFFBED62F);
                        break;
                }

                return view;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the manage tab is
        // refreshed each time the screen returns.
        requestFriendList();
    }

    private View createIndicatorView(int i) {
        LinearLayout tab = (LinearLayout)getLayoutInflater().inflate(R.layout.tab_text, null);
        TextView tv = (TextView)tab.findViewById(android.R.id.text1);

        if (i == 1) {
            tv.setText(R.string.tab_new_friend);
        } else {
            tv.setText(R.string.tab_manage_friends);
        }
        return tab;
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * Checks run in a fixed order: inviting yourself, email format, already shown as the search
     * result, already a friend, and only then a server search.
     */
    public void onFindClick(View view) {
        Log.d(TAG, "onFindClick");

        NewFriendFragment frag = (NewFriendFragment)getSupportFragmentManager().findFragmentByTag("new_friend");
        String id = frag.mFriendId.getText().toString();
        String my_id = mPref.getUserId();

        if (my_id.equals(id)) {
            DialogUtil.showToast(this, R.string.invitation_self);
            return;
        }

        // An invalid email returns silently, with no toast.
        if (!Preferences.isValidEmail(id)) {
            return;
        }

        // If the id is already the displayed search result, nothing is done, so no duplicate
        // search is sent.
        for (Friend friend : mNewFriendList) {
            if (friend.mUserId.equals(id)) {
                return;
            }
        }

        for (Friend friend : mFriendList) {
            if (friend.mUserId.equals(id)) {
                mNewFriendList.clear();
                // The copy turns NORMAL into ADDED so the search tab shows Added, and keeps any
                // other state; for example, an invited friend (2) shows Invited. Because it is a
                // separate object, state changes made through the search tab do not touch the
                // entry in mFriendList.
                int state = (friend.mState == FRIEND_STATE_NORMAL ? FRIEND_STATE_ADDED : friend.mState);
                mNewFriendList.add(new Friend(friend.mUserId, friend.mUserName, state));
                mNewFriendsAdapter.notifyDataSetChanged();
                return;
            }
        }

        mNewFriendList.clear();
        // The progress dialog stays up until RequestTask.onPostExecute dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, "");
        // Request 10 is a member search. The reply handler reads the id again from the text field
        // rather than keeping the value sent here.
        new RequestTask(10).execute(PixerApi.MEMBER_SEARCH,
                PixerApi.requestMemberSearch(frag.mFriendId.getText().toString()));
    }

    /**
     * Acts only in states 0, NORMAL and DELETED. Setting the state before the request starts means
     * a second tap while it is in flight (SENDING or DELETING) matches no branch and is ignored.
     */
    public void onActionClick(View view) {
        Friend friend = (Friend)view.getTag();

        if (friend != null) {
            if (friend.mState == 0) {
                friend.mState = INVITE_STATE_SENDING;
                new RequestTask(20, friend).execute(PixerApi.FRIEND_INVITE,
                        PixerApi.requestInvite(friend.mUserId));
            } else if (friend.mState == FRIEND_STATE_NORMAL) {
                // Deleting needs confirmation. Until the user taps yes, the state stays NORMAL, so
                // cancelling changes nothing.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.confirm_to_delete_friend, friend.mUserName))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                friend.mState = FRIEND_STATE_DELETING;
                                new RequestTask(40, friend).execute(PixerApi.FRIEND_DELETE,
                                        PixerApi.requestDeleteFriend(friend.mUserId));
                            }
                        })
                        .show();

            } else if (friend.mState == FRIEND_STATE_DELETED) {
                // Re-inviting a deleted friend uses request 50 instead of 20, so on success the
                // friend stays in mFriendList and is not moved between lists.
                friend.mState = INVITE_STATE_SENDING;
                new RequestTask(50, friend).execute(PixerApi.FRIEND_INVITE,
                        PixerApi.requestInvite(friend.mUserId));
            }
        } else {
            Log.d(TAG, "friend is null");
        }
    }

    /**
     * mMsg selects how the reply is handled: 10 search, 20 invite from search, 30 friend list, 40
     * delete, 50 re-invite. mFriend is set only by the constructor used for 20, 40 and 50.
     */
    private class RequestTask extends PixerApi.PostTask {
        private int mMsg = -1;
        private Friend mFriend;

        public RequestTask(int msg) {
            mMsg = msg;
        }

        public RequestTask(int msg, Friend friend) {
            mMsg = msg;
            mFriend = friend;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Any finishing request dismisses the shared dialog, not only the search that opened
            // it.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (jsonObject != null) {
                try {
                    // Both Message and Code are required. If either is missing, a JSONException is
                    // thrown, which skips the return and ends in restoreState and the
                    // connection-error toast.
                    String Message = jsonObject.getString("Message");
                    int resultCode = jsonObject.getInt("Code");

                    if (mMsg == 10) {
                        NewFriendFragment frag = (NewFriendFragment)getSupportFragmentManager().findFragmentByTag("new_friend");

                        // A search reply other than 200 adds nothing, and no toast is shown.
                        if (resultCode == 200) {

                            String userName = jsonObject.getString("UserName");
                            String userId = frag.mFriendId.getText().toString();
                            mNewFriendList.add(new Friend(userId, userName, 0));
                            mNewFriendsAdapter.notifyDataSetChanged();
                        }

                    } else if (mMsg == 20) {

                        if (resultCode == 200) {
                            DialogUtil.showToast(InviteFriendGroupActivity.this, R.string.successfully_sent);
                            // On success, the Friend is moved from the search list to the manage
                            // list and marked invited, as the same object.
                            mNewFriendList.remove(mFriend);
                            mNewFriendsAdapter.notifyDataSetChanged();

                            mFriend.mState = INVITE_STATE_SENT;
                            mFriendList.add(mFriend);
                            mFriendsAdapter.notifyDataSetChanged();
                        } else {
                            // The optimistic state is reverted first, then a toast shows the
                            // server code and message.
                            restoreState();
                            DialogUtil.showToast(InviteFriendGroupActivity.this,
                                    R.string.general_request_error, resultCode, Message);
                        }
                    } else if (mMsg == 30) {

                        if (resultCode == 200) {
                            JSONArray friends = jsonObject.getJSONArray("Data");
                            // The list is replaced with fresh Friend objects. A Friend held by a
                            // task still in flight is then no longer in mFriendList.
                            mFriendList.clear();

                            for (int i = 0; i < friends.length(); i++) {
                                JSONObject friend = friends.optJSONObject(i);
                                String userId = friend.getString("UserId");
                                String userName = friend.getString("UserName");

                                Boolean status = true;
                                try {
                                    status = friend.getBoolean("Status");
                                } catch (JSONException e) {
                                }

                                // Normal or Invited
                                mFriendList.add(new Friend(userId, userName,
                                        (status ? FRIEND_STATE_NORMAL : INVITE_STATE_SENT)));
                            }
                            mFriendsAdapter.notifyDataSetChanged();

                            // Removes search results whose id now appears among the friends, and
                            // notifies the search adapter only if something was removed.
                            boolean changed = false;
                            for (Friend friend : mFriendList) {
                                Iterator<Friend> iterator = mNewFriendList.iterator();
                                while(iterator.hasNext()) {
                                    if (iterator.next().mUserId.equals(friend.mUserId)) {
                                        iterator.remove();
                                        changed = true;
                                    }
                                }
                            }

                            // mNewFriendList items were removed
                            if (changed) {
                                mNewFriendsAdapter.notifyDataSetChanged();
                            }
                        }

                    } else if (mMsg == 40) {
                        if (resultCode == 200) {
                            DialogUtil.showToast(InviteFriendGroupActivity.this, R.string.deleted);
                            // The friend stays in the list marked DELETED, so the row switches to
                            // Add and can be re-invited.
                            mFriend.mState = FRIEND_STATE_DELETED;
                            mFriendsAdapter.notifyDataSetChanged();
                        } else {
                            restoreState();
                            DialogUtil.showToast(InviteFriendGroupActivity.this,
                                    R.string.general_request_error, resultCode, Message);
                        }
                    } else if (mMsg == 50) {
                        if (resultCode == 200) {
                            DialogUtil.showToast(InviteFriendGroupActivity.this, R.string.successfully_sent);
                            mFriend.mState = INVITE_STATE_SENT;
                            mFriendsAdapter.notifyDataSetChanged();
                        } else {
                            restoreState();
                            DialogUtil.showToast(InviteFriendGroupActivity.this,
                                    R.string.general_request_error, resultCode, Message);
                        }
                    }
                    // This return is reached for any parsed reply, including codes other than 200
                    // and unknown request codes. That keeps the connection-error path below for
                    // null or unparseable replies only.
                    return;

                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }
            // Reached when the reply is null or a JSONException was caught above.
            restoreState();
            DialogUtil.showToast(InviteFriendGroupActivity.this, R.string.connection_error);
        }

        /**
         * Undoes the state set in onActionClick: request 20 goes back to 0, 40 to NORMAL, and 50
         * to DELETED. Requests 10 and 30 change nothing and return before notifying. Both adapters
         * are refreshed because the Friend may belong to either list.
         */
        private void restoreState() {
            if (mMsg == 20) {
                mFriend.mState = 0;
            } else if (mMsg == 40) {
                mFriend.mState = FRIEND_STATE_NORMAL;
            } else if (mMsg == 50) {
                mFriend.mState = FRIEND_STATE_DELETED;
            } else {
                return;
            }
            mNewFriendsAdapter.notifyDataSetChanged();
            mFriendsAdapter.notifyDataSetChanged();
        }
    }

    private void requestFriendList() {
        // Request code 30. Its reply rebuilds mFriendList and prunes matching search results.
        new RequestTask(30).execute(PixerApi.FRIEND_LIST, PixerApi.requestFriends());
    }

}
