/*
 * Exposes the game SQLite tables through a content provider. A static UriMatcher maps each URI
 * pattern to an int code, getTableName turns that code into a table name, and
 * itemSelection/itemSelectionArgs narrow item URIs to one _id. Each query, insert, update and
 * delete opens the shared helper's writable database and calls either the holder or
 * SQLiteInstrumentation, then notifies the request URI when rows change. onCreate must run before
 * any of these calls, because it builds the helper they all use.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
    private final static String TAG = GameContentProvider.class.getSimpleName();

    // database
	private static GameDatabaseHelper database;

    // constants used for uri matching
    private static final int INT_PLAYER            = 105;
    private static final int INT_GAME_INFO         = 102;
    private static final int INT_RULE_ACTIONS      = 103;
    private static final int INT_ACHIEVEMENTS      = 100;
    private static final int INT_CATEGORIES        = 101;
    private static final int INT_PLAYER_PROGRESS   = 104;
    private static final int INT_PLAYER_ACTIONS    = 106;
    private static final int INT_PLAYER_UPDATE     = 305;
    private static final int INT_ITEM_PLAYER       = 205;
    private static final int INT_ITEM_GAME_INFO    = 202;
    private static final int INT_ITEM_RULE_ACTIONS = 203;
    private static final int INT_ITEM_ACHIEVEMENTS = 200;
    private static final int INT_ITEM_CATEGORIES   = 201;
    private static final int INT_ITEM_PLAYER_ACTIONS = 206;
    private static final int INT_ITEM_PLAYER_PROGRESS = 204;
    private static final int INT_UPDATE_PLAYER_PROGRESS = 304;

    private static final UriMatcher uriMatcher;
    static {
        // Any URI not added below matches NO_MATCH (-1), which getTableName rejects with an
        // exception.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("achievements"),           INT_ACHIEVEMENTS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("achievements"),       INT_ITEM_ACHIEVEMENTS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("categories"),             INT_CATEGORIES);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("categories"),         INT_ITEM_CATEGORIES);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("game_info"),              INT_GAME_INFO);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("game_info"),          INT_ITEM_GAME_INFO);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("rule_actions"),           INT_RULE_ACTIONS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("rule_actions"),       INT_ITEM_RULE_ACTIONS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("player_progress"),        INT_PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("player_progress"),    INT_ITEM_PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getUpdateBasePath("player_progress"),  INT_UPDATE_PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("player"),                 INT_PLAYER);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("player"),             INT_ITEM_PLAYER);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getUpdateBasePath("player"),           INT_PLAYER_UPDATE);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getBasePath("player_actions"),         INT_PLAYER_ACTIONS);
        uriMatcher.addURI("com.pelnenix.app1YTdeXJVDG.game.provider", getItemBasePath("player_actions"),     INT_ITEM_PLAYER_ACTIONS);
    }

    private static String getBasePath(String tableName) {
        return "game/" + tableName + "/";
    }

    private static String getItemBasePath(String tableName) {
        // "#" makes UriMatcher accept only a numeric last segment, so game/player/12 matches and
        // game/player/abc does not.
        return getBasePath(tableName) + "#";
    }

    /**
     * Update paths resolve to the same tables as base paths in getTableName, but they get their
     * own codes so getType can tell them apart.
     */
    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + "/";
    }


    public static Uri getUri(String tableName) {
        return Uri.parse("content://com.pelnenix.app1YTdeXJVDG.game.provider/" + getBasePath(tableName));
    }

    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://com.pelnenix.app1YTdeXJVDG.game.provider/" + getUpdateBasePath(tableName));
    }

    @Override
	public boolean onCreate() {
		database = new GameDatabaseHelper(getContext());
		return false;
	}

    @Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // getTableName runs first, so an unknown URI throws before the database is opened.
        String tableName = getTableName(uri);
        selection = itemSelection(uri, selection);
        selectionArgs = itemSelectionArgs(uri, selectionArgs);
        Cursor cursor = null;
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // The cast through Object allows the holder to be tested against the platform class. Only
        // a real SQLiteDatabase goes through the SQLiteInstrumentation wrapper, which takes the
        // same arguments as the direct call.
        if (! ((Object) db instanceof SQLiteDatabase)) {
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, columns, selection,
                    selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Ties the cursor to the request URI, so the notifyChange calls made on that same
                // URI by insert, update, delete and bulkInsert reach this cursor's observers.
                cursor.setNotificationUri(contentResolver, uri);
            }
		}
		return cursor;
	}

    @Override
	public String getType(Uri uri) {
		// Only the two update URIs have a type; every other URI, matched or not, returns null.
		switch (uriMatcher.match(uri)) {
		case INT_UPDATE_PLAYER_PROGRESS:
			return "playerProgressUpdateType";
		case INT_PLAYER_UPDATE:
			return "playerUpdateType";
		default:
			return null;
		}
	}

    @Override
	public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        long result;
        if (!((Object) db instanceof SQLiteDatabase)) {
            result = db.insert(tableName, null, values);
        } else {
            result = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
        }

		// When the insert fails (result -1), the caller gets Uri.EMPTY and no notification is
		// sent.
		Uri ret = Uri.EMPTY;
		if (result >= 0) {
			// The id goes on the table's base URI, not on the request URI. Inserting through
			// game/player/5 therefore ignores the 5 and returns game/player/<new id>.
			ret = ContentUris.withAppendedId(getUri(tableName), result);
            notifyChange(uri);
		}
		return ret;
	}

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        selection = itemSelection(uri, selection);
        selectionArgs = itemSelectionArgs(uri, selectionArgs);
        int rowsDeleted = 0;
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Any database error is logged and swallowed, so the caller sees 0 rows and no
        // notification is sent; update, by contrast, lets exceptions reach the caller.
        try {
            if (! ((Object) db instanceof SQLiteDatabase)) {
                rowsDeleted = db.delete(tableName, selection, selectionArgs);
            } else {
                rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (rowsDeleted > 0) {
            notifyChange(uri);
		}
		return rowsDeleted;
	}

    @Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        selection = itemSelection(uri, selection);
        selectionArgs = itemSelectionArgs(uri, selectionArgs);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsUpdated;
        if (! ((Object) db instanceof SQLiteDatabase)) {
            rowsUpdated = db.update(tableName, values, selection, selectionArgs);
        } else {
            rowsUpdated = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
        }

        // Observers are woken only when the statement actually changed rows.
        if (rowsUpdated > 0) {
            notifyChange(uri);
		}
		return rowsUpdated;
	}

    @Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // All rows go in one transaction. If insertOrThrow throws, setTransactionSuccessful is
        // skipped and endTransaction in finally rolls back every row inserted so far, while the
        // exception still reaches the caller.
        db.beginTransaction();
		int total = 0;
		try {
            // An empty array commits an empty transaction, notifies and returns 0.
            for (ContentValues cv : values) {
                long result;
                if (!((Object) db instanceof SQLiteDatabase)) {
                    result = db.insertOrThrow(tableName, null, cv);
                } else {
                    result = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, cv);
                }

                if (result >= 0) {
                    total++;
                } else {
                    break;
                }
            }

			if (total >= 0) {
				db.setTransactionSuccessful();
                notifyChange(uri);
			}
		} finally {
			db.endTransaction();
		}
		return total;
	}

	private String getTableName(Uri uri) {
		String tableName;
		// The base, item and update codes of a table fall through to one name; for example, codes
		// 104, 204 and 304 all resolve to player_progress.
		switch (uriMatcher.match(uri)) {
        case INT_ACHIEVEMENTS:
        case INT_ITEM_ACHIEVEMENTS:
			tableName = "achievements";
			break;
        case INT_CATEGORIES:
        case INT_ITEM_CATEGORIES:
			tableName = "categories";
			break;
        case INT_GAME_INFO:
        case INT_ITEM_GAME_INFO:
			tableName = "game_info";
			break;
        case INT_RULE_ACTIONS:
        case INT_ITEM_RULE_ACTIONS:
			tableName = "rule_actions";
			break;
        case INT_UPDATE_PLAYER_PROGRESS:
        case INT_PLAYER_PROGRESS:
        case INT_ITEM_PLAYER_PROGRESS:
			tableName = "player_progress";
			break;
        case INT_PLAYER_ACTIONS:
        case INT_ITEM_PLAYER_ACTIONS:
			tableName = "player_actions";
			break;
        case INT_PLAYER_UPDATE:
        case INT_PLAYER:
        case INT_ITEM_PLAYER:
			tableName = "player";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}

	// Item URIs (codes 2xx) confine the statement to the row whose _id ends the URI.
	private static String itemSelection(Uri uri, String selection) {
		// For game/player/7, which matches code 205, 205/100 = 2, so the selection "score > ?"
		// becomes "(score > ?) AND (_id = ?)". A null or empty selection becomes just "_id = ?".
		// Codes 1xx and 3xx, and NO_MATCH (-1/100 = 0), pass the selection through unchanged.
		return uriMatcher.match(uri) / 100 == 2 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
		// The id is appended last so it lines up with the "_id = ?" that itemSelection adds at the
		// end. For game/player/7 with args {"100"}, the result is {"100", "7"}; null args become
		// {"7"}.
		return uriMatcher.match(uri) / 100 == 2
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}) : selectionArgs;
	}

	private ContentResolver getContentResolver() {
		// The context is null before the provider is attached; callers then skip notifying.
		return getContext() == null ? null : getContext().getContentResolver();
	}

	private void notifyChange(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // A null observer means no observer is excluded from the notification.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException e) {
                // observers were changed during notification call.
            }
        }
	}
}
