/*
 * Binds a list of albums to grid cells, where each cell shows a downsampled decode of the album's
 * first picture and a title such as Camera (12). The list comes in through setArrayList and is
 * read on every getCount and getView.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Album covers for AlbumSelectorActivity's grid: the first picture of each bucket, its name and
 * picture count.
 */
public class AlbumsAdapter extends BaseAdapter {
    private Context mContext;
    private List<PhotoUpImageBucket> mList = new ArrayList<PhotoUpImageBucket>();

    public AlbumsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the list by reference and does not notify the view, so the grid shows the new list
     * only after notifyDataSetChanged or when the adapter is set again.
     */
    public void setArrayList(List<PhotoUpImageBucket> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.albums_item, parent, false);
        }
        PhotoUpImageBucket bucket = mList.get(position);
        ImageView cover = (ImageView) v.findViewById(R.id.album_cover);
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inSampleSize = 8;
        // inSampleSize 8 decodes an eighth of each side, so a 4000x3000 picture becomes a 500x375
        // bitmap. get(0) needs a non-empty bucket, and PhotoUpAlbumHelper only makes a bucket
        // while it adds a path to it.
        cover.setImageBitmap(BitmapFactory.decodeFile(bucket.getImageList().get(0), op));
        ((TextView) v.findViewById(R.id.album_title)).setText(
                bucket.getBucketName() + " (" + bucket.getImageList().size() + ")");
        return v;
    }
}
