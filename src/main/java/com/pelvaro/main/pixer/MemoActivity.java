/*
 * Lets the user compose a memo image and send it on to ShareActivity. If no frame list arrives in
 * the intent, the user first picks target frames by MAC address on the FrameBar. After that, the
 * text and doodle tools edit the MemoView, and popup menus set the orientation and the paper
 * color. The Next button's effect depends on two flags: mIsFrameSelected gates the frame-picking
 * step, and mIsEditing marks an open tool. MemoView calls back into editText, deleteText and
 * updateAlignButton through the Callback interface.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MemoActivity extends Activity implements MemoView.Callback {

    private static final String TAG = "MemoActivity";

    private TextView mTitle;
    private Button mNextButton;
    private MemoView mMemoView;
    private View mDrop;
    private Button mOrientation;
    private Button mScene;
    private View mTextTool;
    private Button mTextAlign;
    private View mDoodleTool;
    private RadioGroup mPenColor;
    private RadioGroup mThickness;
    /**
     * Frame addresses handed to ShareActivity. They come from the intent extra or from the user's
     * selection once Next confirms it.
     */
    private String[] mFrameList;

    private FrameBar mFrameBar;
    /**
     * Addresses the user has ticked on the FrameBar, held until Next copies them into mFrameList.
     */
    private ArrayList<String> mSelectedMacAddressList;
    /**
     * True once the target frames are fixed. Until then, Next only confirms the selection.
     */
    private boolean mIsFrameSelected;
    /**
     * True while the text or doodle tool is open. Back leaves the tool with an undo; Next leaves
     * it without one.
     */
    private boolean mIsEditing = false;
    Preferences mPref;

    PopupWindow mSceneMenu;
    PopupWindow mOrientationMenu;
    /**
     * Non-null while the text dialog is built or showing. This stops a second dialog from opening,
     * and the dismiss listener clears it.
     */
    AlertDialog editTextDialog;

    /**
     * Real display size, including system bars. It is used to place the popup menus just above the
     * button that opened them.
     */
    Point screenSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo);

        mTitle = (TextView) findViewById(R.id.edit);
        mNextButton = (Button) findViewById(R.id.next);
        mMemoView = (MemoView) findViewById(R.id.memo_view);
        mDrop = findViewById(R.id.dropdown_menus);
        mOrientation = (Button) findViewById(R.id.orientation);
        mScene = (Button) findViewById(R.id.scene);
        mTextTool = findViewById(R.id.text_tool);
        mTextAlign = (Button) findViewById(R.id.text_align);

        mDoodleTool = findViewById(R.id.doodle_tool);
        mPenColor = (RadioGroup) findViewById(R.id.pen_color);
        mThickness = (RadioGroup) findViewById(R.id.thickness);

        mPref = Preferences.getInstance();

        mThickness.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps each thickness option to stroke widths 7, 15 and 21. An unknown id leaves
                // the width unchanged.
                if (i == R.id.thin) {
                    mMemoView.setStrokeWidth(7);
                } else if (i == R.id.normal) {
                    mMemoView.setStrokeWidth(15);
                } else if (i == R.id.thick) {
                    mMemoView.setStrokeWidth(21);
                }
                // Simulates a tap on the pen_degree view, so its click handling runs after each
                // choice as if the user had tapped it.
                findViewById(R.id.pen_degree).performClick();
            }
        });

        mPenColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the four pen ids change the color. Any other checked id leaves the current
                // path color.
                switch (i) {
                    case R.id.pen_color1:
                        mMemoView.setPathColor(Color.WHITE);
                        break;
                    case R.id.pen_color2:
                        mMemoView.setPathColor(Color.LTGRAY);
                        break;
                    case R.id.pen_color3:
                        mMemoView.setPathColor(Color.DKGRAY);
                        break;
                    case R.id.pen_color4:
                        mMemoView.setPathColor(Color.BLACK);
                        break;
                }
            }
        });


        // Connects MemoView's text events and align changes to this activity's callback methods.
        mMemoView.setCallback(this);

        mFrameBar = (FrameBar) findViewById(R.id.frame_bar);
        mSelectedMacAddressList = new ArrayList<>();

        // A supplied frameList skips frame picking entirely: the selector layer is hidden and the
        // flag is set.
        mFrameList = getIntent().getStringArrayExtra("frameList");
        if (mFrameList == null) {
            mIsFrameSelected = false;
            // With no network, the bar shows it is unavailable and nothing is selected, so
            // onResume keeps Next disabled.
            if (!NetUtils.isNetworkAvailable(this)) {
                mFrameBar.showUnavailable();
            } else {
                mFrameBar.update();
                // When exactly one device is known, it is preselected, so the user can press Next
                // without tapping a frame.
                if (Devices.mDevices.size() == 1) {
                    Devices.Device d = Devices.mDevices.values().iterator().next();
                    mSelectedMacAddressList.add(d.mac);
                    mFrameBar.setFrameSelected(d.mac, true);
                }
            }
        } else {
            findViewById(R.id.frame_selector_layer).setVisibility(View.GONE);
            mIsFrameSelected = true;
        }

        screenSize = new Point();
        // Measured once at creation. Popup placement later subtracts button positions from this
        // height.
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume because the network state may change while the activity is
        // hidden. Next needs a connection and either fixed frames or at least one ticked frame.
        mNextButton.setEnabled(NetUtils.isNetworkAvailable(this)
                && (mIsFrameSelected || mSelectedMacAddressList.size() > 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the screen from a text or doodle tool to the main memo state: the title, the
     * dropdown row and the Next label come back, and MemoView goes to edit mode 0.
     */
    private void afterEdit() {
        mTitle.setText(R.string.memo);
        mTextTool.setVisibility(View.GONE);
        mDoodleTool.setVisibility(View.GONE);
        mThickness.setVisibility(View.GONE);
        mDrop.setVisibility(View.VISIBLE);
        mNextButton.setText(R.string.next_step);
        mMemoView.setEditMode(0);
    }

    @Override
    public void onBackPressed() {
        // While a tool is open, Back first undoes on MemoView and then leaves the tool, whereas
        // Next leaves it without the undo.
        if (mIsEditing) {
            mIsEditing = false;
            mMemoView.undo();
            afterEdit();
        } else if (mMemoView.hasUserData()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.quit_without_saving)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
        } else {
            finish();
        }
    }

    /**
     * Lets the on-screen back button behave exactly like the system Back key.
     */
    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Next moves through three stages: confirm the frames, leave an open tool, or go to
     * ShareActivity. In the first stage an empty selection does nothing.
     */
    public void onNextClick(View v) {
        if (!mIsFrameSelected) {
            if (mSelectedMacAddressList.size() > 0) {
                findViewById(R.id.frame_selector_layer).setVisibility(
                        View.GONE);
                // Copies the selection into an array because the frameList extra for ShareActivity
                // is a String array.
                mFrameList = mSelectedMacAddressList
                        .toArray(new String[mSelectedMacAddressList.size()]);
                mIsFrameSelected = true;
            }
        } else if (mIsEditing) {
            mIsEditing = false;
            afterEdit();
        } else {
        	// The bitmap goes through a static field of ShareActivity, while the frame list
        	// travels as an intent extra.
        	ShareActivity.sharebitmap = mMemoView.getBmp();
            Intent intent = new Intent();
            intent.putExtra("frameList", mFrameList);
            intent.setClass(this, ShareActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the text tool: MemoView takes edit mode 1, and Next turns into Done until afterEdit
     * runs.
     */
    public void onTextClick(View view) {
        mIsEditing = true;
        mTitle.setText(R.string.text);
        mNextButton.setText(R.string.done);

        mDrop.setVisibility(View.INVISIBLE);
        mTextTool.setVisibility(View.VISIBLE);
        mMemoView.setEditMode(1);
    }

    /**
     * Adds a new text item on MemoView. Its placement and content are decided inside MemoView.
     */
    public void onPlusClick(View view) {
        mMemoView.addText();
    }

    public void onEditTextClick(View view) {
        mMemoView.editText();
    }

    public void onAlignClick(View view) {
        mMemoView.changeFocusedTextAlign();
    }

    /**
     * Opens the doodle tool with edit mode 2. Back or Done returns through afterEdit just as for
     * text.
     */
    public void onDoodleClick(View view) {
        mIsEditing = true;
        mTitle.setText(R.string.draw);
        mNextButton.setText(R.string.done);

        mDrop.setVisibility(View.INVISIBLE);
        mDoodleTool.setVisibility(View.VISIBLE);
        mMemoView.setEditMode(2);
    }

    /**
     * Builds the orientation popup on first use and reuses it afterwards. Item 0 is landscape and
     * item 1 is portrait.
     */
    public void onOrientationClick(View v) {
        if (mOrientationMenu == null) {
            LinearLayout ll =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.popup_menu, null, false);
            ListView listView = (ListView) ll.findViewById(R.id.list_view);
            listView.setAdapter(new BaseAdapter() {

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        v = getLayoutInflater()
                                .inflate(R.layout.drop_down_list_item, parent, false);
                    }

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    TextView text = (TextView) v.findViewById(R.id.item_text);

                    if (position == 0) {
                        text.setText(R.string.landscape);
                        icon.setImageResource(R.drawable.icon_horizontal);
                    } else if (position == 1) {
                        text.setText(R.string.portrait);
                        icon.setImageResource(R.drawable.icon_vertical);
                    }

                    return v;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mOrientationMenu.dismiss();
                    // The button's selected state records portrait. Picking the orientation that
                    // is already set does nothing, so a 4:3 memo is only reset to 4:3 after a
                    // switch to portrait.
                    if (position == 0 && mOrientation.isSelected()) {
                    	mOrientation.setSelected(false);
                    	mMemoView.setAspectRatio(4, 3);
                    } else if (position == 1 && !mOrientation.isSelected()) {
                    	mOrientation.setSelected(true);
                    	mMemoView.setAspectRatio(3, 4);
                    }
                }
            });
            mOrientationMenu = new PopupWindow(this);
            mOrientationMenu.setContentView(ll);
            mOrientationMenu.setFocusable(true);
            // Before API 23 the popup's size is set with setWindowLayoutMode; from 23 it is set
            // with setWidth and setHeight. Either way it is full width and as tall as its content.
            if (android.os.Build.VERSION.SDK_INT < 23) {
                mOrientationMenu.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT,
                                                     WindowManager.LayoutParams.WRAP_CONTENT);
            } else {		
                    mOrientationMenu.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                    mOrientationMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            }
            mOrientationMenu
                    .setBackgroundDrawable(getResources().getDrawable(R.color.black_70));
        }

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        // With BOTTOM gravity, y is measured up from the screen bottom. For example, a 1920 px
        // screen and a button top at 1700 give y=220, so the popup's bottom edge lines up with the
        // button's top.
        mOrientationMenu.showAtLocation(v, Gravity.BOTTOM, 0, screenSize.y - loc[1]);
    }

    /**
     * Builds the paper popup on first use, just like the orientation menu. Item 0 is white paper
     * and item 1 is black paper.
     */
    public void onSceneClick(View v) {
        if (mSceneMenu == null) {
            LinearLayout ll =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.popup_menu, null, false);
            ListView listView = (ListView) ll.findViewById(R.id.list_view);
            listView.setAdapter(new BaseAdapter() {

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        v = getLayoutInflater()
                                .inflate(R.layout.drop_down_list_item, parent, false);
                    }

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    TextView text = (TextView) v.findViewById(R.id.item_text);

                    if (position == 0) {
                        text.setText(R.string.white_bg);
                        icon.setImageResource(R.drawable.icon_white_bg);
                    } else if (position == 1) {
                        text.setText(R.string.black_bg);
                        icon.setImageResource(R.drawable.icon_black_bg);
                    }

                    return v;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSceneMenu.dismiss();
                    // The selected state records black paper, so re-picking the current paper does
                    // nothing. Each switch sets paper, text and crop shadow together, then
                    // invalidate redraws the view.
                    if (position == 0 && mScene.isSelected()) {
                        mScene.setSelected(false);

                        mMemoView.setPaperColor(Color.WHITE);
                        mMemoView.setTextColor(Color.BLACK);
                        // A dark shadow at alpha 0x80 over white paper. The black scene below uses
                        // a light shadow at alpha 0x33 instead.
                        mMemoView.setCropShadowColor(0x80000000);
                        mMemoView.invalidate();
                    } else if (position == 1 && !mScene.isSelected()) {
                        mScene.setSelected(true);

                        mMemoView.setPaperColor(Color.BLACK);
                        mMemoView.setTextColor(Color.WHITE);
                        mMemoView.setCropShadowColor(0x33ffffff);
                        mMemoView.invalidate();
                    }
                }
            });
            mSceneMenu = new PopupWindow(this);
            mSceneMenu.setContentView(ll);
            mSceneMenu.setFocusable(true);
            if (android.os.Build.VERSION.SDK_INT < 23) {
                mSceneMenu.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT,
                                               WindowManager.LayoutParams.WRAP_CONTENT);
            } else {		
                    mSceneMenu.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                    mSceneMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            }
            mSceneMenu
                    .setBackgroundDrawable(getResources().getDrawable(R.color.black_70));
        }
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        mSceneMenu.showAtLocation(v, Gravity.BOTTOM, 0, screenSize.y - loc[1]);
    }

    /**
     * Toggles the thickness picker. bringToFront draws it above overlapping siblings, and the
     * view's selected state follows the picker's visibility.
     */
    public void onPenDegree(View view) {
        if (mThickness.getVisibility() == View.GONE) {
            mThickness.bringToFront();
            mThickness.setVisibility(View.VISIBLE);
            view.setSelected(true);
        } else {
            mThickness.setVisibility(View.GONE);
            view.setSelected(false);
        }
    }

    public void onFrameClick(View view) {
        // The tapped frame item carries its MAC address as its tag. The inner frame_button holds
        // the selected state.
        String addr = (String) view.getTag();
        ImageView frame = (ImageView) view.findViewById(R.id.frame_button);
        boolean select = !frame.isSelected();
        frame.setSelected(select);
        // Selecting adds the address once. Deselecting removes it, so the list holds each ticked
        // address a single time.
        if (select && !mSelectedMacAddressList.contains(addr)) {
            mSelectedMacAddressList.add(addr);
        } else {
            mSelectedMacAddressList.remove(addr);
        }
        mFrameBar.update(mSelectedMacAddressList, false);
        // Enabled only from the selection count here. The network check runs again at the next
        // onResume.
        mNextButton.setEnabled(mSelectedMacAddressList.size() > 0);
    }

    /**
     * Shows a single edit dialog at a time. If one is already showing, the call is ignored.
     */
    @Override
    public void editText(final MemoView.Text t) {
        if (editTextDialog == null) {
            final EditText edit = new EditText(this);
            // Prefilled with the item's current text. The show listener selects it all and asks
            // for the soft keyboard, so typing replaces it.
            edit.setText(t.getText());

            editTextDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.input_text)
                    .setView(edit)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK writes the text back. Cancel or dismissing the dialog leaves
                            // the item unchanged.
                            t.setText(edit.getText().toString());
                        }
                    }).create();
            editTextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field here lets the next editText call build a fresh dialog
                    // bound to that call's text item.
                    editTextDialog = null;
                }
            });
            editTextDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT, null);
                    edit.setSelection(0, edit.length());
                }
            });
            editTextDialog.show();
        }
    }

    @Override
    public void deleteText(MemoView.Text t) {
        // Asks for confirmation. Only OK makes MemoView delete its text, and cancel keeps it.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_to_delete_text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           mMemoView.deleteText();
                                       }
                                   }).show();
    }

    @Override
    public void updateAlignButton(Paint.Align align) {
        // Matches the align button's background to the focused text's alignment. Any other value
        // keeps the current background.
        if (align == Paint.Align.LEFT) {
            mTextAlign.setBackgroundResource(R.drawable.btn_align_left);
        } else if (align == Paint.Align.CENTER) {
            mTextAlign.setBackgroundResource(R.drawable.btn_align_center);
        } else if (align == Paint.Align.RIGHT) {
            mTextAlign.setBackgroundResource(R.drawable.btn_align_right);
        }
    }
}
