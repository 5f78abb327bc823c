package com.example.test5.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a query of the owner's profile answers one row whose display_name is the device
 * owner, or no row when the device has no owner. The owner comes from the system property
 * device.owner ("Max Mustermann" when unset, none when empty); a test may set it with setOwner.
 */
public class ProfileProvider extends ContentProvider {
    private static String owner = System.getProperty("device.owner", "Max Mustermann");

    public static void setOwner(String name) {
        owner = name;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored. The contacts provider honours them.
        MatrixCursor cursor = new MatrixCursor(new String[]{"display_name"});
        if (owner != null && !owner.isEmpty()) {
            cursor.addRow(new Object[]{owner});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the profile stand-in is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the profile stand-in is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the profile stand-in is read only");
    }
}
