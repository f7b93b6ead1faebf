/*
 * Backs Robolectric's content resolver for the media authority with an in-memory SQLite database
 * that holds images, video and audio tables of the same shape. Tests call install first, which
 * creates the provider, runs onCreate and sets the static database. addPhoto then writes a file
 * and its images row. The app's queries, inserts, updates and deletes reach the table named by the
 * URI's second path segment.
 */
package com.cydeza.meicloud;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * The phone's media store, the host's part: Robolectric has no media provider, so this one keeps
 * the rows the system keeps for the photos a test places (images, video and audio tables, in
 * SQLite) and answers the app's queries, paging and deletes on them as the system's does.
 */
public class PhoneMedia extends ContentProvider {
    /**
     * Static so that the static addPhoto reaches the database the installed provider created; each
     * onCreate replaces it, so rows last only until the next install.
     */
    private static SQLiteDatabase db;

    /** Registers the store for the media authority. */
    public static void install() {
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** A photo on the phone's storage with its media row, as the system's scanner adds it. */
    public static File addPhoto(String path, byte[] content) throws Exception {
        // Placed under external storage so that _data holds the absolute path the app would open.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates any nested folders in path; the result is ignored because an existing folder
        // also returns false.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        String name = file.getName();
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        // The title is the name without its extension; a name with no dot makes lastIndexOf return
        // -1, and substring then throws.
        row.put("title", name.substring(0, name.lastIndexOf('.')));
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("_size", content.length);
        // Every row is typed image/jpeg, and its width and height are fixed at 4 by 3, whatever
        // the content bytes hold.
        row.put("mime_type", "image/jpeg");
        row.put("datetaken", file.lastModified());
        // date_added and date_modified are in seconds while datetaken stays in milliseconds, so a
        // lastModified of 12345678 gives 12345.
        row.put("date_added", file.lastModified() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("width", 4);
        row.put("height", 3);
        // Written straight to the database, so observers of the media URI get no change
        // notification for it.
        db.insert("images", null, row);
        return file;
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that lives only in memory.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video", "audio"}) {
            // Columns that insert leaves out stay NULL, except latitude through duration, which
            // default to 0.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                    + " bucket_display_name TEXT, _size INTEGER, mime_type TEXT, datetaken INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, orientation INTEGER DEFAULT 0,"
                    + " width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, duration INTEGER DEFAULT 0)");
        }
        return true;
    }

    /** content://media/external/images/media names the table "images". */
    private static String table(Uri uri) {
        // For external/images/media, segment 0 is the volume and segment 1 the table; fewer
        // segments throw IndexOutOfBoundsException, and a name other than the three tables fails
        // in SQLite.
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Paging reaches this call only through the selection and sort order the caller builds;
        // group-by and having are always null.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns -1 on failure, and that value is appended to the URI unchanged.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
