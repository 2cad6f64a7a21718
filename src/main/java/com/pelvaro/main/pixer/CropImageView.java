/*
 * Shows a bitmap behind a centred crop frame of a chosen aspect ratio, lets the user drag and
 * pinch-zoom the image or draw doodle strokes over it, and renders the framed area with the
 * strokes into a new bitmap. configureBounds derives the crop frame mCropBounds and the image
 * rectangles mDrawableSrc/mDrawableDst from the view size, bitmap size and aspect ratio.
 * onTouchEvent moves mDrawableDst through a small state machine, and checkBounds snaps it back on
 * release. Strokes are stored in bitmap coordinates: addPathToTemp converts each finished one into
 * mTempPaths, applyDoodlePath commits them to mPaths, and rotateDoodle/flipDoodle stage
 * transformed copies in mRotatePaths until applyDoodleRotation or cancelRotate.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class CropImageView extends View {
    private static String TAG = "CropImageView";
    /**
     * ACTION_DOWN starts a gesture only when Touch or TouchSingle is true; Doodle makes a
     * single-finger move draw a stroke instead of dragging the image.
     */
    public Boolean Touch = true,
            TouchSingle = true,
            Doodle = false;
    private Bitmap mBitmap;
    protected Context mContext;
    protected FloatDrawable mFloatDrawable;
    /**
     * Set during pinch zoom to dst.width()/mDrawableSrc.width(); configureBounds and checkBounds
     * put it back to 1.
     */
    private float zoomScale = 1f; //当前ZOOM的比例，默认为原始
    /**
     * Last known pointer positions: in drag they advance by the applied whole-pixel offset, in
     * doodle they become the last curve point, in zoom they hold both fingers.
     */
    private float oldx_0 = 0;
    private float oldy_0 = 0;
    private float oldx_1 = 0;
    private float oldy_1 = 0;
    /**
     * Used for strokes whose color is Color.TRANSPARENT; inside the saved layer they erase earlier
     * strokes, so the bitmap drawn under the layer shows through.
     */
    private PorterDuffXfermode mClearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Scratch rectangle and matrix reused on every onDraw so drawing allocates nothing per stroke.
     */
    private RectF clipRectF = new RectF();
    Matrix matrix = new Matrix();
    /**
     * State 6 swallows the rest of a gesture. Only ACTION_UP or ACTION_CANCEL returns to 0, and
     * ACTION_DOWN only starts a gesture from 0.
     */
    private int mTouchState = 0; //0：NONE，1：DOWN，2:DRAG,3:DOODLE,4:ZOOM,6:IGNORE
    /**
     * Compared by cross-multiplication, so 2:1 and 4:2 count as the same ratio.
     */
    private int mAspectW = 1;
    private int mAspectH = 1;
    protected float oriRationWH = 0;
    /**
     * A pinch step whose result falls outside this range is dropped and zoomScale is pinned to the
     * limit.
     */
    protected float maxZoomOut = 5f,  //最大缩放比例 5倍
            minZoomIn = 0.5f; //最小0.5倍
    //原始的显示区域和拉伸之后的显示区域
    protected Rect mDrawableSrc = new Rect();
    /**
     * mDrawableSrc is the fitted rectangle from configureBounds and the restore target;
     * mDrawableDst is where the bitmap is currently drawn in view coordinates.
     */
    protected Rect mDrawableDst = new Rect();
    /**
     * Crop frame in view coordinates; a doodle can only start inside it and exports cover only
     * this area.
     */
    protected Rect mCropBounds = new Rect();
    /**
     * paths :绘制到bitmap上
     */
    private ArrayList<MyPath> mPaths = new ArrayList<MyPath>();
    /**
     * Strokes finished in the current doodle session, in bitmap coordinates; shown on screen but
     * left out of getImageToPF and getCropImage until applyDoodlePath moves them into mPaths.
     */
    private ArrayList<MyPath> mTempPaths = new ArrayList<MyPath>();
    /**
     * Receives each stored stroke mapped back into view coordinates just before it is drawn.
     */
    private MyPath tmpPath;
    /**
     * 用于画画的paint
     */
    private Paint paint;

    /**
     * 涂鸦的path
     */
    private MyPath path;
    /**
     * While mRotateDoodle is true, onDraw shows mRotatePaths in place of mPaths; exports still use
     * mPaths.
     */
    private ArrayList<MyPath> mRotatePaths = new ArrayList<MyPath>();
    private boolean mRotateDoodle;

    /**
     * Width in view pixels at draw time; addPathToTemp rescales it to bitmap pixels.
     */
    private float mDoodleStrokeWidth = 7;
    private int mDoodleColor = Color.WHITE;


    public CropImageView(Context context) {
        super(context);
        init(context);
    }


    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        mContext = context;
        tmpPath = new MyPath();
        paint = new Paint();
        paint.setAlpha(0);
        paint.setColor(mDoodleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mDoodleStrokeWidth);
        paint.setAntiAlias(true);
        try {
            // The layer-type call is wrapped so a failure is only logged and construction
            // continues.
            if (Build.VERSION.SDK_INT>=11) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFloatDrawable =new FloatDrawable(context);
    }


    public void setBitmap(Bitmap bitmap) {
        // Bounds are recomputed only when the size differs, so replacing the bitmap with one of
        // the same size keeps the current pan and zoom.
        boolean sizeChanged = mBitmap==null || (mBitmap.getWidth()!=bitmap.getWidth() || mBitmap.getHeight()!=bitmap.getHeight());
        mBitmap = bitmap;
        if (sizeChanged) configureBounds();
        invalidate();
    }

    /**
     * aspectRatio是裁剪框的比例
     *
     * @param w
     * @param h
     */
    public void setAspectRatio(int w, int h) {
        // Example: with 1:1 set, (2,2) gives 1*2 == 1*2 and nothing happens; (4,3) gives 4 != 3,
        // so the frame is rebuilt and any pan or zoom is reset.
        if (mAspectH*w!=mAspectW*h) {
            mAspectH = h;
            mAspectW = w;
            configureBounds();
            invalidate();
        }
    }

    /**
     * 重新配置图片比例、窗口比例、绘制区域比例的大小
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // configureBounds needs getWidth/getHeight, which are valid here; a resize also resets pan
        // and zoom.
        configureBounds();
        invalidate();
    }


    /**
     * 将各个比例重新显示到画板上
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The raw action is switched on: a second finger at pointer index 1 arrives as
        // ACTION_POINTER_2_DOWN, while a finger at a higher index falls into default and sets
        // state 6.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((Touch || TouchSingle) && mTouchState==0) {
                    mTouchState = 1; //TOUCH
                    oldx_0 = event.getX(0); //手指初始坐标
                    oldy_0 = event.getY(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(); //移动后坐标
                float y = event.getY();
                float dx = Math.abs(x-oldx_0);
                float dy = Math.abs(y-oldy_0);
                // Leaving state 1 needs more than 1 px of movement for a drag, or more than 3 px
                // plus a down point inside mCropBounds for a doodle; otherwise nothing moves.
                if (mTouchState==1) {
                    if (!Doodle) {//如果不是涂鸦模式
                        if (dx>1 || dy>1) {
                            mTouchState = 2; //STATE POSTTION
                        }
                    } else {//如果移动的距离大于3,且当且点在裁剪边框内时
                        if ((dx>3 || dy>3) && mCropBounds.contains((int) oldx_0, (int) oldy_0)) {
                            mTouchState = 3; //PLAY GRAFFITI
                            // The live stroke stays in view coordinates until ACTION_UP hands it
                            // to addPathToTemp.
                            path = new MyPath();
                            path.reset();
                            path.moveTo(oldx_0, oldy_0);
                            path.color = mDoodleColor;
                            path.strokeWidth = mDoodleStrokeWidth;
                        }
                    }
                }

                if (mTouchState==2) {
                    if (dx>1 || dx<1 || dy>1 || dy<1) {
                            // The old point advances by the applied whole-pixel offset, so any
                            // fractional remainder carries over to the next move.
                            int offX = (int) (x-oldx_0), offY = (int) (y-oldy_0);
                            // Example: oldx_0=100 and x=103.7 give offX=3 and oldx_0=103; a next
                            // x=104.5 gives offX=1.
                            mDrawableDst.offset(offX, offY); //拖动图片画板中图片的位置随坐标移动而改变
                            invalidate();
                            oldx_0 += offX;
                            oldy_0 += offY;
                    }

                } else if (mTouchState==3) {
                    if (dx>3 || dy>3) {
                        // The previous point is the control point and the midpoint to the new
                        // point is the end, which smooths the line; moves of 3 px or less leave
                        // the old point so small moves accumulate.
                        path.quadTo(oldx_0, oldy_0, (oldx_0+x)/2, (oldy_0+y)/2);
                        oldx_0 = x;
                        oldy_0 = y;
                        invalidate();
                    }
                } else if (mTouchState==4) {
                    float newx_0 = event.getX(0);
                    float newy_0 = event.getY(0);
                    float newx_1 = event.getX(1);
                    float newy_1 = event.getY(1);
                    float oldWidth = Math.abs(oldx_1-oldx_0); //手指初始坐标之间的距离
                    float oldHeight = Math.abs(oldy_1-oldy_0);
                    float newWidth = Math.abs(newx_1-newx_0); //手指移动后的坐标之间的距离
                    float newHeight = Math.abs(newy_1-newy_0);
                    boolean isDependHeight = Math.abs(newHeight-oldHeight)>Math.abs(newWidth-oldWidth); //长宽只需判断一个
                    // Example: finger spacing going from 200x50 to 300x60 changes width by 100 and
                    // height by 10, so ration=300/200=1.5.
                    float ration = isDependHeight ? (newHeight/oldHeight) : (newWidth/oldWidth); //以长与宽之中变化比较大的，即为缩放比例
                    float pivotX = (newx_1+newx_0)/2;
                    float pivotY = (newy_1+newy_0)/2;
                    Matrix m = new Matrix();
                    m.setScale(ration, ration, pivotX, pivotY); //进行缩放操作
                    // Scaling about the new midpoint, then shifting by how far the midpoint moved,
                    // lets one pinch zoom and pan together.
                    m.postTranslate((pivotX-(oldx_1+oldx_0)/2), (pivotY-(oldy_1+oldy_0)/2));
                    RectF dst = new RectF(mDrawableDst);
                    m.mapRect(dst);
                    zoomScale = dst.width()/mDrawableSrc.width();
                    // Example: src width 500 and mapped width 2600 give 5.2, so zoomScale becomes
                    // 5 and mDrawableDst keeps its old size.
                    if (zoomScale>maxZoomOut) {
                        zoomScale = maxZoomOut;
                    } else if (zoomScale<minZoomIn) {
                        zoomScale = minZoomIn;
                    } else {
                        mDrawableDst.set((int) dst.left, (int) dst.top, (int) dst.right, (int) dst.bottom);
                    }
                    invalidate();
                    // Positions update even when the step was rejected, so each move is measured
                    // from the previous event.
                    oldx_0 = newx_0;
                    oldy_0 = newy_0;
                    oldx_1 = newx_1;
                    oldy_1 = newy_1;
                }
                break;
            case MotionEvent.ACTION_UP:
                // path is non-null only after a doodle started, so a stroke is committed while a
                // drag or zoom gets the snap-back instead.
                if (path!=null) {
                    addPathToTemp();
                    path = null;
                } else {
                    //手指提起
                    checkBounds();
                }
                mTouchState = 0;
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                //第二个手指按下时，若仅有一个手指处于按下状态则开始缩放，否则忽略
                if (mTouchState==1) {
                    // Zoom starts only if the first finger has not already become a drag or
                    // doodle.
                    mTouchState = 4;
                    oldx_0 = event.getX(0);
                    oldy_0 = event.getY(0);
                    oldx_1 = event.getX(1);
                    oldy_1 = event.getY(1);
                } else {
                    mTouchState = 6;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                // After one of two fingers lifts, the other does nothing until every finger is up.
                if (mTouchState==4) {
                    mTouchState = 6;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is discarded, not committed.
                path = null;
                checkBounds();
                mTouchState = 0;
                invalidate();
                break;
            // Any other action puts the gesture into the ignore state.
            default:
                mTouchState = 6;
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap==null) return;
        canvas.drawBitmap(mBitmap, null, mDrawableDst, null); //先画原图
        // The bitmap is drawn outside this layer, so clearing strokes only remove stroke pixels.
        int sc = canvas.saveLayer(mDrawableDst.left, mDrawableDst.top, mDrawableDst.right, mDrawableDst.bottom, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        float scale = (float) mDrawableDst.width()/mBitmap.getWidth();
        // Maps bitmap coordinates to view: bitmap 2000 wide shown 500 wide at left 40 gives scale
        // 0.25, so x=400 lands at 40+100=140; stroke widths scale the same way.
        matrix.setTranslate(mDrawableDst.left, mDrawableDst.top);  //对画笔的调整都是基于拖动边框大小
        matrix.preScale(scale, scale);

        ArrayList<MyPath> pathsToDraw = mPaths;
        if (mRotateDoodle) pathsToDraw = mRotatePaths;
        //对画笔及画布的栽减是在保存好图层后进行的
        for (MyPath p : pathsToDraw) {
            if (p.color==Color.TRANSPARENT) {
                paint.setXfermode(mClearXfermode);
            } else {
                paint.setXfermode(null);
                paint.setColor(p.color);
            }


            paint.setStrokeWidth(p.strokeWidth*scale);
            p.transform(matrix, tmpPath);

            // Each stroke is clipped to the crop frame it was drawn in, so later panning never
            // shows parts drawn outside that frame.
            matrix.mapRect(clipRectF, p.rect);
            canvas.save();
            canvas.clipRect(clipRectF);
            canvas.drawPath(tmpPath, paint);
            canvas.restore();
        }
        for (MyPath p : mTempPaths) {
            if (p.color==Color.TRANSPARENT) {
                paint.setXfermode(mClearXfermode);
            } else {
                paint.setXfermode(null);
                paint.setColor(p.color);
            }
            paint.setStrokeWidth(p.strokeWidth*scale);
            p.transform(matrix, tmpPath);
            matrix.mapRect(clipRectF, p.rect);
            canvas.save();
            canvas.clipRect(clipRectF);
            canvas.drawPath(tmpPath, paint);
            canvas.restore();
        }
        // The live stroke is already in view coordinates, so it is drawn without the matrix and at
        // its unscaled width.
        if (path!=null) {
            if (path.color==Color.TRANSPARENT) {
                paint.setXfermode(mClearXfermode);
            } else {
                paint.setXfermode(null);
                paint.setColor(path.color);
            }
            paint.setStrokeWidth(path.strokeWidth);
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(sc);
        canvas.save();
        // Shades everything outside the crop frame, opaque while EditActivity.mIsEditing and
        // translucent otherwise, with the frame drawable on top in the latter case.
        canvas.clipRect(mCropBounds, Region.Op.DIFFERENCE); //只绘制裁剪框以外的区域

        if (EditActivity.mIsEditing) {
            canvas.drawColor(0xFF000000);
        } else {
            canvas.drawColor(0xA0000000);
        }
        canvas.restore();

        if (!EditActivity.mIsEditing) {
            mFloatDrawable.draw(canvas);
        }
    }


    public void configureBounds() {
        if (mBitmap==null) return;
        oriRationWH = (float) mBitmap.getWidth()/mBitmap.getHeight(); //比例
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int floatWidth;
        int floatHeight;
        // The crop frame is the largest rectangle of the aspect ratio that fits the view, centred.
        if (mAspectW*viewHeight>mAspectH*viewWidth) {
            floatWidth = viewWidth; //裁剪框的初始化大小是包含在屏幕区域内的
            floatHeight = floatWidth*mAspectH/mAspectW;
        } else {
            floatHeight = viewHeight;
            floatWidth = floatHeight*mAspectW/mAspectH;
        }
        int floatLeft = (viewWidth-floatWidth)/2; //中心对齐-裁剪框的范围
        int floatTop = (viewHeight-floatHeight)/2;//中心对齐-裁剪框的范围
        mCropBounds.set(floatLeft, floatTop, floatLeft+floatWidth, floatTop+floatHeight);
        int RatW = floatWidth;
        int RatH = floatHeight;

        // The image is scaled to cover the frame. Example: view 1080x1920, ratio 1:1, bitmap
        // 4000x3000 give frame 1080x1080 at top 420 and image 1440x1080 at left -180.
        if (mBitmap.getHeight()*mAspectW>mBitmap.getWidth()*mAspectH) { //等比例缩小图片在屏幕显示区域
            RatH = mBitmap.getHeight()*floatWidth/mBitmap.getWidth();
        } else {//让窗口的地图基于窗口中心等比例缩小
            RatW = mBitmap.getWidth()*floatHeight/mBitmap.getHeight(); //换算公式
        }

        int left = (viewWidth-RatW)/2;
        int top = (viewHeight-RatH)/2;
        int right = left+RatW; //操作区域的左边界,右边界
        int bottom = top+RatH; //操作区域的上边界，下边界
        mDrawableSrc.set(left, top, right, bottom);
        mDrawableDst.set(left, top, right, bottom);
        zoomScale = 1; //set zoom scale is origin

        mFloatDrawable.setBounds(mCropBounds);
    }


    protected void checkBounds() {
        //ZOOM时的回弹
        if (zoomScale<1) {//如果缩放比例小于1，则直接回复到初始状态
            // Any zoom below 1 restores the fitted rectangle instead of shifting it.
            mDrawableDst.set(mDrawableSrc);
            zoomScale = 1;
            invalidate();
        }
        //仅限拖动时的边界回弹
        else if (mDrawableDst.left>mCropBounds.left || mDrawableDst.top>mCropBounds.top || mDrawableDst.right<mCropBounds.right ||
                mDrawableDst.bottom<mCropBounds.bottom) {
            int dx = 0, dy = 0;
            //图片的UP，DOWN，LEFT，RIGHI回弹过头
            if (mDrawableDst.left>mCropBounds.left) {
                dx = mCropBounds.left-mDrawableDst.left;
            }
            if (dx==0) {
                if (mDrawableDst.right<mCropBounds.right) {
                    dx = mCropBounds.right-mDrawableDst.right;
                }
            }
            if (mDrawableDst.top>mCropBounds.top) {
                dy = mCropBounds.top-mDrawableDst.top; //自适应矫正
            }
            if (dy==0) {
                if (mDrawableDst.bottom<mCropBounds.bottom) {
                    dy = mCropBounds.bottom-mDrawableDst.bottom;
                }
            }
            mDrawableDst.offset(dx, dy);
            invalidate();
        }
    }

    /**
     * 裁剪图片
     *
     * @return
     */
    public Bitmap getImageToPF() {
        Bitmap tmpBitmap;
        int dstW = 1872;
        int dstH = 1404;

        // A frame taller than wide swaps the output to portrait.
        if (mAspectW<mAspectH) {
            dstW = 1404;
            dstH = 1872;
        }

        tmpBitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888); //创建PF相框所需要的图片
        Canvas canvas = new Canvas(tmpBitmap);

        // Output width maps to the frame width; the translate puts the frame's top-left at the
        // origin. Example: frame width 1080 gives scale 1872/1080, about 1.733.
        float scale = (float) dstW/mCropBounds.width();
        canvas.scale(scale, scale);
        canvas.translate(-(mCropBounds.left), -(mCropBounds.top)); //移动到裁剪框的左上角
        canvas.drawBitmap(mBitmap, null, mDrawableDst, null);//canvas画布的大小与裁剪区域相同
        int sc = canvas.saveLayer(mCropBounds.left, mCropBounds.top, mCropBounds.right, mCropBounds.bottom, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        scale = (float) mDrawableDst.width()/mBitmap.getWidth();
        Matrix m = new Matrix();
        m.setTranslate(mDrawableDst.left, mDrawableDst.top);  //对画笔的调整都是基于拖动边框大小
        m.preScale(scale, scale);

        RectF clip = new RectF();
        // Only committed strokes are exported; session and staged rotated strokes are left out.
        for (MyPath p : mPaths) {
            if (p.color==Color.TRANSPARENT) {
                paint.setXfermode(mClearXfermode);
            } else {
                paint.setXfermode(null);
                paint.setColor(p.color);
            }
            paint.setStrokeWidth(p.strokeWidth*scale);
            p.transform(m, tmpPath);
            m.mapRect(clip, p.rect);
            canvas.save();
            canvas.clipRect(clip);
            canvas.drawPath(tmpPath, paint);
            canvas.restore();
        }
        canvas.restoreToCount(sc);
        return tmpBitmap;
    }


    public Bitmap getCropImage() {
        Bitmap tmpBitmap;

            // The output is half the view size in view coordinates, so the frame keeps its
            // position at half scale and pixels outside it stay transparent.
            tmpBitmap = Bitmap.createBitmap(getWidth()/2, getHeight()/2, Bitmap.Config.ARGB_8888); //创建视图一半大小的图片
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.scale(0.5f, 0.5f);
        int sc = canvas.save(); //图层保存
            canvas.clipRect(mCropBounds);//裁剪的是canvas
            canvas.drawBitmap(mBitmap, null, mDrawableDst, null);
            canvas.saveLayer(mCropBounds.left, mCropBounds.top, mCropBounds.right, mCropBounds.bottom, null, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            float scale = (float) mDrawableDst.width()/mBitmap.getWidth();

        Matrix m = new Matrix();
        m.setTranslate(mDrawableDst.left, mDrawableDst.top);  //对画笔的调整都是基于拖动边框大小
        m.preScale(scale, scale);

        RectF clip = new RectF();
        for (MyPath p : mPaths) {
            if (p.color==Color.TRANSPARENT) {
                paint.setXfermode(mClearXfermode);
            } else {
                paint.setXfermode(null);
                paint.setColor(p.color);
            }
            paint.setStrokeWidth(p.strokeWidth*scale);
            p.transform(m, tmpPath);
            m.mapRect(clip, p.rect);
            canvas.save();
            canvas.clipRect(clip);
            canvas.drawPath(tmpPath, paint);
            canvas.restore();
        }
        // Restoring to sc pops both the layer and the clip saved above.
        canvas.restoreToCount(sc);


        return tmpBitmap;
    }


    public int dipTopx(Context context, float dpValue) { //dp值转换成像素点大小
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 2.5 dp at density 3 gives 7.5+0.5, so 8.
        return (int) (dpValue*scale+0.5f);
    }


    static final int FLIP_HORIZONTAL = 1; //水平翻转
    static final int FLIP_VERTICAL = 2; //垂直翻转

    void applyDoodlePath() {
        // Moves the session's strokes into the committed list that exports use.
        mPaths.addAll(mTempPaths);
        mTempPaths.clear();
    }

    void addPathToTemp() { //将path转换到相同的位置比例
        // Inverse of the onDraw matrix: with bitmap 2000 wide shown 500 wide at left 40, view x
        // 140 becomes (140-40)*4=400 and width 7 becomes 28.
        float scale = (float) mBitmap.getWidth()/mDrawableDst.width();

        Matrix m = new Matrix();
        m.reset();
        m.setTranslate(-mDrawableDst.left, -mDrawableDst.top);
        m.postScale(scale, scale);
        //记录相对于图片操作区域的相对位置,确定矩形的裁剪区域
        RectF clipBound = new RectF(mCropBounds); //只确定裁剪区域的大小
        m.mapRect(clipBound);

        //相对于图片参考的位置变化
        path.transform(m);

        path.strokeWidth = path.strokeWidth*scale;
        // The crop frame in bitmap coordinates becomes this stroke's clip for every later draw.
        path.rect = new RectF(clipBound); //矫正涂鸦的坐标与矫正框同步
        mTempPaths.add(path); //存储在涂鸦区域

    }

    void cancelDoodlePath() {
        // Drops the session's strokes; committed ones stay.
        mTempPaths.clear();
    }

    void setDoodleStroke(float s) {
        // Width and color are copied into a stroke when it starts, so changes affect only later
        // strokes.
        mDoodleStrokeWidth = s;
    }

    void setDoodleColor(int c) {
        mDoodleColor = c;
    }

    void rotateDoodle() {//旋转涂鸦
        Matrix m = new Matrix();
        m.reset();
        // Rotating 90 sends (x,y) to (-y,x); shifting by the current bitmap height gives (h-y,x).
        // Example: bitmap 2000x1500, (100,200) becomes (1300,100).
        m.setRotate(90);
        m.postTranslate(mBitmap.getHeight(), 0);

        // The first call copies mPaths; later calls transform the staged copies in place, so turns
        // accumulate until applied or cancelled.
        if (!mRotateDoodle) {
            mRotatePaths.clear();
            for (MyPath p : mPaths) {
                MyPath rotatePath = new MyPath();
                rotatePath.color = p.color;
                rotatePath.strokeWidth = p.strokeWidth;
                rotatePath.rect = new RectF(p.rect);
                p.transform(m, rotatePath);
                m.mapRect(rotatePath.rect);
                mRotatePaths.add(rotatePath);
            }
        } else {
            for (MyPath p : mRotatePaths) {
                p.transform(m);
                m.mapRect(p.rect);
            }
        }
        mRotateDoodle = true;
    }

    /**
     * 翻转涂鸦
     */
    void flipDoodle(int direction) {
        Matrix m = new Matrix();
        // Horizontal sends x to width-x, vertical sends y to height-y; any other direction returns
        // unchanged.
        if (direction==FLIP_HORIZONTAL) {
            m.setScale(-1f, 1f);//水平翻转
            m.postTranslate(mBitmap.getWidth(), 0);
        } else if (direction==FLIP_VERTICAL) {
            m.setScale(1f, -1f);//垂直翻转
            m.postTranslate(0, mBitmap.getHeight());
        } else {
            return;
        }

        if (!mRotateDoodle) {
            mRotatePaths.clear();
            for (MyPath p : mPaths) {
                MyPath rotatePath = new MyPath();
                rotatePath.color = p.color;
                rotatePath.strokeWidth = p.strokeWidth;
                rotatePath.rect = new RectF(p.rect);
                p.transform(m, rotatePath);
                m.mapRect(rotatePath.rect);
                mRotatePaths.add(rotatePath);
            }
            mRotateDoodle = true;
        } else {
            for (MyPath p : mRotatePaths) {
                p.transform(m);
                m.mapRect(p.rect);
            }
        }
    }

    void applyDoodleRotation() {
        // Without a rotateDoodle or flipDoodle there is nothing to apply, and the committed
        // strokes stay.
        if (!mRotateDoodle) return;
        // Staged strokes replace the committed ones.
        mPaths.clear();
        mPaths.addAll(mRotatePaths);
        mRotatePaths.clear();

        mRotateDoodle = false;
    }

    void cancelRotate() {
        // Drops staged strokes so onDraw shows mPaths again.
        mRotatePaths.clear();
        mRotateDoodle = false;
    }

    void updatePathColor(int brightness) {
        for (MyPath p : mPaths) {
            if (p.color==Color.TRANSPARENT) continue;
            // The low byte is taken as the gray level, shifted by brightness, clamped to 0..255
            // and rewritten as opaque gray. Example: gray 200 with +80 becomes 255, white; erasing
            // strokes are skipped.
            int gray = (p.color & 0xFF); //得到RGB中的gray值
            gray += brightness;
            if (gray>255) {
                gray = 255;
            } else if (gray<0) {
                gray = 0;
            }
            p.color = 0xFF000000 | (gray<<16) | (gray<<8) | (gray);
        }
    }


    /**
     * A path with its color (TRANSPARENT erases), stroke width and clip rectangle, all in bitmap
     * coordinates once stored.
     */
    class MyPath extends Path {
        int color;
        RectF rect;

        float strokeWidth;
    }
}
