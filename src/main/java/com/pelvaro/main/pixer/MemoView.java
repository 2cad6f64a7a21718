/*
 * A zoomable, pannable memo page that lets the user place text boxes and freehand doodles, then
 * render the cropped page to a bitmap. Memos are stored in page units, and drawing maps them onto
 * the screen through mArea (the page's rectangle on screen) and mScale. Text changes are staged on
 * each Text and committed by setEditMode or rolled back by undo. Doodles wait in mTempPaths until
 * doodle mode ends. onTouchEvent drives panning, pinch zoom, text selection, moving and resizing,
 * and stroke capture, and reports taps to an optional Callback.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds committed memos in mMemos. They are drawn in list order, so later memos paint over earlier
 * ones.
 */
public class MemoView extends RelativeLayout {
    private final String TAG = "MemoView";
    private String mExampleString;
    private int mDefaultTextColor = Color.RED;
    private float mExampleDimension;
    private Drawable mExampleDrawable;

    private TextPaint mTextPaint;
    private Paint mPaint;
    private Paint mDoodlePaint;
    private Drawable mZoom;
    private Drawable mClose;
    private int mTextCount;
    private int mFramePadding;

    /**
     * Last position of the first pointer, in view pixels. It is updated as a drag, doodle or pinch
     * advances.
     */
    private float lastX, lastY;
    /**
     * Last position of the second pointer. It is only meaningful while a pinch (touch state 4) is
     * in progress.
     */
    private float lastX1, lastY1;
    /**
     * The host is held weakly, so this view does not keep it alive. getCallback then yields null
     * once it is collected.
     */
    private WeakReference<Callback> mCallback = null;
    private FloatDrawable mFloatDrawable;

    private int mPaperColor = Color.WHITE;
    private int mCropShadowColor = 0x80000000;

    /**
     * Largest rectangle of the mAspectW:mAspectH ratio centred in the view. It marks the region
     * that getBmp exports.
     */
    private Rect mCropBounds = new Rect();
    /**
     * Where the page currently lies in view pixels. Its left/top is the page origin, and its width
     * over the view width equals mScale after a pinch.
     */
    private RectF mArea = new RectF();
    private int mAspectW = 4, mAspectH = 3;
    
    private int mEditMode;
    static final int EDIT_NONE = 0;
    static final int EDIT_TEXT = 1;
    static final int EDIT_DOODLE = 2;

    /**
     * 0 idle, 1 pressed, 2 dragging, 3 doodling, 4 pinching, 6 ignoring the rest of the gesture.
     */
    private int mTouchState = 0;
    /**
     * 1 pressed on the focused text, 2 moving a text, 4 pressed on the resize handle, 5 pressed on
     * the close handle.
     */
    private int mTextTouchState = 0;

    private float mScale = 1.0f;
    /**
     * Rebuilt before each render as translate(mArea origin) then scale(mScale), so it maps page
     * units to view pixels.
     */
    private Matrix mMatrix = new Matrix();

    interface Memo {
        public void draw(Canvas canvas);
    }
    /**
     * Number of texts not marked deleted. addText/undo increment it and deleteText/undo decrement
     * it, and setEditMode uses zero to auto-create a first text.
     */
    private ArrayList<Memo> mMemos = new ArrayList<Memo>();
    private ArrayList<SketchPath> mTempPaths = new ArrayList<SketchPath>();
    /**
     * Stroke being drawn, still in raw view coordinates. doodle_end converts it to page units.
     */
    private SketchPath newPath;
    /**
     * Scratch path that each SketchPath.draw overwrites with its transformed copy.
     */
    private SketchPath tmpPath;

    private Text mFocusedText; // pointer
    private int mStrokeWidth = 7;
    private int mPathColor = Color.BLACK;

    /**
     * A text box whose edits stay pending in the new* and offset fields until applyChanges commits
     * them or discardChanges drops them. Its rect is kept in page units.
     */
    class Text implements Memo {
        Paint.Align newAlign;
        Paint.Align align = Paint.Align.LEFT;
        boolean isNew = true;
        boolean isModified;
        boolean isDeleted;
        boolean focused;
        String newTextString;
        String textString;
        String[] textStrings;
        /**
         * offsetX/offsetY are the pending move in page units. newTextSize of 0 means no pending
         * size change.
         */
        float offsetX, offsetY, newTextSize = 0;
        float textSize;
        /**
         * Committed centre of the box in page units. The effective centre is centre plus offset.
         */
        float centerX, centerY;
        int color;

        RectF rect = new RectF();

        /**
         * Starts at the page point under the crop centre, converting from pixels with (pixel -
         * mArea origin) / mScale. The size is chosen so it appears at mExampleDimension pixels at
         * the current zoom, with a minimum of 7.
         */
        public Text() {
            textString = getResources().getText(R.string.tap_once_edit).toString();
            textStrings = textString.split("\n");
            textSize = mExampleDimension / mScale;
            if (textSize < 7) {
                textSize = 7;
            }
            color = mDefaultTextColor;
            focused = true;
            centerX = (mCropBounds.centerX()- mArea.left) / mScale;
            centerY = (mCropBounds.centerY()- mArea.top) / mScale;
            configBounds();
        }

        /**
         * Deleted texts are skipped. This covers both the screen and getBmp, which draw texts
         * still present in mMemos.
         */
        public void draw(Canvas canvas) {
            if (isDeleted) {
                return;
            }
            // The pending size wins over the committed one, and either is multiplied by mScale to
            // get pixels.
            if (newTextSize != 0) {
                mTextPaint.setTextSize(newTextSize * mScale);
            } else {
                mTextPaint.setTextSize(textSize * mScale);
            }
            // Paints with the view's current default text color, not the per-text color field.
            mTextPaint.setColor(mDefaultTextColor);
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

            float x, y;
            // LEFT and RIGHT anchor to the padded rect edges, while CENTER anchors to the box
            // centre. Example: with rect.left 40, mScale 2, mArea.left 10 and padding 20, LEFT
            // gives x = 110.
            Paint.Align alignment = newAlign != null ? newAlign : align;
            if (alignment == Paint.Align.LEFT) {
                x = rect.left * mScale + mArea.left + mFramePadding;
            } else if (alignment == Paint.Align.RIGHT) {
                x = rect.right * mScale + mArea.left - mFramePadding;
            } else {
                x = (centerX+offsetX) * mScale + mArea.left;
            }
            mTextPaint.setTextAlign(alignment);

            // fontMetrics.top is negative, so subtracting it places the first baseline one ascent
            // below the padded top edge. Each later line is one full line height lower.
            y = rect.top * mScale + mArea.top + mFramePadding - fontMetrics.top;
            float lineH = fontMetrics.bottom - fontMetrics.top;
            for (String s : textStrings) {
                canvas.drawText(s, x, y, mTextPaint);
                y += lineH;
            }
        }

        String getText() {
            return newTextString != null ? newTextString : textString;
        }

        Paint.Align getAlign() {
            return newAlign != null ? newAlign : align;
        }

        /**
         * Movement on an axis is dropped when it would leave less than 30 units of the box inside
         * the view on that axis. Any accepted move is added to both the pending offset and rect.
         */
        void offset(float x, float y) {
            if (rect.left + x > getWidth() - 30 ||
                    rect.right + x < 30) {
                x = 0;
            }
            if (rect.top + y > getHeight() - 30 ||
                    mFocusedText.rect.bottom + y < 30) {
                y = 0;
            }
            if (x != 0 || y != 0) {
                offsetX += x;
                offsetY += y;
                rect.offset(x, y);
                isModified = true;
            }
        }

        /**
         * The drag amount is added to the pending size, with a floor of 7. Example: textSize 20
         * with amount -15 gives 5, raised to 7. If the result equals the committed size, the
         * pending value resets to 0 so nothing counts as changed.
         */
        void resize(float amount) {
            if (newTextSize == 0) {
                newTextSize = textSize + amount;
            } else {
                newTextSize += amount;
            }
            if (newTextSize < 7) {
                newTextSize = 7;
            }
            if (textSize != newTextSize) {
                mFocusedText.configBounds();
                isModified = true;
            } else {
                newTextSize = 0;
            }
        }

        /**
         * Only the pending string and the split lines change here. textString stays as it was so
         * discardChanges can restore it.
         */
        void setText(String s) {
            newTextString = s;
            textStrings = s.split("\n");
            configBounds();
            invalidate();
            isModified = true;
        }

        /**
         * Folds every pending change into the committed fields. It also clears the
         * new/modified/deleted flags, so the text is treated as existing from then on.
         */
        void applyChanges() {
            if (newTextString != null) {
                textString = newTextString;
                newTextString = null;
            }
            if (newTextSize != 0) {
                textSize = newTextSize;
                newTextSize = 0;
            }
            // rect already includes the offset, so moving the offset into the centre leaves the
            // bounds unchanged.
            centerX += offsetX;
            centerY += offsetY;
            offsetX = offsetY = 0;
            if (newAlign != null) {
                align = newAlign;
                newAlign = null;
            }
            isNew = false;
            isModified = false;
            isDeleted = false;
        }

        /**
         * Bounds are rebuilt only when something was pending. The line array is re-split from the
         * committed string because setText replaced it.
         */
        void discardChanges() {
            if (newTextString != null ||
                    newTextSize != 0 ||
                    offsetX != 0 || offsetY != 0 ||
                    newAlign != null) {
                offsetX = offsetY = 0;
                newTextSize = 0;
                newTextString = null;
                newAlign = null;
                textStrings = textString.split("\n");
                configBounds();
                invalidate();
            }
            isNew = false;
            isModified = false;
            isDeleted = false;
        }

        /**
         * Measured at the unscaled size, so rect is in page units. The half width is the widest
         * line's half plus padding, with a minimum of three paddings. Extra lines are split evenly
         * above and below the centre. Example: 3 lines of height 30 give extraH = 30.
         */
        void configBounds() {
            if (newTextSize != 0) {
                mTextPaint.setTextSize(newTextSize);
            } else {
                mTextPaint.setTextSize(textSize);
            }
            float halfW = 0;
            int nLines = 0;
            for (String s : textStrings) {
                float halfWidthPerLine = mTextPaint.measureText(s) / 2 + mFramePadding;
                ++nLines;
                if (halfW < halfWidthPerLine) {
                    halfW = halfWidthPerLine;
                }
            }
            if (halfW < mFramePadding * 3) {
                halfW = mFramePadding * 3;
            }
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
            float extraH = (fontMetrics.bottom - fontMetrics.top) * (nLines - 1) / 2;
            rect.set(centerX+offsetX - halfW,
                    centerY+offsetY + fontMetrics.top - extraH  - mFramePadding,
                    centerX+offsetX + halfW,
                    centerY+offsetY + fontMetrics.bottom + extraH + mFramePadding);
        }

        /**
         * Maps the first pointer from view pixels into page units before testing against rect.
         */
        boolean hitTest(final MotionEvent event) {
            float x = (event.getX(0) - mArea.left) / mScale;
            float y = (event.getY(0) - mArea.top) / mScale;
            return rect.contains(x, y);
        }

        /**
         * Used by onTouchEvent to divide the resize drag, so taller texts grow more slowly per
         * pixel.
         */
        int nlines() {
            return (textStrings != null) ? textStrings.length : 1;
        }
    }

    /**
     * A stroke stored in page units, with stroke width also in page units.
     */
    class SketchPath extends Path implements Memo {
        float strokeWidth;
        int color;

        /**
         * Maps the path into view pixels through mMatrix into the shared tmpPath. The stroke is
         * scaled by mScale so line weight follows the zoom.
         */
        public void draw(Canvas canvas) {
            mDoodlePaint.setColor(color);
            mDoodlePaint.setStrokeWidth(mScale * strokeWidth);
            this.transform(mMatrix, tmpPath);
            canvas.drawPath(tmpPath, mDoodlePaint);
        }
    }

    public MemoView(Context context) {
        super(context);
        init(null, 0);
    }

    public MemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MemoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the styled attributes, then builds the paints and handle drawables used by drawing and
     * hit testing.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MemoView, defStyle, 0);
        mExampleString = getResources().getString(R.string.tap_once_edit);

        // The styled color becomes the default text and frame color, otherwise red is kept.
        mDefaultTextColor = a.getColor(R.styleable.MemoView_exampleColor, mDefaultTextColor);
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        mExampleDimension = a.getDimension(R.styleable.MemoView_exampleDimension, mExampleDimension);

        if (a.hasValue(R.styleable.MemoView_exampleDrawable)) {
            mExampleDrawable = a.getDrawable(R.styleable.MemoView_exampleDrawable);
            mExampleDrawable.setCallback(this);
        }

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Zero saturation makes every text render in grey tones, whatever color is set.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        mTextPaint.setColorFilter(new ColorMatrixColorFilter(matrix));

        mPaint = new Paint();
        mPaint.setAlpha(0xff);
        mPaint.setColor(mDefaultTextColor);
        mPaint.setStyle(Paint.Style.STROKE);
        // Dashed outline (15 on, 5 off) used for the focused text's frame.
        mPaint.setPathEffect(new DashPathEffect(new float[]{15, 5}, 0));
        mPaint.setStrokeWidth(3);

        mDoodlePaint = new Paint();
        // Alpha is zero here, but each stroke's setColor call replaces the alpha before drawing.
        mDoodlePaint.setAlpha(0);
        mDoodlePaint.setStyle(Paint.Style.STROKE);
        mDoodlePaint.setAntiAlias(true);

        tmpPath = new SketchPath();

        mZoom = getResources().getDrawable(R.drawable.btn_zoom_normal);
        mClose = getResources().getDrawable(R.drawable.btn_delete_03_normal);
        // Both handles use the zoom drawable's intrinsic size. onDraw later moves them with
        // offsetTo, keeping that size.
        int w = mZoom.getIntrinsicWidth();
        int h = mZoom.getIntrinsicHeight();
        mZoom.setBounds(0, 0, w, h);
        mClose.setBounds(0, 0, w, h);

        // Ten density-independent pixels converted to device pixels.
        mFramePadding = (int)(10 * getResources().getDisplayMetrics().density);

        invalidateTextPaintAndMeasurements();

        mFloatDrawable = new FloatDrawable(getContext());
        mFloatDrawable.setColor(Color.LTGRAY);
    }

    /**
     * Recomputes the crop rectangle only when the ratio actually changes.
     */
    public void setAspectRatio(final int w, final int h) {
        if (mAspectW == w && mAspectH == h) {
            return;
        }
        mAspectW = w;
        mAspectH = h;
        configBounds();
        invalidate();
    }

    /**
     * Only three transitions do extra work: leaving text mode commits edits and drops deleted
     * texts, leaving doodle mode commits the pending strokes, and entering text mode ensures one
     * text exists. Any other change just switches the mode.
     */
    public void setEditMode(int m) {
        if (mEditMode == EDIT_TEXT && m == EDIT_NONE) {
            // An explicit iterator is used so deleted texts can be removed while iterating.
            Iterator itr = mMemos.iterator();
            while (itr.hasNext()) {
                Memo d = (Memo) itr.next();
                if (d instanceof Text) {
                    Text t = (Text) d;
                    if (t.isDeleted) {
                        itr.remove();
                    } else {
                        t.applyChanges();
                    }
                }
            }
        } else if (mEditMode == EDIT_DOODLE && m == EDIT_NONE) {
            // Moved strokes keep their page coordinates, so they render unchanged after commit.
            for (SketchPath p : mTempPaths) {
                mMemos.add(p);
            }
            mTempPaths.clear();
        } else if (mEditMode == EDIT_NONE && m == EDIT_TEXT) {
            if (mTextCount == 0) {
                addText();
            }
            setFocusedTextAlign();
        }
        mEditMode = m;
    }

    public void setPaperColor(int c) {
        mPaperColor = c;
    }

    public void setCropShadowColor(int c) {
        mCropShadowColor = c;
    }

    public void setTextColor(int c) {
        mDefaultTextColor = c;
        mPaint.setColor(mDefaultTextColor);
    }

    /**
     * Drops uncommitted strokes and reverts texts. New texts are removed outright, and existing
     * texts get their pending edits discarded and any deletion reversed.
     */
    public void undo() {
        mTempPaths.clear();
        Iterator itr = mMemos.iterator();
        while (itr.hasNext()) {
            Memo d = (Memo) itr.next();
            if (d instanceof Text) {
                Text t = (Text) d;
                if (t.isNew) {
                    if (t.focused) {
                        mFocusedText = null;
                    }
                    // A new text that was already deleted had its count decremented by deleteText,
                    // so it is not decremented twice.
                    if (!t.isDeleted) {
                        --mTextCount;
                    }
                    itr.remove();
                } else {
                    if (t.isDeleted) {
                        ++mTextCount;
                        t.focused = false;
                    }
                    t.discardChanges();
                }
            }
        }
    }

    private void invalidateTextPaintAndMeasurements() {
    }

    /**
     * Resets the page to fill the view exactly, then refits the crop rectangle.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mArea.set(0, 0, w, h);
        configBounds();
    }

    /**
     * Fits the ratio to the view. Example: a 1000x600 view with 4:3 compares 2400 to 3000, takes
     * the else branch, and gives an 800x600 crop at left 100, top 0. Integer division truncates
     * fractional pixels.
     */
    private void configBounds() {
        int w = getWidth();
        int h = getHeight();
        int cropWidth, cropHeight;
        if (mAspectW * h > mAspectH * w) {
            cropWidth = w;
            cropHeight = cropWidth * mAspectH / mAspectW;
        } else {
            cropHeight = h;
            cropWidth = cropHeight * mAspectW / mAspectH;
        }
        int left = (w - cropWidth) / 2;
        int top = (h - cropHeight) / 2;
        mCropBounds.set(left, top, left + cropWidth, top + cropHeight);
        mFloatDrawable.setBounds(mCropBounds);
    }

    /**
     * Run when a pan or pinch ends. It undoes any zoom-out and then slides the page so it covers
     * the crop rectangle again.
     */
    private void checkBounds() {
        float dx = 0, dy = 0;
        boolean needUpadte = false;
        // Scaling by 1/mScale about the last pinch midpoint reverses the zoom-out. Width and
        // height are then forced to the view size to remove rounding drift.
        if (mScale < 1.0f) {
            float pivotX = (lastX1 + lastX) / 2;
            float pivotY = (lastY1 + lastY) / 2;
            // restore scaling
            Matrix m = new Matrix();
            m.setScale(1 / mScale, 1 / mScale, pivotX, pivotY);
            m.mapRect(mArea);
            mArea.right = mArea.left + getWidth();
            mArea.bottom = mArea.top + getHeight();
            mScale = 1;
            needUpadte = true;
        }
        // An exposed gap on one side is closed by shifting the page toward it. Example: mArea.left
        // 150 with crop left 100 gives dx = -50.
        if (mArea.left > mCropBounds.left) {
            dx = mCropBounds.left - mArea.left;
        } else if (mArea.right < mCropBounds.right) {
            dx = mCropBounds.right - mArea.right;
        }
        if (mArea.top > mCropBounds.top) {
            dy = mCropBounds.top - mArea.top;
        } else if (mArea.bottom < mCropBounds.bottom) {
            dy = mCropBounds.bottom - mArea.bottom;
        }
        if (dx != 0 || dy != 0) {
            mArea.offset(dx, dy);
            needUpadte = true;
        }
        if (needUpadte) {
            invalidate();
        }
    }

    /**
     * Paints the page clipped to mArea, then committed memos, pending strokes, the live stroke,
     * and finally the focused text's frame and handles. Outside the clip it draws crop shading or
     * the FloatDrawable.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.clipRect(mArea);
        canvas.drawColor(mPaperColor);
        RectF rectF = new RectF();
        mMatrix.reset();
        mMatrix.setTranslate(mArea.left, mArea.top);
        mMatrix.preScale(mScale, mScale);
        for (Memo d : mMemos) {
            d.draw(canvas);
        }
        for (SketchPath p : mTempPaths) {
            p.draw(canvas);
        }
        // The live stroke is still in view pixels, so it is drawn directly with its unscaled
        // width.
        if (newPath != null) {
            mDoodlePaint.setColor(newPath.color);
            mDoodlePaint.setStrokeWidth(newPath.strokeWidth);
            canvas.drawPath(newPath, mDoodlePaint);
        }
        // The focused text is drawn again on top so its frame and handles are not hidden by later
        // memos.
        if (mEditMode == EDIT_TEXT && mFocusedText != null) {
            mFocusedText.draw(canvas);
            mMatrix.mapRect(rectF, mFocusedText.rect);
            canvas.drawRect(rectF, mPaint);
            Rect r = mZoom.copyBounds();
            // The resize handle is centred on the frame's bottom-left corner. onTouchEvent
            // hit-tests these bounds, so a handle only becomes touchable after a draw.
            r.offsetTo((int)(rectF.left - mZoom.getIntrinsicWidth() / 2),
                    (int)(rectF.bottom - mZoom.getIntrinsicWidth() / 2));
            mZoom.setBounds(r);
            mZoom.draw(canvas);
            r = mClose.copyBounds();
            // The close handle is centred on the frame's top-right corner.
            r.offsetTo((int)(rectF.right - mClose.getIntrinsicWidth() / 2),
                    (int)(rectF.top - mClose.getIntrinsicWidth() / 2));
            mClose.setBounds(r);
            mClose.draw(canvas);
        }
        canvas.restore();
        // Outside edit modes, the area beyond the crop rectangle is shaded. In edit modes the
        // FloatDrawable is drawn over the crop bounds instead.
        if (mEditMode == EDIT_NONE) {
            canvas.save();
            canvas.clipRect(mCropBounds, Region.Op.DIFFERENCE);
            canvas.drawColor(mCropShadowColor);
            canvas.restore();
        } else {
            mFloatDrawable.draw(canvas);
        }
    }

    /**
     * Gets the example string attribute value.
     *
     * @return The example string attribute value.
     */
    public String getExampleString() {
        return mExampleString;
    }

    /**
     * Sets the view's example string attribute value.
     *
     * @param exampleString The example string attribute value to use.
     */
    public void setExampleString(String exampleString) {
        mExampleString = exampleString;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the example dimension attribute value.
     *
     * @return The example dimension attribute value.
     */
    public float getExampleDimension() {
        return mExampleDimension;
    }

    /**
     * Sets the view's example dimension attribute value. This dimension
     * is the font size of newly added texts.
     *
     * @param exampleDimension The example dimension attribute value to use.
     */
    public void setExampleDimension(float exampleDimension) {
        mExampleDimension = exampleDimension;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the example drawable attribute value.
     *
     * @return The example drawable attribute value.
     */
    public Drawable getExampleDrawable() {
        return mExampleDrawable;
    }

    /**
     * Sets the view's example drawable attribute value.
     *
     * @param exampleDrawable The example drawable attribute value to use.
     */
    public void setExampleDrawable(Drawable exampleDrawable) {
        mExampleDrawable = exampleDrawable;
    }

    /**
     * The new text becomes the only focused one, and the host is told its alignment.
     */
    public void addText() {
        if (mFocusedText != null) {
            mFocusedText.focused = false;
        }
        mFocusedText = new Text();
        mMemos.add(mFocusedText);
        ++mTextCount;
        invalidate();
        setFocusedTextAlign();
    }

    /**
     * Only marks the text deleted, so undo can restore it. setEditMode removes it when leaving
     * text mode. This requires a focused text.
     */
    public void deleteText() {
        mFocusedText.isDeleted = true;
        mFocusedText = null;
        --mTextCount;
        invalidate();
    }

    public void editText() {
        if (mEditMode == EDIT_TEXT && mFocusedText != null) {
            editText(mFocusedText);
        }
    }

    /**
     * Stages the next alignment in the cycle LEFT, CENTER, RIGHT, LEFT without committing it.
     */
    public void changeFocusedTextAlign() {
        if (mEditMode == EDIT_TEXT && mFocusedText != null) {
            switch (mFocusedText.getAlign()) {
                case LEFT:
                    mFocusedText.newAlign = Paint.Align.CENTER;
                    break;
                case CENTER:
                    mFocusedText.newAlign = Paint.Align.RIGHT;
                    break;
                case RIGHT:
                    mFocusedText.newAlign = Paint.Align.LEFT;
                    break;
                default:
                    break;
            }
            invalidate();
            setFocusedTextAlign();
        }
    }

    public void setStrokeWidth(int w) {
        mStrokeWidth = w;
    }

    public void setPathColor(int c) {
        mPathColor = c;
    }

    /**
     * The path begins at the press point in view pixels and takes the current color and width.
     */
    private void doodle_start(float x, float y) {
        newPath = new SketchPath();
        newPath.reset();
        newPath.moveTo(x, y);
        newPath.color = mPathColor;
        newPath.strokeWidth = mStrokeWidth;
    }

    /**
     * Converts the finished stroke from view pixels to page units with translate(-mArea origin)
     * then scale(view width / page width), which is 1/mScale after a pinch. Example: at mScale 2 a
     * width-7 stroke becomes 3.5 units, which draws as 7 pixels.
     */
    private void doodle_end(float x, float y) {
        newPath.lineTo(x, y);
        float scale = getWidth() / mArea.width();
        Matrix m = new Matrix();
        m.reset();
        m.setTranslate(-mArea.left, -mArea.top);
        m.postScale(scale, scale);
        newPath.transform(m);
        newPath.strokeWidth *= scale;
        mTempPaths.add(newPath);
        newPath = null;
    }

    /**
     * In doodle mode only uncommitted strokes count. Otherwise any committed memo counts.
     */
    public boolean hasUserData() {
        if (mEditMode == EDIT_DOODLE) {
            return mTempPaths.size() > 0;
        } else {
            return mMemos.size() > 0;
        }
    }

    /**
     * Renders only committed memos, with no frame, handles or pending strokes. The crop rectangle
     * is mapped onto a fixed-size bitmap whose dimensions swap for a portrait ratio.
     */
    public Bitmap getBmp() {
        int w, h;
        if (mAspectH > mAspectW) {
            h = 1872;
            w = 1404;
        } else {
            w = 1872;
            h = 1404;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Scale is taken from width alone. Example: an 800-pixel crop width gives 1872/800 = 2.34.
        float scale = w / (float) mCropBounds.width();
        canvas.scale(scale, scale);
        canvas.translate(-mCropBounds.left, -mCropBounds.top);

        canvas.drawColor(mPaperColor);
        // Uses the same page-to-view matrix as onDraw, and the canvas transform then maps view
        // pixels into the bitmap.
        mMatrix.reset();
        mMatrix.setTranslate(mArea.left, mArea.top);
        mMatrix.preScale(mScale, mScale);
        for (Memo d : mMemos) {
            d.draw(canvas);
        }
        return b;
    }

    /**
     * Minimum pixel movement before a doodle starts or gains another segment.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * A state machine over mTouchState and mTextTouchState. Every event is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float newX = event.getX();
        float newY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                    boolean update = false;
                    // first check the focused text handlers, then try overall
                    if (mEditMode == EDIT_TEXT) {
                        // Handles are tested before the text bodies so a press on a handle never
                        // reselects a text.
                        if (mFocusedText != null && mZoom.getBounds().contains((int)newX, (int)newY)) {
                            mTextTouchState = 4;
                        } else if (mFocusedText != null && mClose.getBounds().contains((int)newX, (int)newY)) {
                            mTextTouchState = 5;
                            // Breaking here leaves mTouchState at 0, so moves are ignored until
                            // release checks the close handle again.
                            break;
                        } else if (mFocusedText != null && mFocusedText.hitTest(event)) {
                            mTextTouchState = 1;
                        } else {
                            // The first non-deleted text under the finger wins. Pressing an
                            // unfocused text selects it in state 2, so an immediate drag moves it.
                            Iterator itr = mMemos.iterator();
                            while (itr.hasNext()) {
                                Memo d = (Memo) itr.next();
                                if (!(d instanceof Text)) {
                                    continue;
                                }
                                Text t = (Text) d;
                                if (t.isDeleted || !t.hitTest(event)) {
                                    continue;
                                }
                                if (t.focused) {
                                    mTextTouchState = 1;
                                    break;
                                }
                                // select the text object
                                mTextTouchState = 2;
                                t.focused = true;
                                if (mFocusedText != null) {
                                    mFocusedText.focused = false;
                                }
                                mFocusedText = t;
                                update = true;
                                break;
                            }
                        }
                    }
                    // The press point is recorded only at the start of a gesture.
                    if (mTouchState == 0) {
                        mTouchState = 1;
                        lastX = event.getX(0);
                        lastY = event.getY(0);
                    }
                    if (update) {
                        setFocusedTextAlign();
                        invalidate();
                    }
                break;
            case MotionEvent.ACTION_MOVE:
                    float dx = (float)Math.abs(newX - lastX);
                    float dy = (float)Math.abs(newY - lastY);
                    if (mTouchState == 1) {
                        if (mEditMode == EDIT_DOODLE) {
                            // A stroke starts only after the finger moves more than the tolerance
                            // and the press lay on the page.
                            if ((dx > TOUCH_TOLERANCE || dy > TOUCH_TOLERANCE)
                                    && mArea.contains(lastX, lastY)) {
                                mTouchState = 3;
                                doodle_start(lastX, lastY);
                            }
                        } else if (dx > 3 || dy > 3) {
                            mTouchState = 2;
                            if (mTextTouchState == 1) {
                                mTextTouchState = 2;
                            }
                        }
                    }
                    if (mTouchState == 2) {
                        if (dx > 1 || dy > 1) {
                            if (mTextTouchState == 2) {
                                // Finger movement is divided by mScale to become page units.
                                float offsetX = (newX - lastX) / mScale;
                                float offsetY = (newY - lastY) / mScale;
                                mFocusedText.offset(offsetX, offsetY);
                            } else if (mTextTouchState == 4) {
                                // Vertical drag is divided by the line count. Example: dragging
                                // down 30 pixels on a 3-line text adds 10 to the size.
                                float amount = (newY - lastY) / mFocusedText.nlines();
                                if (amount != 0) {
                                    mFocusedText.resize(amount);
                                }
                            } else {
                                // With no text grabbed, the drag pans the page.
                                mArea.offset(newX - lastX, newY - lastY);
                            }
                            lastX = newX;
                            lastY = newY;
                            invalidate();
                        }
                    } else if (mTouchState == 3) {
                        if (dx > TOUCH_TOLERANCE || dy > TOUCH_TOLERANCE) {
                            // Each segment curves through the previous point to the midpoint,
                            // which smooths the stroke.
                            newPath.quadTo(lastX, lastY, (lastX + newX)/2, (lastY + newY)/2);
                            lastX = newX;
                            lastY = newY;
                            invalidate();
                        }
                    } else if (mTouchState == 4) {
                        float newX1 = event.getX(1);
                        float newY1 = event.getY(1);
                        float oldWidth = Math.abs(lastX1 - lastX);
                        float oldHeight = Math.abs(lastY1 - lastY);
                        float newWidth = Math.abs(newX1 - newX);
                        float newHeight = Math.abs(newY1 - newY);
                        boolean isDependHeight;
                        // The zoom factor follows whichever finger-distance axis changed more.
                        // Example: an old width of 100 and a new width of 150 give 1.5.
                        if (Math.abs(newHeight - oldHeight) > Math.abs(newWidth - oldWidth)) {
                            isDependHeight = true;
                        } else {
                            isDependHeight = false;
                        }
                        float scale;
                        if (isDependHeight) {
                            scale = newHeight / oldHeight;
                        } else {
                            scale = newWidth / oldWidth;
                        }

                        // Shrinking is refused once the zoom would drop below 0.5. Growing is
                        // always applied.
                        if (!(scale < 1 && mScale * scale < 0.5)) {
                            float pivotX = (newX1 + newX) / 2;
                            float pivotY = (newY1 + newY) / 2;
                            Matrix m = new Matrix();
                            m.setScale(scale, scale, pivotX, pivotY);
                            // Scales about the new midpoint, then shifts by how far the midpoint
                            // moved, so the page follows the pinch.
                            m.postTranslate(pivotX - (lastX1 + lastX) / 2, pivotY - (lastY1 + lastY) / 2);
                            m.mapRect(mArea);
                            // mScale is recomputed from the page width instead of being
                            // multiplied, which keeps it consistent with mArea.
                            mScale = mArea.width() / getWidth();
                            lastX = newX;
                            lastY = newY;
                            lastX1 = newX1;
                            lastY1 = newY1;
                            invalidate();
                        }
                    }
                break;
            case MotionEvent.ACTION_UP:
                // Release order matters: a live stroke is finished first, then the close handle,
                // then a tap on the focused text. Anything else snaps the page back into place.
                if (newPath != null) {
                    doodle_end(event.getX(), event.getY());
                } else if (mTextTouchState == 5) {
                    // Deletion is only requested if the finger is still on the close handle when
                    // lifted.
                    if (mClose.getBounds().contains((int) newX, (int) newY)) {
                        deleteText(mFocusedText);
                    }
                } else if (mTextTouchState == 1) {
                    editText(mFocusedText);
                } else {
                    checkBounds();
                }
                mTouchState = 0;
                mTextTouchState = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger during a plain press starts a pinch. In any other state the rest
                // of the gesture is ignored.
                if (mTouchState == 1) {
                    mTouchState = 4;
                    lastX = event.getX(0);
                    lastY = event.getY(0);
                    lastX1 = event.getX(1);
                    lastY1 = event.getY(1);
                } else {
                    mTouchState = 6;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The live stroke is dropped, not committed, when the gesture is cancelled.
                newPath = null;
                mTouchState = 0;
                mTextTouchState = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            default:
                // Once a finger lifts mid-gesture, later moves are ignored until the final
                // release.
                mTouchState = 6;
                break;
        }
        return true;
    }

    public final void setCallback(Callback cb) {
        mCallback = new WeakReference<Callback>(cb);
    }

    public Callback getCallback() {
        return mCallback != null ? mCallback.get() : null;
    }

    private void editText(Text t) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.editText(t);
        }
    }

    private void deleteText(Text t) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.deleteText(t);
        }
    }

    /**
     * Keeps the host's alignment control in sync with the focused text's effective alignment.
     */
    private void setFocusedTextAlign() {
        Callback callback = getCallback();
        if (callback != null && mFocusedText != null) {
            callback.updateAlignButton(mFocusedText.getAlign());
        }
    }

    public interface Callback {
        public void editText(Text t);
        public void deleteText(Text t);
        public void updateAlignButton(Paint.Align align);
    }

    /**
     * An EditText with a translucent blue outline that can be dragged around its parent by
     * rewriting its margins.
     */
    class MemoEditText extends EditText {
        private int _xDelta;
        private int _yDelta;
        private RectF mRect = new RectF();
        private Paint mPaint = new Paint();
        public MemoEditText(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0x800000ff);
        }

        @Override
        public void draw(Canvas canvas) {
            // The outline is drawn first, so the text paints over it.
            canvas.drawRect(0, 0, getWidth()-3, getHeight()-3, mPaint);
            super.draw(canvas);
        }

        int getMarginLeft() {
            LayoutParams lp  =  (LayoutParams)getLayoutParams();
            return lp.leftMargin;
        }

        int getMarginTop() {
            LayoutParams lp  =  (LayoutParams)getLayoutParams();
            return lp.topMargin;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Raw screen coordinates are used so the delta stays stable while the view itself
            // moves.
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    LayoutParams lParams = (LayoutParams) getLayoutParams();
                    // Stores the finger's offset from the current margins so moves keep the grab
                    // point under the finger.
                    _xDelta = X - lParams.leftMargin;
                    _yDelta = Y - lParams.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Setting the layout params again triggers a relayout at the new margins,
                    // which assumes a RelativeLayout parent.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.leftMargin = X - _xDelta;
                    layoutParams.topMargin = Y - _yDelta;
                    setLayoutParams(layoutParams);
                    break;
            }
            // The parent view is redrawn on every touch event, whatever its action.
            MemoView.this.invalidate();
            return super.onTouchEvent(event);
        }
    }
}
