/*
 * Shows the user's friends as a checkable list and sends an ask-join request for the first checked
 * friend. The list is fetched in onCreate, and fetched again on resume after the friend-management
 * screen has been opened. The selection list mSelectedFriend is shared by the adapter's getView,
 * which redraws checkbox state, and by onListItemClick, which edits the selection and enables the
 * send button only while something is selected. Every server reply arrives in
 * RequestTask.onPostExecute, which picks its handling by the numeric code the task was built with.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformActivity extends Activity {
    private final String TAG = "InformActivity";
    /**
     * Values stored in Friend.mState; the row view treats INVITE_STATE_SENT specially and draws
     * every other value in the "added" style.
     */
    private static final int INVITE_STATE_SENDING = 1;

    private static final int INVITE_STATE_SENT = 2;

    private static final int FRIEND_STATE_DELETING = 3;
    private static final int FRIEND_STATE_DELETED = 4;
    private static final int FRIEND_STATE_NORMAL = 5;
    private static final int FRIEND_STATE_ADDED = 6;

    private Button mSendButton;
    private Preferences mPref;

    /**
     * Set by onManageFriendClick so that onResume refetches the list exactly once when this screen
     * comes back.
     */
    private boolean mRefreshOnResume = false;

    /**
     * Item type of the adapter; toString returns the name because ArrayAdapter's default getView
     * writes toString() into the friend_name view.
     */
    private static class Friend {
        String mUserName;
        String mUserId;
        int mState;

        public Friend(String userId, String userName, int state) {
            mUserId = userId;
            mUserName = userName;
            mState = state;
        }

        @Override
        public String toString() {
            return mUserName;
        }
    }

    /**
     * Friend does not override equals, so contains and remove here match by object identity, not
     * by user id.
     */
    ArrayList<Friend> mSelectedFriend = new ArrayList<Friend>();

    ArrayAdapter<Friend>  mFriendAdapter;

    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform);

        mPref = Preferences.getInstance();

        mSendButton = (Button) findViewById(R.id.send);

        mList = (ListView) findViewById(R.id.list_view);

        // super.getView inflates or reuses the row and fills R.id.friend_name, which is a
        // CheckBox, with the friend's name.
        mFriendAdapter = new ArrayAdapter<Friend>(this, R.layout.list_item_pixer_friend_2, R.id.friend_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);

                CheckBox nameTextView = (CheckBox) row.findViewById(R.id.friend_name);

                TextView stateTextView = (TextView) row.findViewById(R.id.state);

                Friend friend = getItem(position);
                // The position tag is reset on every bind because rows are recycled;
                // onListItemClick reads it to find the Friend behind a clicked checkbox.
                nameTextView.setTag(position);

                // A recycled CheckBox keeps the checked state of whatever row it last showed, so
                // it is set from mSelectedFriend each time.
                if (mSelectedFriend.contains(friend)) {
                    nameTextView.setChecked(true);
                } else {
                    nameTextView.setChecked(false);
                }

                switch (friend.mState) {

                    case INVITE_STATE_SENT:
                        stateTextView.setBackgroundResource(R.drawable.btn_invited);
                        stateTextView.setText(R.string.invited);
                        stateTextView.setTextColor(0xffbed62f);
                        break;

                    default:
                        stateTextView.setBackgroundResource(R.drawable.btn_added_normal);
                        stateTextView.setText(R.string.added);
                        stateTextView.setTextColor(0xffffffff);
                        break;
                }

                return row;
            }
        };
        mList.setAdapter(mFriendAdapter);

        mList.setEmptyView(findViewById(R.id.empty));

        requestFriendList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRefreshOnResume) {
            // Cleared before the request so that later resumes, for example after a dialog, do not
            // refetch again.
            mRefreshOnResume = false;
            requestFriendList();
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onNextClick(View v) {
        if (mSelectedFriend.size() == 0) {
            return;
        }

        // Only the first selected friend is sent, with code 60; a parsed reply for this code
        // matches none of the branches in onPostExecute, so only a missing reply or a JSON error
        // shows a toast.
        new RequestTask(60).execute(PixerApi.FRIEND_ASK_JOIN,
                PixerApi.requestAskJoin(mSelectedFriend.get(0).mUserId));
    }

    public void onManageFriendClick(View v) {
        startActivity(new Intent(this, InviteFriendGroupActivity.class));

        // Set after launching; onResume runs when the user returns from that screen.
        mRefreshOnResume = true;
    }

    public void onListItemClick(View v) {

        // Only a CheckBox click changes the selection, but the send button state is recomputed for
        // any view passed in.
        if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v;
            Friend f = mFriendAdapter.getItem((Integer) cb.getTag());
            if (cb.isChecked()) {
                mSelectedFriend.add(f);
            } else {
                mSelectedFriend.remove(f);
            }

            Log.d(TAG, "onListItemClick:" + f.mUserId);
        }


        if (mSelectedFriend.size() > 0) {
            mSendButton.setEnabled(true);
        } else {
            mSendButton.setEnabled(false);
        }
    }

    private void requestFriendList() {
        new RequestTask(30).execute(PixerApi.FRIEND_LIST, PixerApi.requestFriends());
    }

    private class RequestTask extends PixerApi.PostTask {

        /**
         * Chooses the reply handling in onPostExecute: 30 is the friend list, 40 a delete, 50 an
         * invite; -1 matches none.
         */
        private int mMsg = -1;
        /**
         * Set only by the two-argument constructor; the 40 and 50 branches dereference it, so
         * those codes need that constructor.
         */
        private Friend mFriend;

        public RequestTask(int msg) {
            this.mMsg = msg;
        }

        public RequestTask(int msg, Friend friend) {
            this.mMsg = msg;
            this.mFriend = friend;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null reply and a JSONException both fall through to the connection_error toast;
            // any reply that parses reaches the return below.
            if (jsonObject != null) {
                try {
                    String Message = jsonObject.getString("Message");
                    int Code = jsonObject.getInt("Code");
                    if (mMsg == 30) {
                        if (Code == 200) {
                            JSONArray data = jsonObject.getJSONArray("Data");
                            // Adapter and selection are cleared together because the selection
                            // holds references to the old Friend objects; the button is disabled
                            // to match the now empty selection.
                            mFriendAdapter.clear();
                            mSelectedFriend.clear();
                            mSendButton.setEnabled(false);

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject j = data.optJSONObject(i);
                                String id = j.getString("UserId");
                                String name = j.getString("UserName");

                                // A missing or non-boolean "Status" leaves true, giving
                                // FRIEND_STATE_NORMAL; {"Status": false} gives INVITE_STATE_SENT,
                                // which getView shows as invited.
                                Boolean status = true;
                                try {
                                    status = Boolean.valueOf(j.getBoolean("Status"));
                                } catch (JSONException e) {
                                }

                                mFriendAdapter.add(new Friend(id, name, status ? FRIEND_STATE_NORMAL : INVITE_STATE_SENT));
                            }

                            mFriendAdapter.notifyDataSetChanged();
                        }

                    } else if (mMsg == 40) {
                        if (Code == 200) {
                            DialogUtil.showToast(InformActivity.this, R.string.deleted);
                            // Changes the shared Friend object in place; notifyDataSetChanged
                            // redraws its row through getView.
                            mFriend.mState = FRIEND_STATE_DELETED;
                            mFriendAdapter.notifyDataSetChanged();
                        } else {
                            DialogUtil.showToast(InformActivity.this, R.string.general_request_error, Code, Message);
                        }
                    } else if (mMsg == 50) {
                        if (Code == 200) {
                            DialogUtil.showToast(InformActivity.this, R.string.successfully_sent);
                            mFriend.mState = INVITE_STATE_SENT;
                            mFriendAdapter.notifyDataSetChanged();
                        } else {
                            DialogUtil.showToast(InformActivity.this, R.string.general_request_error, Code, Message);
                        }
                    }
                    return;
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }
            DialogUtil.showToast(InformActivity.this, R.string.connection_error);
        }
    }
}
