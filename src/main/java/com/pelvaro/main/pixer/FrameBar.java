/*
 * Shows a horizontally scrolling strip with one card per device in Devices.mDevices that passes
 * the filters. Cards are sorted favorites first, then owned, and an optional "add" card comes
 * last. The bar holds either a LinearLayout of cards or an inflated message view, and mChildType
 * records which one is attached: update switches back to the cards and showUnavailable switches to
 * the message. update reuses existing card views by position, inflates only the extra ones and
 * drops leftovers. When a selection is given, update disables cards whose link kind (local network
 * or cloud) differs from that of the first selected device.
 */
package com.pelvaro.main.pixer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FrameBar extends HorizontalScrollView {
    private static final String TAG = "FrameBar";

    /**
     * These two values mean both a device's link kind and which child the bar currently shows.
     */
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_CLOUD = 2;

    private LinearLayout mContainer;
    private View mUnavailable;
    private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
    );
    private boolean showAddIcon = false;
    private boolean showType = false;
    // 1 while the frame list is shown, 2 while the unavailable view is shown
    private int mChildType = 0;
    /**
     * Zero saturation turns the type icon grey on cards that cannot be picked.
     */
    private ColorMatrixColorFilter grayFilter;

    public FrameBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FrameBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrameBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by index, so 0 and 1 must follow the entry order of the FrameBar
        // styleable; both default to false when unset.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FrameBar, defStyleAttr, 0);
        showAddIcon = a.getBoolean(0, false);
        showType = a.getBoolean(1, false);
        a.recycle();

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        grayFilter  = new ColorMatrixColorFilter(cm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // HorizontalScrollView lets its child pick its own width, so the message view is measured
        // again at exactly the bar's width minus its margins, for example 1080 - 16 - 16 = 1048
        // px.
        if (mChildType == TYPE_CLOUD) {
            int w = getMeasuredWidth();
            // The cast holds because the view was inflated with this bar as parent, and
            // HorizontalScrollView is a FrameLayout.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mUnavailable.getLayoutParams();

            int h = getChildMeasureSpec(heightMeasureSpec, 0, lp.height);
            w = MeasureSpec.makeMeasureSpec(w - lp.getMarginStart() - lp.getMarginEnd(), MeasureSpec.EXACTLY);

            mUnavailable.measure(w, h);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These views are only built here, so update, showUnavailable and setFrameSelected need
        // the bar to have been inflated from XML first.
        mContainer = new LinearLayout(getContext());
        mContainer.setOrientation(LinearLayout.HORIZONTAL);

        // The bar is passed as parent only for layout params; showUnavailable attaches the view
        // later.
        mUnavailable = LayoutInflater.from(getContext()).inflate(R.layout.frame_bar_unavailable, this, false);
        addView(mContainer);

        mChildType = TYPE_WIFI;
    }

    void update() {
        update(null, false, false);
    }

    void update(List<String> selectedMacList, boolean showSelectedOnly) {
        update(selectedMacList, showSelectedOnly, false);
    }

    void update(List<String> selectedMacList, boolean showSelectedOnly, boolean showOwnedOnly) {
        if (mChildType == TYPE_CLOUD) {
            removeView(mUnavailable);
            addView(mContainer);
            mChildType = TYPE_WIFI;
        }

        // A type of 0 means no link-kind filter; otherwise it comes from the first selected MAC,
        // which must be a key in Devices.mDevices.
        int type = 0;
        if (selectedMacList != null && selectedMacList.size() > 0) {
            Devices.Device d = Devices.mDevices.get(selectedMacList.get(0));
            // A device counts as local if it has an NSD service record or is online on the same
            // SSID; otherwise it counts as cloud.
            type = (d.mNsdServiceInfo != null || (d.isOnline && d.isInSameSsid())) ? TYPE_WIFI : TYPE_CLOUD;
        }

        // The values are copied into a list so the sort does not touch the shared map.
        List<Devices.Device> list = new ArrayList<>(Devices.mDevices.values());
        Collections.sort(list, comparator);

        // index counts only reused old children, so new cards never raise it. With 3 old children
        // and 5 devices, 3 are reused and 2 added; with 5 old and 2 devices, 3 are removed at the
        // end.
        int index = 0;
        int oldChildCount = mContainer.getChildCount();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Devices.Device d : list) {
            // With showSelectedOnly and a null list, every device is skipped.
            if ((showSelectedOnly && (selectedMacList == null || !selectedMacList.contains(d.mac))) ||
                    (showOwnedOnly && !d.isOwner)) {
                continue;
            }
            View frame;
            if (index < oldChildCount) {
                frame = mContainer.getChildAt(index++);
            } else {
                frame = inflater.inflate(R.layout.frame_bar_item, mContainer, false);
                mContainer.addView(frame);
            }

            final ImageView icon = (ImageView) frame.findViewById(R.id.frame_button);
            final TextView nameText = (TextView) frame.findViewById(R.id.frame_name);
            final TextView descText = (TextView) frame.findViewById(R.id.frame_description);
            final ImageView tpyeIcon = (ImageView) frame.findViewById(R.id.link_Type);
            final View shadow = frame.findViewById(R.id.shadow);

            nameText.setText(d.name);
            nameText.setMaxLines(1);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (d.icon != null) {
                icon.setImageBitmap(d.icon);
            } else {
                icon.setImageBitmap(PixerIconDialog.getPixerIcon(getContext(), d.mac));
            }
            // The MAC tag lets setFrameSelected find this card.
            frame.setTag(d.mac);
            // Favorite wins over owner for the caption.
            if (d.isFavorite) {
                descText.setText(R.string.my_favorite_frame);
            } else if (d.isOwner) {
                descText.setText(R.string.my_frame);
            } else {
                descText.setText(R.string.friends_frame);
            }

            // Without showType, a reused card keeps whatever enabled and shadow state it had
            // before.
            if (showType) {
                int t = (d.mNsdServiceInfo != null || (d.isOnline && d.isInSameSsid())) ? TYPE_WIFI : TYPE_CLOUD;
                if (t == TYPE_CLOUD) {
                    tpyeIcon.setImageResource(R.drawable.icon_cloud);
                } else {
                    tpyeIcon.setImageResource(R.drawable.icon_wifi);
                }
                // If the first selected device is cloud (type 2), a local card (t 1) is disabled,
                // its icon greyed and its shadow shown.
                if (type == 0 || t == type) {
                    frame.setEnabled(true);
                    tpyeIcon.setColorFilter(null);
                    shadow.setVisibility(View.INVISIBLE);
                } else {
                    frame.setEnabled(false);
                    tpyeIcon.setColorFilter(grayFilter);
                    shadow.setVisibility(View.VISIBLE);
                }
            }

            // Each card follows the bar's own clickable setting.
            frame.setClickable(isClickable());
        }

        // The add card takes the next slot after the devices, reusing an old view when one is
        // left.
        if (showAddIcon) {
            View frame;
            if (index < oldChildCount) {
                frame = mContainer.getChildAt(index++);
            } else {
                frame = inflater.inflate(R.layout.frame_bar_item, mContainer, false);
                mContainer.addView(frame);
            }

            final ImageView icon = (ImageView) frame.findViewById(R.id.frame_button);
            final TextView nameText = (TextView) frame.findViewById(R.id.frame_name);
            final TextView descText = (TextView) frame.findViewById(R.id.frame_description);
            final ImageView tpyeIcon = (ImageView) frame.findViewById(R.id.link_Type);
            final View shadow = frame.findViewById(R.id.shadow);

            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(R.drawable.btn_add_frame);
            nameText.setText(R.string.new_frame);
            nameText.setMaxLines(2);
            // 70 dp is turned into pixels, for example 140 px at density 2.
            nameText.setWidth((int) (70 * getResources().getDisplayMetrics().density));
            descText.setText("");
            // A null tag never equals a MAC, so setFrameSelected skips this card.
            frame.setTag(null);
            frame.setEnabled(true);
            tpyeIcon.setImageResource(android.R.color.transparent);
            shadow.setVisibility(View.INVISIBLE);
        }

        // Old cards beyond the last one filled are removed.
        if (index < oldChildCount) {
            mContainer.removeViews(index, oldChildCount - index);
        }
    }

    void showUnavailable() {
        showUnavailable(getContext().getString(R.string.no_network));
    }

    /**
     * The unavailable layout's root must be a TextView for the cast below; a null message keeps
     * the previous text.
     */
    void showUnavailable(String message) {
        if (mChildType == TYPE_WIFI) {
            removeView(mContainer);
            addView(mUnavailable);
            mChildType = TYPE_CLOUD;
        }

        if (message != null) {
            ((TextView) mUnavailable).setText(message);
        }
    }

    /**
     * Does nothing while the message view is shown; mac must not be null, and only the first card
     * with that tag is changed.
     */
    void setFrameSelected(String mac, boolean selected) {
        if (mChildType == TYPE_WIFI) {
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                View frame = mContainer.getChildAt(i);
                if (mac.equals(frame.getTag())) {
                    final ImageView icon = (ImageView) frame.findViewById(R.id.frame_button);
                    icon.setSelected(selected);
                    break;
                }
            }
        }
    }

    /**
     * Ranks each device as 2 for favorite plus 1 for owned and sorts by rank from high to low, so
     * a favorite owned device (3) comes before a merely owned one (1). The difference of two
     * values in 0..3 cannot overflow.
     */
    Comparator<Devices.Device> comparator = new Comparator<Devices.Device>() {
        @Override
        public int compare(Devices.Device d1, Devices.Device d2) {
            int v1 = 0, v2 = 0;
            if (d1.isFavorite) v1 += 2;
            if (d1.isOwner) v1 += 1;
            if (d2.isFavorite) v2 += 2;
            if (d2.isOwner) v2 += 1;
            return v2 - v1;
        }
    };
}
