/*
 * Keeps image rows in memory as ContentValues so code that reads the device's pictures can run
 * against a provider the test controls. addImage builds a row and passes it through insert, which
 * gives the row an _id and returns a content URI for it. query, delete and update all pick their
 * rows through select, which filters by a numeric last URI segment or an "_id=" / "_id>="
 * selection. query then copies the asked-for columns into a MatrixCursor, while update changes the
 * stored rows in place.
 */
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
    /**
     * Package-private, so tests in this package can read and change the stored rows directly;
     * insert puts an _id on every row it adds.
     */
    final List<ContentValues> rows = new ArrayList<ContentValues>();

    /** Adds a picture as the media scanner would. */
    void addImage(String path, String bucket) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, path);
        // The bucket id is the name's hashCode as a decimal string, so every image added with the
        // same bucket name, such as "Camera", gets the same id.
        v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        // Going through insert gives this row its _id the same way as any other insert.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A null projection falls back to five columns, one of them ORIENTATION, which addImage
        // never sets.
        String[] cols = projection != null ? projection
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        MatrixCursor c = new MatrixCursor(cols);
        for (ContentValues v : select(uri, selection)) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                // A column the row lacks comes back from get as null and is added as a null cell.
                row[i] = v.get(cols[i]);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row is copied, so later changes to the caller's values do not reach the stored row.
        ContentValues v = new ContentValues(values);
        // The id is one more than the row count at insert time: the first row gets 1 and the third
        // gets 3.
        long id = rows.size() + 1;
        v.put(MediaStore.Images.Media._ID, id);
        rows.add(v);
        // The returned URI is always built on the external images URI, whatever uri was passed in.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** The rows a uri ending in an id, or a selection "_id=N" / "_id>=N", names; all rows otherwise. */
    private List<ContentValues> select(Uri uri, String selection) {
        List<ContentValues> out = new ArrayList<ContentValues>();
        // For the bare external images URI the last segment is "media", which is not numeric, so
        // no id filter applies.
        String last = uri.getLastPathSegment();
        for (ContentValues v : rows) {
            long id = v.getAsLong(MediaStore.Images.Media._ID);
            // A URI ending in "/3" keeps only the row whose _id is 3.
            if (last.matches("[0-9]+") && id != Long.parseLong(last)) {
                continue;
            }
            // With "_id>=2", substring(5) yields "2" and rows 1 and below are skipped; any other
            // selection text, and all args, are ignored.
            if (selection != null && selection.startsWith("_id>=") && id < Long.parseLong(selection.substring(5))) {
                continue;
            }
            if (selection != null && selection.startsWith("_id=") && id != Long.parseLong(selection.substring(4))) {
                continue;
            }
            out.add(v);
        }
        return out;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> gone = select(uri, selection);
        // removeAll drops each stored row equal to one that select returned, and the count of
        // selected rows is returned.
        rows.removeAll(gone);
        return gone.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> hit = select(uri, selection);
        for (ContentValues v : hit) {
            // putAll writes into the stored object itself, so a later query returns the new
            // values.
            v.putAll(values);
        }
        return hit.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
