/*
 * Runs the game provider through the application's ContentResolver under Robolectric and checks
 * its URI contract. Inserts return an item URI and notify the collection URI, and bulk inserts are
 * all-or-nothing. Item URIs confine reads and writes to one row, while update URIs accept updates
 * and report their own types. Failed deletes come back as 0 with a log entry, and an unknown table
 * throws. Helpers read the shadow resolver's notification record and count rows by querying a URI.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    /**
     * Collection URIs are this prefix plus the table name, and item URIs add the row's _id.
     */
    private static final String BASE = "content://com.pelnenix.app1YTdeXJVDG.game.provider/game/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    /**
     * Latest entry of the notifications the shadow resolver recorded; if none were recorded, the
     * index -1 makes get throw.
     */
    private Uri lastNotified() {
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        return notified.get(notified.size() - 1).uri;
    }

    /**
     * Counts every row the URI selects; try-with-resources closes the cursor.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertReturnsItemUriOfEachTableAndNotifies() {
        // Each table paired with one column it really has, so every insert below is valid.
        String[][] tables = {{"categories", "name"}, {"achievements", "name"}, {"game_info", "value"},
                {"rule_actions", "action"}, {"player", "name"}, {"player_progress", "progress"},
                {"player_actions", "action"}};
        for (String[] table : tables) {
            Uri uri = GameContentProvider.getUri(table[0]);
            // Each table starts empty in this test, so its first row gets _id 1 and the returned
            // item URI ends in /1.
            assertEquals(Uri.parse(BASE + table[0] + "/1"), resolver.insert(uri, values(table[1], "7")));
            assertEquals(uri, lastNotified());
        }
        // A column the table lacks makes the insert fail, and the provider answers Uri.EMPTY
        // instead of throwing.
        assertEquals(Uri.EMPTY, resolver.insert(GameContentProvider.getUri("player"), values("unknown", "x")));
    }

    @Test
    public void bulkInsertRollsBackTheWholeBatchWhenOneRowThrows() {
        Uri uri = GameContentProvider.getUri("categories");
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[] {values("name", "a"), values("name", "b")}));
        // The second row's unknown column throws, and the count staying at 2 shows the valid row c
        // was rolled back with it.
        assertThrows(SQLException.class, () -> resolver.bulkInsert(uri,
                new ContentValues[] {values("name", "c"), values("unknown", "d")}));
        assertEquals(2, count(uri));
    }

    @Test
    public void queryByCollectionItemOrUpdateUriWatchesThatUri() {
        Uri item = resolver.insert(GameContentProvider.getUri("player"), values("name", "ann"));
        resolver.insert(GameContentProvider.getUri("player"), values("name", "bob"));
        // The collection, item and update URIs all accept a selection on _id, and each must return
        // only ann, with a cursor that watches exactly the URI queried.
        for (Uri uri : new Uri[] {GameContentProvider.getUri("player"), item, GameContentProvider.getUpdateUri("player")}) {
            try (Cursor cursor = resolver.query(uri, new String[] {"name"}, "_id = ?",
                    new String[] {item.getLastPathSegment()}, null)) {
                assertEquals(1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("ann", cursor.getString(0));
                assertEquals(uri, cursor.getNotificationUri());
            }
        }
    }

    @Test
    public void itemUriConfinesQueryUpdateAndDeleteToItsRow() {
        Uri uri = GameContentProvider.getUri("player");
        Uri item = resolver.insert(uri, values("name", "ann"));
        resolver.insert(uri, values("name", "bob"));
        // Two rows exist, yet the item URI reads, updates and deletes only one, leaving bob in the
        // collection.
        assertEquals(1, count(item));
        assertEquals(1, resolver.update(item, values("points", "5"), null, null));
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(1, count(uri));
    }

    @Test
    public void updateThroughUpdateUrisAndTypesOfUpdateUris() {
        resolver.insert(GameContentProvider.getUri("player"), values("name", "ann"));
        resolver.insert(GameContentProvider.getUri("player_progress"), values("progress", "1"));
        Uri playerUpdate = GameContentProvider.getUpdateUri("player");
        // The selection limits the update to ann, and the notification goes to the update URI
        // itself rather than the collection.
        assertEquals(1, resolver.update(playerUpdate, values("points", "5"), "name = ?", new String[] {"ann"}));
        assertEquals(playerUpdate, lastNotified());
        Uri progressUpdate = GameContentProvider.getUpdateUri("player_progress");
        assertEquals(1, resolver.update(progressUpdate, values("progress", "2"), null, null));

        assertEquals("playerUpdateType", resolver.getType(playerUpdate));
        assertEquals("playerProgressUpdateType", resolver.getType(progressUpdate));
        // Only update URIs carry a type; the plain collection URI gives null.
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
    }

    @Test
    public void deleteRemovesRowsAndLogsAFailedDeleteAsZero() {
        Uri uri = GameContentProvider.getUri("game_info");
        resolver.insert(uri, values("name", "a"));
        resolver.insert(uri, values("name", "b"));
        assertEquals(1, resolver.delete(uri, "name = ?", new String[] {"a"}));
        assertEquals(1, count(uri));

        // An unknown column makes the delete fail inside the provider, which logs under its own
        // tag and returns 0 while the remaining row survives.
        assertEquals(0, resolver.delete(uri, "unknown = 1", null));
        assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
        assertEquals(1, count(uri));
    }

    @Test
    public void unknownUriThrows() {
        // unknown is not one of the game tables, so the provider rejects the URI.
        Uri uri = Uri.parse(BASE + "unknown/");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
    }
}
