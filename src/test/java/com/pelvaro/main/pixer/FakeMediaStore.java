package com.pelvaro.main.pixer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the tests (not a test): image rows with _id, _data, bucket_id and
 * bucket_display_name, registered under the "media" authority.
 */
public class FakeMediaStore extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<ContentValues>();

    /** Adds a picture as the media scanner would. */
    void addImage(String path, String bucket) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, path);
        v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] cols = projection != null ? projection
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor c = new MatrixCursor(cols);
        for (ContentValues v : rows) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                row[i] = v.get(cols[i]);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        long id = rows.size() + 1;
        v.put(MediaStore.Images.Media._ID, id);
        rows.add(v);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
