/*
 * Loads a photo from the path in the "selectIma" extra, lets the user restyle it as a grayscale
 * picture, and then hands the cropped result to ShareActivity together with a list of frame
 * addresses. A background task decodes and orients the image and wraps it in a Photo. Then the GL
 * thread runs the chosen sharpen/contrast/brightness chain in onDrawFrame and posts back to the UI
 * thread, which rebuilds editbmp through grayBmp. Each edit mode (brightness, doodle, rotate/flip,
 * filter) sets its flag and works on a preview, Next applies it, and Back reverts it; both end in
 * restoreUIStatus. eternityImage separately turns a bitmap into dithered 4-bit gray packed two
 * pixels per byte.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ExifInterface;
import android.media.effect.EffectContext;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EditActivity extends Activity implements GLSurfaceView.Renderer {

    private static String TAG = EditActivity.class.getSimpleName();

    /**
     * What the handler does for this message code: it finishes the activity. onResume schedules it
     * and onPause cancels it.
     */
    private static final int EVENT_GUEST_TIMEOUT = 104;

    /**
     * editbmp is the applied grayscale image shown in mView. edit2bmp is the working preview
     * inside an edit mode and replaces editbmp only on apply. cachebmp is the crop snapshot that
     * the brightness preview draws from.
     */
    private Bitmap editbmp, cachebmp, edit2bmp;
    private CropImageView mView;

    public ImageView mCoverView;

    private RadioGroup mThickness;

    private TextView mTitle;
    private Button mNextButton;
    private Button mOrientation, mOptimize, mCurrentSelectedFilter, mLastSelectedFilter;
    private PopupWindow mOrientationMenu, mOptimizeMenu;
    private String mPath;

    private Photo mPhoto;
    private FrameBar mFrameBar;
    private View EditTool, mOO, LightView, RotateTool, FilterTool, mDoodleLine;
    private SeekBar seekBar;

    private Point screenSize;

    /**
     * brightness is the slider value minus 60. brightness_before is the value last applied with
     * Next, so their difference is the change still pending.
     */
    private int brightness = 0;
    private int brightness_before = 0;
    private boolean Rotate = false;
    private boolean Doodle = false;
    private boolean Brightness = false;
    private boolean Filter = false;
    public static boolean mIsEditing = false;

    EffectContext mEffectContext;
    private GLSurfaceView mEffectView;

    private String[] mFrameList;
    private boolean mIsFrameSelected;
    private ArrayList<String> mSelectedMacAddressList;

    /**
     * These indices select rows of channelWeights and positions in filterIds, so all three must
     * stay in the same order.
     */
    final int FILTER_NONE = 0, FILTER_YELLOW = 1, FILTER_ORANGE = 2,
            FILTER_RED = 3, FILTER_GREEN = 4, FILTER_BLUE = 5,
            FILTER_IR = 6;

    private final int[] filterIds = new int[]{R.id.filter_none, R.id.filter_yellow, R.id.filter_orange,
            R.id.filter_red, R.id.filter_green, R.id.filter_blue, R.id.filter_ir,};
    /**
     * Per-filter red, green and blue weights in 16.16 fixed point. Each row sums to about 65536,
     * so grayBmp's weighted sum shifted right by 16 stays in 0..255. For example, pure red 255
     * under FILTER_RED gives 255*58982>>16 = 229.
     */
    private final int[][] channelWeights = new int[][]{
            {19595, 38469, 7471},  // FILTER_NONE
            {39321, 18350, 7865},  // FILTER_YELLOW
            {51118, 14418, 0},     // FILTER_ORANGE
            {58982, 6554, 0},      // FILTER_RED
            {6553, 45875, 13108},  // FILTER_GREEN
            {0, 9830, 55706},      // FILTER_BLUE
            {65536, 0, 0},         // FILTER_IR
    };

    /**
     * Runs on the main looper, so finish() is called on the UI thread whatever thread posts the
     * message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_GUEST_TIMEOUT:
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        mCoverView = (ImageView) findViewById(R.id.coverview);
        mView = (CropImageView) findViewById(R.id.cropimage);
        mTitle = (TextView) findViewById(R.id.edit);
        mNextButton = (Button) findViewById(R.id.next);
        mFrameBar = (FrameBar) findViewById(R.id.frame_bar);

        EditTool = findViewById(R.id.piceditline);
        mOO = findViewById(R.id.orientation_optimize);
        mOrientation = (Button) findViewById(R.id.orientation);
        mOptimize = (Button) findViewById(R.id.optimize);
        LightView = findViewById(R.id.lightseekbar);
        RotateTool = findViewById(R.id.rotatestool);
        FilterTool = findViewById(R.id.filters);
        mDoodleLine = findViewById(R.id.doodleline);
        mThickness = (RadioGroup) findViewById(R.id.thickness);

        mEffectView = (GLSurfaceView) findViewById(R.id.surface);
        // The effect chain needs an OpenGL ES 2 context. With RENDERMODE_WHEN_DIRTY, onDrawFrame
        // runs only after requestRender, which loadSourceAsync, setOptimize and applyRotation
        // call.
        mEffectView.setEGLContextClientVersion(2);
        mEffectView.setRenderer(this);
        mEffectView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        RadioGroup penColor = (RadioGroup) findViewById(R.id.pen_color);
        penColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.pen_color1:
                        mView.setDoodleColor(Color.WHITE);
                        break;
                    case R.id.pen_color2:
                        mView.setDoodleColor(Color.LTGRAY);
                        break;
                    case R.id.pen_color3:
                        mView.setDoodleColor(Color.DKGRAY);
                        break;
                    case R.id.pen_color4:
                        mView.setDoodleColor(Color.BLACK);
                        break;
                    case R.id.pen_color5:
                        mView.setDoodleColor(Color.TRANSPARENT);
                        break;
                }
            }
        });

        mThickness.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.thin) {
                    // Stroke widths passed to the crop view for the thin, normal and thick
                    // options: 7, 15 and 21.
                    mView.setDoodleStroke(7);
                } else if (checkedId == R.id.normal) {
                    mView.setDoodleStroke(15);
                } else if (checkedId == R.id.thick) {
                    mView.setDoodleStroke(21);
                }
                findViewById(R.id.pen_degree).performClick();
            }

        });

        seekBar = (SeekBar) findViewById(R.id.seekBarSaturation);

        mPath = getIntent().getStringExtra("selectIma");

        brightness = 0;
        brightness_before = 0;

        // Starts in the 4:3 landscape crop. The orientation menu switches between 4:3 and 3:4.
        mView.setAspectRatio(4, 3);

        loadSourceAsync();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the slider position to a signed brightness with 60 as the neutral
                // point, so progress 85 means +25.
                brightness = progress - 60;

                // Only the not-yet-applied change is previewed, because cachebmp already holds the
                // applied brightness. For example, with brightness_before 10 and progress 85 the
                // value is 25-10 = 15.
                int value = brightness - brightness_before;

                ColorMatrix cMatrix = new ColorMatrix();
                // Row-major 4x5 color matrix: identity on R, G, B and A, with value added as the
                // offset in the fifth column of the first three rows. Each channel shifts by the
                // same amount on the 0..255 scale.
                cMatrix.set(
                        new float[]{
                                1, 0, 0, 0, value, 0, 1, 0, 0,
                                value, 0, 0, 1, 0, value, 0, 0, 0, 1, 0
                        }
                );

                // Each slider step draws a fresh full-size copy of the snapshot into the cover
                // view. mView and editbmp stay untouched until Next applies the change.
                Bitmap bmp = Bitmap.createBitmap(cachebmp.getWidth(), cachebmp.getHeight(), Bitmap.Config.ARGB_8888);
                android.graphics.Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));

                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(cachebmp, 0, 0, paint);

                mCoverView.setImageBitmap(bmp);
            }
        });

        mPref = Preferences.getInstance();
        mPixer = PixerDataTracker.getInstance(this);
        mSelectedMacAddressList = new ArrayList<String>();

        mFrameList = getIntent().getStringArrayExtra("frameList");
        // Without a frameList extra the user must pick frames first, and onNextClick stays in that
        // state until at least one is chosen.
        if (mFrameList == null) {
            mIsFrameSelected = false;
            if (!NetUtils.isNetworkAvailable(this)) {
                mFrameBar.showUnavailable();
            } else {
                mFrameBar.update();
                // When exactly one device is known, it is preselected, so Next can proceed without
                // a tap on the bar.
                if (Devices.mDevices.size() == 1) {
                    Devices.Device d = Devices.mDevices.values().iterator().next();
                    mSelectedMacAddressList.add(d.mac);
                    mFrameBar.setFrameSelected(d.mac, true);
                }
            }
        } else {
            // Frames were chosen by the caller, so the selector layer is hidden and Next goes
            // straight to editing or sharing.
            findViewById(R.id.frame_selector_layer).setVisibility(View.GONE);
            mIsFrameSelected = true;
        }

        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);
    }

    Preferences mPref;
    private PixerDataTracker mPixer;

    @Override
    protected void onResume() {
        super.onResume();
        mEffectView.onResume();

        // The tutorial message stays hidden only when the tutorial is skipped and the user type is
        // not 2. Type 2 always sees it.
        if (mPref.getSkipTutor() && mPref.getUserType() != 2) {
            findViewById(R.id.tutorial_04_messgae).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.tutorial_04_messgae).setVisibility(View.VISIBLE);
        }

        // Checked on every resume, so Next follows the network state each time the screen returns.
        mNextButton.setEnabled(NetUtils.isNetworkAvailable(this));

        // For user type 2 the screen closes when the remaining login time runs out: it finishes at
        // once when none is left, or otherwise schedules the timeout message for the remaining
        // milliseconds.
        if (mPref.getUserType() == 2) {
            long remain = mPixer.getGuestLoginRemainingTimeMs();
            if (remain == 0) {
                finish();
            } else {
                mHandler.sendEmptyMessageDelayed(EVENT_GUEST_TIMEOUT, remain);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEffectView.onPause();
        // Drops the pending timeout, so it cannot fire while paused. onResume schedules it again
        // from the freshly read remaining time.
        mHandler.removeMessages(EVENT_GUEST_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEffectContext != null) {
            mEffectContext.release();
        }
    }

    /**
     * Returns from any edit mode to the main editing state. It clears every mode flag, so the Next
     * and Back branches see no mode active until a tool is chosen again.
     */
    void restoreUIStatus() {
        mIsEditing = false;

        mTitle.setText(R.string.edit);
        mNextButton.setText(R.string.next_step);

        mView.Touch = true;
        mView.TouchSingle = true;

        mOO.setVisibility(View.VISIBLE);
        EditTool.setVisibility(View.VISIBLE);
        LightView.setVisibility(View.GONE);
        FilterTool.setVisibility(View.GONE);
        RotateTool.setVisibility(View.GONE);
        mDoodleLine.setVisibility(View.GONE);
        mThickness.setVisibility(View.GONE);

        mView.Doodle = false;

        Brightness = Doodle = Filter = Rotate = false;


    }

    @Override
    public void onBackPressed() {
        if (mIsEditing) {
            Log.d(TAG, "Light View Cover GONE~" + brightness);

            // Back discards only the current mode's preview. The Photo state is reverted per mode
            // before editbmp is shown again below.
            if (Doodle) {
                mView.cancelDoodlePath();
            } else {
                if (Brightness) {
                    // Moving the slider back fires onProgressChanged, which sets brightness back
                    // to brightness_before.
                    seekBar.setProgress(brightness_before + 60);
                    mCoverView.setVisibility(View.GONE);
                } else if (Rotate) {
                    // Clears the pending quarter turns and mirror, so applyRotation would do
                    // nothing for them. The preview in edit2bmp is dropped when editbmp is shown
                    // below.
                    mPhoto.direction = 0;
                    mPhoto.flip = 0;
                    mView.cancelRotate();
                } else if (Filter && mCurrentSelectedFilter != mLastSelectedFilter) {
                    mCurrentSelectedFilter.setSelected(false);
                    mLastSelectedFilter.setSelected(true);
                    mCurrentSelectedFilter = mLastSelectedFilter;
                    for (int i = 0; i < filterIds.length; i++) {
                        if (filterIds[i] == mLastSelectedFilter.getId()) {
                            mPhoto.filter = i;
                        }
                    }
                }
            }

            // editbmp was never replaced inside the mode (brightness, rotate and filter only write
            // it on apply), so showing it discards the preview.
            mView.setBitmap(editbmp);
            restoreUIStatus();
        } else {
            finish();
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onNextClick(View v) {
        // Next works as a three-stage control: confirm the frame selection, else apply the active
        // edit, else go to sharing.
        if (!mIsFrameSelected) {
            if (mSelectedMacAddressList.size() > 0) {
                findViewById(R.id.frame_selector_layer).setVisibility(View.GONE);
                mFrameList = mSelectedMacAddressList.toArray(new String[mSelectedMacAddressList.size()]);
                mIsFrameSelected = true;
            }
        } else if (mIsEditing) {
            // Applies brightness only when it changed. The regenerated editbmp takes the new level
            // because grayBmp adds the activity's brightness field to every pixel.
            if (Brightness) {
                int value = brightness - brightness_before;
                if (value != 0) {
                    showWaitingDialog();
                    mPhoto.setBrightness(brightness);
                    mView.updatePathColor(value);
                    editbmp = mPhoto.grayBmp();
                    mView.setBitmap(editbmp);
                    brightness_before = brightness;
                    mCoverView.setVisibility(View.GONE);
                    dismissWaitingDialog();
                }
            } else if (Doodle) {
                mView.applyDoodlePath();
                mView.invalidate();
            } else if (Rotate) {
                // The image is rotated and mirrored for real here. applyRotation then asks for a
                // re-render, whose posted update replaces editbmp.
                mPhoto.applyRotation();
                mView.applyDoodleRotation();
                mView.invalidate();
            } else if (Filter) {
                // edit2bmp already holds the image with the chosen filter, and recording the
                // button as last applied makes later Back presses keep it.
                editbmp = edit2bmp;
                if (mLastSelectedFilter != mCurrentSelectedFilter) {
                    mLastSelectedFilter = mCurrentSelectedFilter;
                }
                mView.invalidate();
            }
            restoreUIStatus();
        } else {
            // The bitmap goes to ShareActivity through its static sharebitmap field, while the
            // frame addresses travel as the "frameList" extra.
            ShareActivity.sharebitmap = this.mView.getImageToPF();
            Intent intent = new Intent();
            intent.putExtra("frameList", mFrameList);
            intent.setClass(this, ShareActivity.class);
            startActivity(intent);
        }
    }

    public void onOrientationClick(View v) {
        if (mOrientationMenu == null) {
            LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_menu, null, false);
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
                        v = getLayoutInflater().inflate(R.layout.drop_down_list_item, parent, false);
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

                    // Only a real change of orientation updates the crop ratio. The button's
                    // selected state records the portrait (3:4) choice.
                    if (position == 0 && mOrientation.isSelected()) {
                        mOrientation.setSelected(false);
                        mView.setAspectRatio(4, 3);
                    } else if (position == 1 && !mOrientation.isSelected()) {
                        mOrientation.setSelected(true);
                        mView.setAspectRatio(3, 4);
                    }
                }
            });
            mOrientationMenu = new PopupWindow(this);
            mOrientationMenu.setContentView(ll);
            mOrientationMenu.setFocusable(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mOrientationMenu.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mOrientationMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                mOrientationMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            mOrientationMenu.setBackgroundDrawable(getResources().getDrawable(R.color.black_70));
        }
        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        // Anchors the popup to the bottom of the screen, offset so that its lower edge sits at the
        // top of the tapped button.
        mOrientationMenu.showAtLocation(v, Gravity.BOTTOM, 0, screenSize.y - loc[1]);
    }

    public void onOptimizeClick(View v) {
        if (mOptimizeMenu == null) {
            LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_menu, null, false);
            ListView listView = (ListView) ll.findViewById(R.id.list_view);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return 3;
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
                        v = getLayoutInflater().inflate(R.layout.drop_down_list_item, parent, false);
                    }

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    TextView text = (TextView) v.findViewById(R.id.item_text);

                    if (position == 0) {
                        text.setText(R.string.adjust_none);
                        icon.setImageResource(R.drawable.icon_magic_pen);
                    } else if (position == 1) {
                        text.setText(R.string.adjust_portrait);
                        icon.setImageResource(R.drawable.icon_portrait_filter);
                    } else if (position == 2) {
                        text.setText(R.string.adjust_landscape);
                        icon.setImageResource(R.drawable.icon_landscape_filter);
                    }

                    return v;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mOptimizeMenu.dismiss();

                    if (position == 0) {
                        mOptimize.setBackgroundResource(R.drawable.btn_magic_pen);
                    } else if (position == 1) {
                        mOptimize.setBackgroundResource(R.drawable.btn_portrait_filter);
                    } else if (position == 2) {
                        mOptimize.setBackgroundResource(R.drawable.btn_landscape_filter);
                    }

                    // Stores the optimize choice as the list position (0, 1 or 2) that onDrawFrame
                    // and Photo.grayBmp branch on. It is skipped until loading has created mPhoto.
                    if (mPhoto != null) {
                        mPhoto.setOptimize(position);
                    }
                }
            });
            mOptimizeMenu = new PopupWindow(this);
            mOptimizeMenu.setContentView(ll);
            mOptimizeMenu.setFocusable(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mOptimizeMenu.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mOptimizeMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                mOptimizeMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            mOptimizeMenu.setBackgroundDrawable(getResources().getDrawable(R.color.black_70));
        }
        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        mOptimizeMenu.showAtLocation(v, Gravity.BOTTOM, 0, screenSize.y - loc[1]);
    }

    public void onRotatesClick(View v) {
        mIsEditing = true;
        mNextButton.setText(R.string.apply);
        mView.Touch = false;
        mView.TouchSingle = false;
        mView.invalidate();
        mOO.setVisibility(View.GONE);
        EditTool.setVisibility(View.GONE);
        RotateTool.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.rotate);
        Rotate = true;
        // The rotate preview starts from the applied image, and each rotate or flip button
        // rebuilds edit2bmp from itself.
        edit2bmp = editbmp;
    }

    public void onLightClick(View v) {
        // Puts the slider at the applied brightness, so opening the tool shows no pending change.
        seekBar.setProgress(brightness + 60);
        mIsEditing = true;
        mNextButton.setText(R.string.apply);
        mView.Touch = false;
        mView.TouchSingle = false;
        mOO.setVisibility(View.GONE);
        EditTool.setVisibility(View.GONE);
        LightView.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.light);
        Brightness = true;
        // Snapshot of the current crop that the slider preview draws from. The black cover view
        // hides mView while adjusting.
        cachebmp = mView.getCropImage();
        mCoverView.setBackgroundColor(Color.parseColor("#000000"));
        mCoverView.setVisibility(View.VISIBLE);
        mCoverView.setImageBitmap(cachebmp);
    }

    public void onFilterClick(View v) {
        mIsEditing = true;
        mNextButton.setText(R.string.apply);
        mView.Touch = false;
        mView.TouchSingle = false;
        mView.invalidate();
        mOO.setVisibility(View.GONE);
        EditTool.setVisibility(View.GONE);
        FilterTool.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.filter);
        Filter = true;
        edit2bmp = editbmp;

        new AsyncTask<Void, Integer, Void>() {
            StateListDrawable[] states;

            @Override
            protected Void doInBackground(Void... params) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The cast binds to density before the multiply, so density 2.625 gives 2*30 = 60
                // pixels for the thumbnail side.
                int width = (int) dm.density * 30;
                int w = mPhoto.width;
                int h = mPhoto.height;
                // Scales the photo so its shorter side is about the thumbnail side. For example,
                // 2000x1500 with width 90 gives scale 16 and a 125x93 bitmap.
                int scale = Math.min(w, h) / width;
                states = new StateListDrawable[filterIds.length];
                w /= scale;
                h /= scale;

                Bitmap origin = Bitmap.createScaledBitmap(mPhoto.source, w, h, false);
                // Negative offsets centre the scaled image over the square, so with 125x93 in 90
                // the offsets are -17 and -1 and the overflow is cut off.
                int x = (width - w) / 2;
                int y = (width - h) / 2;

                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAntiAlias(true);
                // SRC_IN keeps the photo only where the white rounded rectangle was drawn first,
                // giving the thumbnail rounded corners.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                final float[] outerR = new float[]{15, 15, 15, 15, 15, 15, 15, 15};
                ShapeDrawable round = new ShapeDrawable(new RoundRectShape(outerR, null, null));
                round.getPaint().setColor(Color.WHITE);
                round.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
                round.setBounds(0, 0, width, width);

                int strokeWidth = 4;
                for (int i = 0; i < filterIds.length; i++) {
                    // Each thumbnail uses the filter's weights on the unoptimized source and also
                    // adds the current brightness.
                    Bitmap bmp = grayBmp(channelWeights[i][0], channelWeights[i][1], channelWeights[i][2], origin);

                    final Bitmap sqrtBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                    Canvas drawCanvas = new Canvas(sqrtBmp);
                    drawCanvas.drawARGB(0, 0, 0, 0);

                    round.draw(drawCanvas);
                    drawCanvas.drawBitmap(bmp, x, y, paint);

                    final BitmapDrawable thumb = new BitmapDrawable(getResources(), sqrtBmp);

                    ShapeDrawable rectChecked = new ShapeDrawable(new RoundRectShape(outerR, null, null));
                    rectChecked.getPaint().setColor(0xffbed62f);
                    rectChecked.getPaint().setStyle(Paint.Style.STROKE);
                    rectChecked.getPaint().setStrokeWidth(strokeWidth);
                    rectChecked.setIntrinsicWidth(width);
                    rectChecked.setIntrinsicHeight(width);

                    Drawable[] drawableArray = {thumb, rectChecked};
                    LayerDrawable layerChecked = new LayerDrawable(drawableArray);

                    ShapeDrawable rectUnchecked = new ShapeDrawable(new RoundRectShape(outerR, null, null));
                    rectUnchecked.getPaint().setColor(Color.WHITE);
                    rectUnchecked.getPaint().setStyle(Paint.Style.STROKE);
                    rectUnchecked.getPaint().setStrokeWidth(strokeWidth);
                    rectUnchecked.setIntrinsicWidth(width);
                    rectUnchecked.setIntrinsicHeight(width);

                    Drawable[] drawableArray2 = {thumb, rectUnchecked};
                    LayerDrawable layerUnchecked = new LayerDrawable(drawableArray2);

                    // The selected state shows a green border around the thumbnail, and the empty
                    // state set matches everything else with a white border. Selected must be
                    // added first, because StateListDrawable takes the first match.
                    StateListDrawable state = new StateListDrawable();
                    state.addState(new int[]{android.R.attr.state_selected}, layerChecked);
                    state.addState(new int[]{}, layerUnchecked);
                    state.setBounds(0, 0, width, width);

                    states[i] = state;
                    // Each finished thumbnail is handed to onProgressUpdate on the UI thread, so
                    // the buttons fill in one by one.
                    publishProgress(i);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Button fn = (Button) findViewById(filterIds[values[0]]);
                fn.setCompoundDrawables(null, states[values[0]], null, null);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The first time the tool opens, "none" becomes both the applied and the current
                // filter, so later selection changes have a button to unselect.
                if (mLastSelectedFilter == null) {
                    mLastSelectedFilter = (Button) findViewById(R.id.filter_none);
                    mLastSelectedFilter.setSelected(true);
                    mCurrentSelectedFilter = mLastSelectedFilter;
                }
            }
        }.execute();
    }

    public void onDoodleClick(View v) {
        mIsEditing = true;
        mNextButton.setText(R.string.apply);
        mView.Touch = false;
        // Unlike the other modes, TouchSingle stays true while doodling.
        mView.TouchSingle = true;
        mView.Doodle = true;
        mView.invalidate();
        mOO.setVisibility(View.GONE);
        EditTool.setVisibility(View.GONE);
        mDoodleLine.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.draw);
        edit2bmp = editbmp;

        Doodle = true;
    }

    public void onPenDegree(View v) {
        if (mThickness.getVisibility() == View.GONE) {
            mThickness.bringToFront();
            mThickness.setVisibility(View.VISIBLE);
            v.setSelected(true);
        } else {
            mThickness.setVisibility(View.GONE);
            v.setSelected(false);
        }

    }

    /**
     * Rotates the preview a quarter turn and counts it in mPhoto.direction. The source is rotated
     * only when applyRotation runs on apply.
     */
    public void onRotateBtn(View v) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        int width = edit2bmp.getWidth();
        int height = edit2bmp.getHeight();
        edit2bmp = Bitmap.createBitmap(edit2bmp, 0, 0, width, height, matrix, true);
        mView.rotateDoodle();
        mView.setBitmap(edit2bmp);

        // direction counts clockwise quarter turns modulo 4, so a fourth press brings 3 back to 0.
        mPhoto.direction = (mPhoto.direction + 1) % 4;
    }

    public void onRotateImageLR(View v) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        edit2bmp = Bitmap.createBitmap(edit2bmp, 0, 0, edit2bmp.getWidth(), edit2bmp.getHeight(), matrix, true);
        mView.flipDoodle(1);
        mView.setBitmap(edit2bmp);

        // The state is kept as rotate-then-mirror, where applyRotation mirrors horizontally for
        // even directions and vertically for odd ones. Mirroring left-right after 90 degrees
        // equals rotating 270 and mirroring vertically, so 1 and 3 swap.
        mPhoto.flip = (mPhoto.flip + 1) % 2;
        if (mPhoto.direction == 1) {
            mPhoto.direction = 3;
        } else if (mPhoto.direction == 3) {
            mPhoto.direction = 1;
        }
    }

    public void onRotateImageUD(View v) {
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        edit2bmp = Bitmap.createBitmap(edit2bmp, 0, 0, edit2bmp.getWidth(), edit2bmp.getHeight(), matrix, true);
        mView.flipDoodle(2);
        mView.setBitmap(edit2bmp);

        // A vertical mirror equals a 180-degree turn followed by a horizontal mirror, so for even
        // directions 0 and 2 swap while flip toggles.
        mPhoto.flip = (mPhoto.flip + 1) % 2;
        if (mPhoto.direction == 0) {
            mPhoto.direction = 2;
        } else if (mPhoto.direction == 2) {
            mPhoto.direction = 0;
        }
    }

    public void onFiltersClick(View v) {
        switch (v.getId()) {
            case R.id.filter_none:
                // Photo.grayBmp(int) also stores the filter in mPhoto, which Back and later
                // grayBmp calls rely on.
                edit2bmp = mPhoto.grayBmp(FILTER_NONE);
                break;

            case R.id.filter_yellow:
                edit2bmp = mPhoto.grayBmp(FILTER_YELLOW);
                break;

            case R.id.filter_orange:
                edit2bmp = mPhoto.grayBmp(FILTER_ORANGE);
                break;

            case R.id.filter_red:
                edit2bmp = mPhoto.grayBmp(FILTER_RED);
                break;

            case R.id.filter_green:
                edit2bmp = mPhoto.grayBmp(FILTER_GREEN);
                break;

            case R.id.filter_blue:
                edit2bmp = mPhoto.grayBmp(FILTER_BLUE);
                break;

            case R.id.filter_ir:
                edit2bmp = mPhoto.grayBmp(FILTER_IR);
                break;
        }

        mView.setBitmap(edit2bmp);

        // Moves the selected highlight to the tapped button. mLastSelectedFilter is left alone, so
        // Back can still return to it.
        if (mCurrentSelectedFilter != v) {
            mCurrentSelectedFilter.setSelected(false);
            mCurrentSelectedFilter = (Button) v;
            mCurrentSelectedFilter.setSelected(true);
        }
    }

    private BitmapFactory.Options createOption(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads outWidth and outHeight without allocating pixels, and the
        // second pass uses the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The target is 1872x1404. calculateInSampleSize swaps it for portrait sources.
        options.inSampleSize = calculateInSampleSize(options, 1872, 1404);
        options.inJustDecodeBounds = false;

        return options;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Portrait or square sources compare against the swapped target, so a 3000x4000 image is
        // checked against 1404x1872.
        if (width <= height) {
            int temp = reqWidth;
            reqWidth = reqHeight;
            reqHeight = temp;
        }

        int inSampleSize = 2;

        // Doubles the trial size while both halved dimensions still exceed the target. For
        // example, 4000x3000 passes at 2 (2000>1872, 1500>1404) and fails at 4.
        while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }

        // Returns the last power of two that still passed, 2 in the example, or 1 when even
        // halving fails, so the decoded image never falls below the target unless it was already
        // smaller.
        return inSampleSize / 2;

    }

    /**
     * Uses the first byte of each 4-byte pixel as the gray level. It quantizes to 16 levels with
     * error diffusion and packs two levels per output byte, turning portrait input a quarter turn
     * counterclockwise.
     */
    public static byte[] eternityImage(Bitmap bmp) {
        int bytes = bmp.getByteCount();
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        ByteBuffer buffer1 = ByteBuffer.allocate(bytes);
        bmp.copyPixelsToBuffer(buffer1);
        byte[] array = buffer1.array();

        // One byte per pixel, since the input holds 4 bytes per pixel.
        ByteBuffer buffer2 = ByteBuffer.allocate(bytes / 4);
        byte[] Gray8Array = buffer2.array();

        int err[] = new int[width];

        int i, j;
        int r;
        int q;
        int Index;
        int Gray8Index;
        for (i = 0; i < height; i++) {
            for (j = 0; j < width; j++) {
                Index = j * 4 + width * i * 4;
                Gray8Index = j + width * i;
                // Adds the diffused error carried in err[j], rounded to nearest by the +2 before
                // the division by 4.
                int comp = (array[Index] & 0xff) + (err[j] + 2) / 4;

                // Rounds to the nearest of 16 levels spaced 17 apart. For example, 100 gives q 5
                // and r 15, which rounds up to q 6 with error -2.
                q = comp / 17;
                r = comp % 17;

                if (r > 8) {
                    ++q;
                    r -= 17;
                }

                // Carried error can push the level outside 0..15, for example 255 plus positive
                // error, so it is logged and clamped.
                if (q < 0 || 15 < q) {
                    Log.d(TAG, "dither error! q=" + q);
                    if (q < 0) q = 0;
                    else q = 15;
                }
                Gray8Array[Gray8Index] = (byte) q;

                // err holds a single row. The residual goes 2/4 to the right neighbour in this
                // row, and 1/4 each to the pixel below and below-left through err[j] and err[j-1].
                err[j] = r;
                if (j > 0) {
                    err[j - 1] += r;
                }
                if (j + 1 < width) {
                    err[j + 1] += r * 2;
                }
            }
        }


        // Two 4-bit levels per byte, so half a byte per pixel.
        ByteBuffer buffer3 = ByteBuffer.allocate((bytes / 4) / 2);
        byte[] Gray4Array = buffer3.array();
        int finalData;
        // Landscape rows are packed in place. The even column goes in the low nibble and the odd
        // column in the high nibble, and helfWidth bytes are written per row.
        if (width > height) {
            int lowIndex;
            int helfWidth = width / 2;
            int highIndex;
            for (i = 0; i < height; i++) {
                for (j = 0; j < helfWidth; j++) {
                    lowIndex = width * i + j * 2;
                    highIndex = lowIndex + 1;
                    Index = j + i * helfWidth;
                    finalData = ((Gray8Array[highIndex] & 0xff) << 4) + ((Gray8Array[lowIndex]) & 0xff);
                    Gray4Array[Index] = (byte) finalData;
                }
            }
        } else {
            // After the swap, width and height are the source's height and width. Output row r is
            // source column (original width - 1 - r), and the nibble pairs are source rows 2j and
            // 2j+1.
            int lowIndex;
            int temp = width;
            width = height;
            height = temp;
            int helfWidth = width / 2;
            int highIndex;
            for (i = height - 1; i >= 0; i--) {
                for (j = 0; j < helfWidth; j++) {
                    lowIndex = i + height * j * 2;
                    highIndex = lowIndex + height;
                    // Writing rows in reverse column order turns the portrait image a quarter turn
                    // counterclockwise, so the output is laid out wide like the landscape case.
                    Index = j + (height - 1 - i) * helfWidth;
                    finalData = ((Gray8Array[highIndex] & 0xff) << 4) + ((Gray8Array[lowIndex]) & 0xff);
                    Gray4Array[Index] = (byte) finalData;
                }
            }
        }

        return Gray4Array;
    }

    private Bitmap loadSource() {
        BitmapFactory.Options op = createOption(mPath);
        Bitmap b = BitmapFactory.decodeFile(mPath, op);

        Matrix matrix = null;
        try {
            ExifInterface exif = new ExifInterface(mPath);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1);

            // EXIF orientations 6, 3 and 8 are the upright image turned 90, 180 and 270 degrees,
            // and the matrix applies that turn. Any other value, or a failed EXIF read, leaves the
            // decode as is.
            if (orientation == 6) {
                matrix = new Matrix();
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix = new Matrix();
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix = new Matrix();
                matrix.postRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Fits the larger side to 3379 with one uniform factor. For example, 4000x2000 scales by
        // 0.84475 to about 3379x1690.
        int GL_MAX_TEXTURE_SIZE = 3379;
        if (b.getWidth() > GL_MAX_TEXTURE_SIZE || b.getHeight() > GL_MAX_TEXTURE_SIZE) {
            float w_scale = (float) GL_MAX_TEXTURE_SIZE / b.getWidth();
            float h_scale = (float) GL_MAX_TEXTURE_SIZE / b.getHeight();
            float scale = w_scale < h_scale ? w_scale : h_scale;

            if (matrix == null) {
                matrix = new Matrix();
            }
            matrix.postScale(scale, scale);
        }

        // The rotation and scale are applied in one pass, and only when one of them is needed.
        if (matrix != null) {
            int width = b.getWidth();
            int height = b.getHeight();
            b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
        }

        return b;
    }

    /**
     * The waiting dialog shown here is dismissed by the UI update that onDrawFrame posts after the
     * first render of the new Photo.
     */
    void loadSourceAsync() {
        showWaitingDialog();

        new AsyncTask<Void, Void, Void>() {

            Bitmap bmp;

            @Override
            protected Void doInBackground(Void... params) {
                bmp = loadSource();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread. The Photo starts invalid, so the requested frame builds
                // textures from it first.
                mPhoto = new Photo(bmp);

                mEffectView.requestRender();
            }
        }.execute();
    }

    /**
     * Builds a grayscale copy by weighted fixed-point sum plus the activity's brightness, clamped
     * to 0..255. It returns null if anything throws.
     */
    public Bitmap grayBmp(int redWeight, int greenWeight, int blueWeight, Bitmap bmp) {
        Bitmap finalBitmap = null;

        try {
            int bytes = bmp.getByteCount();
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            ByteBuffer buffer = ByteBuffer.allocate(bytes);
            bmp.copyPixelsToBuffer(buffer);

            byte[] array = buffer.array();

            int i, j;
            int band;
            int Index;
            for (i = 0; i < height; i++) {
                for (j = 0; j < width; j++) {
                    // Assumes 4 bytes per pixel, with the three color bytes at Index, Index+1 and
                    // Index+2 weighted in the same red, green, blue order as channelWeights.
                    Index = j * 4 + width * i * 4;

                    band = (((array[Index] & 0xff) * redWeight
                            + (array[Index + 1] & 0xff) * greenWeight
                            + (array[Index + 2] & 0xff) * blueWeight) >> 16) + brightness;

                    if (band > 255) {
                        band = 255;
                    } else if (band < 0) {
                        band = 0;
                    }

                    // Writes the same level into all three color bytes and leaves the fourth byte
                    // unchanged.
                    array[Index + 2] = array[Index + 1] = array[Index] = (byte) band;
                }

            }

            finalBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            ((Buffer) buffer).rewind();
            // The buffer position is at its end after copyPixelsToBuffer, so the rewind above is
            // needed for this copy to read from the start.
            finalBitmap.copyPixelsFromBuffer(buffer);

        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }

        return finalBitmap;
    }

    /**
     * Writes the bitmap as PNG, where the quality value has no effect, and closes the stream.
     * Flush or close failures are only logged.
     */
    public static void saveBitmap(Bitmap bmp, FileOutputStream fos) {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.d(TAG, "saveBitmap exception", e);
        }
    }

    Dialog mWaitingDialog;

    /**
     * Keeps at most one dialog. Repeated calls while it is showing do nothing, and a single
     * dismiss closes it however many times show was called.
     */
    void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = DialogUtil.waitingDialog(this, false);
            mWaitingDialog.show();
        }
    }

    void dismissWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * The tapped frame's address comes from its view tag. Selecting adds it once and deselecting
     * removes it, so the list never holds duplicates.
     */
    public void onFrameClick(View v) {
        String addr = (String) v.getTag();

        ImageView iv = (ImageView) v.findViewById(R.id.frame_button);
        boolean select = !iv.isSelected();
        iv.setSelected(select);

        if (select && !mSelectedMacAddressList.contains(addr)) {
            mSelectedMacAddressList.add(addr);
        } else {
            mSelectedMacAddressList.remove(addr);
        }

        mFrameBar.update(mSelectedMacAddressList, false);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context. The old effect context is released, and the
        // Photo's textures must be rebuilt on the next frame.
        if (mEffectContext != null) {
            mEffectContext.release();
        }
        mEffectContext = EffectContext.createWithCurrentGlContext();
        if (mPhoto != null) {
            mPhoto.invalid = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged");
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs on the GL thread. Textures are created here because the effect context and GL calls
        // belong to this thread.
        if (mPhoto != null) {
            if (mPhoto.invalid) {
                mPhoto.initTextures();
                mPhoto.invalid = false;
            }

            // Optimize 0 runs the portrait chain and 2 the landscape chain. 1 runs no effect, and
            // grayBmp then reads the unprocessed source.
            if (mPhoto.optimize == 0) {
                mPhoto.portrait();
            } else if (mPhoto.optimize == 2) {
                mPhoto.landscape();
            }

            // Bitmap and view updates are posted to mView's UI thread. This also ends the waiting
            // dialog begun by whatever requested the render.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    editbmp = mPhoto.grayBmp();
                    mView.setBitmap(editbmp);
                    mCoverView.setVisibility(View.GONE);
                    dismissWaitingDialog();
                }
            });
        }
    }

    /**
     * Holds the working image and the edit state that onDrawFrame and the grayBmp calls read. The
     * texture ids are valid only on the GL thread and only while invalid is false.
     */
    class Photo {
        Bitmap source;
        Bitmap optimizedBmp;

        int textureSrc;
        int textureTmp;
        int textureDst;
        int width;
        int height;

        int filter;
        int optimize;
        int direction;
        int flip;
        int brightness;

        /**
         * True means the textures no longer match source or the GL context, so the next
         * onDrawFrame rebuilds them.
         */
        boolean invalid = true;

        public Photo(Bitmap bmp) {
            setBitmap(bmp);
        }

        /**
         * Replacing the source marks the textures stale and shows the dialog that the next frame's
         * posted update dismisses.
         */
        void setBitmap(Bitmap bmp) {
            showWaitingDialog();
            source = bmp;
            invalid = true;
        }

        /**
         * Frees the previous texture ids before making new ones. It records the source size used
         * by the effect passes and rotation, and does nothing until the GL side has an effect
         * context.
         */
        void initTextures() {
            if (mEffectContext != null && source != null) {
                clear();
                textureSrc = OpenGLESUtil.createTexture(source);
                width = source.getWidth();
                height = source.getHeight();
                textureDst = OpenGLESUtil.createTexture();
                textureTmp = OpenGLESUtil.createTexture();
            }
        }

        /**
         * A change of type shows the waiting dialog and re-renders. When switching to 0, the old
         * optimized bitmap is recycled before portrait() makes a new one.
         */
        void setOptimize(int type) {
            if (optimize != type) {
                optimize = type;
                showWaitingDialog();
                if (type == 0 && optimizedBmp != null) {
                    optimizedBmp.recycle();
                    optimizedBmp = null;
                }
                mEffectView.requestRender();
            }
        }

        Bitmap grayBmp() {
            int r = channelWeights[filter][0];
            int g = channelWeights[filter][1];
            int b = channelWeights[filter][2];
            // Optimize 1 uses the untouched source. Other values use optimizedBmp, which the GL
            // pass fills.
            return EditActivity.this.grayBmp(r, g, b, optimize == 1 ? source : optimizedBmp);
        }

        Bitmap grayBmp(int filter) {
            this.filter = filter;
            return grayBmp();
        }

        Bitmap saveTexture() {
            return OpenGLESUtil.getBitmapFromTexture(textureDst, width, height);
        }

        void setBrightness(int b) {
            if (brightness != b) {
                brightness = b;
            }
        }

        /**
         * Turns the stored quarter turns and mirror into real pixels in source and, unless
         * optimize is 1, optimizedBmp. It then resets the state and re-renders from the new
         * source.
         */
        void applyRotation() {
            if (direction != 0) {
                Matrix matrix = new Matrix();
                // Positive angles in android.graphics.Matrix turn clockwise on screen, matching
                // onRotateBtn.
                matrix.postRotate(direction * 90);
                source = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
                if (optimize != 1) {
                    optimizedBmp = Bitmap.createBitmap(optimizedBmp, 0, 0, width, height, matrix, true);
                }
            }

            if (flip != 0) {
                Matrix matrix = new Matrix();
                if (direction == 0 || direction == 2) {
                    matrix.setScale(-1, 1);
                } else {
                    // After an odd number of quarter turns the source's sides are swapped, so the
                    // size is re-read before cropping the mirrored copy. Even turns keep the old
                    // size.
                    width = source.getWidth();
                    height = source.getHeight();
                    matrix.setScale(1, -1);
                }
                source = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
                if (optimize != 1) {
                    optimizedBmp = Bitmap.createBitmap(optimizedBmp, 0, 0, width, height, matrix, true);
                }
            }

            // Clearing the textures and setting invalid makes the next frame rebuild them from the
            // rotated source and rerun the optimize chain.
            if (direction != 0 || flip != 0) {
                clear();
                direction = 0;
                flip = 0;
                invalid = true;
                showWaitingDialog();
                mEffectView.requestRender();
            }
        }

        /**
         * Ping-pongs through the three textures (sharpen src to dst, contrast dst to tmp,
         * brightness tmp to dst) and reads dst back as the optimized bitmap. landscape uses the
         * same path with stronger sharpen and contrast.
         */
        void portrait() {
            OpenGLESUtil.sharpen(mEffectContext, textureSrc, textureDst, width, height, 0.3f);
            OpenGLESUtil.contrast(mEffectContext, textureDst, textureTmp, width, height, 1.1f);
            OpenGLESUtil.brightness(mEffectContext, textureTmp, textureDst, width, height, 0.1f);
            optimizedBmp = mPhoto.saveTexture();
        }

        void landscape() {
            OpenGLESUtil.sharpen(mEffectContext, textureSrc, textureDst, width, height, 0.5f);
            OpenGLESUtil.contrast(mEffectContext, textureDst, textureTmp, width, height, 1.3f);
            OpenGLESUtil.brightness(mEffectContext, textureTmp, textureDst, width, height, 0.1f);
            optimizedBmp = mPhoto.saveTexture();
        }

        /**
         * Hands all three texture ids to OpenGLESUtil.clearTexture. It is called before new
         * textures are created and after applyRotation, so it must run where those ids are valid.
         */
        void clear() {
            int[] textures = {textureSrc, textureTmp, textureDst};
            OpenGLESUtil.clearTexture(textures);
        }
    }
}
