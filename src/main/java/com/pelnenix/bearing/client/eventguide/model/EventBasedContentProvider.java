/*
 * Stores each subclass's rows in one SQLite table, inside a database file named after that table,
 * and serves them through the ContentProvider calls. Every call first splits the URI with
 * segments, which rejects paths shorter than two segments. query, update and delete then build
 * their WHERE clause through where, so each statement stays inside the URI's event and, if the URI
 * has one, its oid. insert instead writes the event and oid straight into the row and stores it
 * with replace. Successful writes notify the request URI, and query cursors register that same
 * URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores rows per event in one table of the provider's own database. URIs take the form
 * content://authority/event/path, with the row's oid as an optional third segment.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Column shared by every subclass table; together with the subclass's oid column it forms the
     * composite primary key.
     */
    private static final String EVENT_COLUMN = "event";

    /**
     * Set in onCreate; the helper opens or creates the file only on the first getReadableDatabase
     * or getWritableDatabase call.
     */
    private SQLiteOpenHelper database;

    /**
     * Returns the builder rather than a Uri so callers can append an oid segment before build, as
     * insert does for its result.
     */
    public static Uri.Builder getUri(String authority, String eventName, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(eventName).appendPath(path);
    }

    public abstract String getTableName();

    public abstract String getOidColumn();

    @Override
    public boolean onCreate() {
        // One database file per subclass, named from its table: a table named x lives in x.db at
        // version 1.
        database = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key over (event, oid) lets the same oid exist once per event, and it
                // is what makes replace in insert overwrite an existing pair.
                db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + " TEXT NOT NULL, "
                        + EVENT_COLUMN + " TEXT NOT NULL, data TEXT, PRIMARY KEY (" + EVENT_COLUMN + ", "
                        + getOidColumn() + "))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // The arguments come from where in placeholder order, so the list must be passed in that
        // same order.
        Cursor cursor = database.getReadableDatabase().query(getTableName(), columns, where,
                args.toArray(new String[0]), null, null, sortOrder);
        // Registering the request URI lets the notifyChange calls that insert, update and delete
        // make on the same URI reach this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = segments(uri);
        // Copying leaves the caller's values unchanged while the event and oid are added.
        ContentValues row = new ContentValues(values);
        row.put(EVENT_COLUMN, segments.get(0));
        // An oid segment in the URI overrides any oid in the values; without one, the values must
        // carry the oid themselves.
        if (segments.size() > 2) {
            row.put(getOidColumn(), segments.get(2));
        }
        // replace returns -1 when the row can't be stored, a missing oid among others.
        if (database.getWritableDatabase().replace(getTableName(), null, row) < 0) {
            return Uri.EMPTY;
        }
        notifyChange(uri);
        return getUri(uri.getAuthority(), segments.get(0), segments.get(1))
                .appendPath(row.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = database.getWritableDatabase().update(getTableName(), values, where,
                args.toArray(new String[0]));
        // Observers are notified only when some row changed; a count of zero sends nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        int count = database.getWritableDatabase().delete(getTableName(), where, args.toArray(new String[0]));
        // Same rule as update: no notification when nothing was deleted.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Confines a statement to the URI's event and oid, adding the caller's selection to args. */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = segments(uri);
        // The event clause always comes first and its argument is added first, so placeholders and
        // args stay aligned.
        StringBuilder where = new StringBuilder(EVENT_COLUMN + " = ?");
        args.add(segments.get(0));
        if (segments.size() > 2) {
            where.append(" AND ").append(getOidColumn()).append(" = ?");
            args.add(segments.get(2));
        }
        // The caller's selection is wrapped in parentheses so an OR inside it can't widen the
        // match beyond the event and oid; e.g. URI .../a/p/1 with selection data = ? and args [x]
        // gives event = ? AND oid = ? AND (data = ?) with args [a, 1, x].
        if (!TextUtils.isEmpty(selection)) {
            where.append(" AND (").append(selection).append(')');
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    private static List<String> segments(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Both the event and the second segment are required; a third segment is read as the oid,
        // and any later ones are ignored.
        if (segments.size() < 2) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return segments;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
