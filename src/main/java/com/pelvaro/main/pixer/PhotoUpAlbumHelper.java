/*
 * Callers take a fresh task from getHelper, call init with a context and setGetAlbumList with a
 * listener, then execute it. doInBackground walks one media store query and groups picture paths
 * into buckets keyed by bucket id. onPostExecute then hands the list to the listener on the UI
 * thread.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's pictures from the media store, grouped by bucket (album), off the UI
 * thread. A task runs once, so getHelper gives a new one for each load.
 */
public class PhotoUpAlbumHelper extends AsyncTask<Boolean, Void, List<PhotoUpImageBucket>> {

    public interface GetAlbumList {
        void getAlbumList(List<PhotoUpImageBucket> list);
    }

    private Context mContext;
    private GetAlbumList mGetAlbumList;

    public static PhotoUpAlbumHelper getHelper() {
        return new PhotoUpAlbumHelper();
    }

    public void init(Context context) {
        // Keeps the application context, so the running task holds no activity. init must run
        // before execute, because doInBackground reads this field.
        mContext = context.getApplicationContext();
    }

    public void setGetAlbumList(GetAlbumList getAlbumList) {
        mGetAlbumList = getAlbumList;
    }

    @Override
    protected List<PhotoUpImageBucket> doInBackground(Boolean... params) {
        // A LinkedHashMap keeps buckets in the order each id is first met. Rows come
        // newest-modified first, so the album with the newest picture is listed first and each
        // bucket's list starts with its newest picture, which AlbumsAdapter shows as the cover.
        LinkedHashMap<String, PhotoUpImageBucket> buckets = new LinkedHashMap<String, PhotoUpImageBucket>();
        // The loop reads these columns by index 0, 1 and 2, so their order here must stay as it
        // is.
        String[] columns = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        Cursor cur = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (cur != null) {
            while (cur.moveToNext()) {
                String id = cur.getString(0);
                PhotoUpImageBucket bucket = buckets.get(id);
                if (bucket == null) {
                    bucket = new PhotoUpImageBucket();
                    bucket.bucketName = cur.getString(1);
                    buckets.put(id, bucket);
                }
                bucket.imageList.add(cur.getString(2));
            }
            cur.close();
        }
        return new ArrayList<PhotoUpImageBucket>(buckets.values());
    }

    @Override
    protected void onPostExecute(List<PhotoUpImageBucket> list) {
        // Without a listener, the loaded list is dropped.
        if (mGetAlbumList != null) {
            mGetAlbumList.getAlbumList(list);
        }
    }
}
