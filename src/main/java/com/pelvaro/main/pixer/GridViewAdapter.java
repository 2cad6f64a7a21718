/*
 * Shows a list of picture paths as square thumbnail cells, each an ImageView built in code rather
 * than inflated, and lets the caller map a clicked position back to its path through takepath.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Thumbnails of one album's pictures for GridViewActivity; takepath gives a picture's file path.
 */
public class GridViewAdapter extends BaseAdapter {
    private List<String> mImageList;
    private Context mContext;

    public GridViewAdapter(List<String> imageList, Context context) {
        mImageList = imageList;
        mContext = context;
    }

    public String takepath(int position) {
        return mImageList.get(position);
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view can be cast straight to ImageView, because this adapter only returns
        // ImageViews.
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(mContext);
            // This is 100 dp in pixels: at density 2.0 each cell is 200x200, and the int cast
            // drops any fraction, e.g. 1.33 gives 133.
            int size = (int) (100 * mContext.getResources().getDisplayMetrics().density);
            iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Decodes an eighth of each side; CENTER_CROP then fills the square and cuts the longer
        // side.
        op.inSampleSize = 8;
        iv.setImageBitmap(BitmapFactory.decodeFile(mImageList.get(position), op));
        return iv;
    }
}
