/*
 * Checks the retry provider through the ContentResolver: rows are kept per event and keyed by oid,
 * so the same oid under two events stays apart, and a repeated oid replaces the earlier row.
 * dataOf reads the data column sorted by oid, so each assertion pins down both the row contents
 * and their order.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Values carrying the oid key column and the data payload, the two columns these tests use.
     */
    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Joins each row's data with a trailing semicolon in oid order: rows 1 and 2 holding z and
     * other give z;other;, and no rows give an empty string.
     */
    private String dataOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {"data"}, null, null, "oid")) {
            StringBuilder data = new StringBuilder();
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0)).append(';');
            }
            return data.toString();
        }
    }

    @Test
    public void rowsOfTwoEventsStayApart() {
        Uri a = HttpRetryContentProvider.getUri("a").build();
        Uri b = HttpRetryContentProvider.getUri("b").build();
        // The insert answers the event URI with the oid appended, here /1 under event a.
        assertEquals(HttpRetryContentProvider.getUri("a").appendPath("1").build(), resolver.insert(a, row("1", "x")));
        // Same oid 1 under event b, which must not replace the row stored under event a.
        resolver.insert(b, row("1", "y"));
        assertEquals("x;", dataOf(a));
        assertEquals("y;", dataOf(b));
    }

    @Test
    public void insertingTheSameOidTwiceKeepsTheNewerRow() {
        Uri uri = HttpRetryContentProvider.getUri("a").build();
        resolver.insert(uri, row("1", "old"));
        // The second insert with oid 1 overwrites the first, so only one row remains.
        resolver.insert(uri, row("1", "new"));
        assertEquals("new;", dataOf(uri));
    }

    @Test
    public void oneRowIsReadUpdatedAndDeletedByItsOidUri() {
        Uri uri = HttpRetryContentProvider.getUri("a").build();
        resolver.insert(uri, row("2", "other"));
        // The returned item URI then addresses only the row with oid 1, not the one with oid 2.
        Uri item = resolver.insert(uri, row("1", "x"));
        assertEquals("x;", dataOf(item));
        ContentValues data = new ContentValues();
        data.put("data", "z");
        assertEquals(1, resolver.update(item, data, null, null));
        // Sorting by oid puts the updated oid 1 row before oid 2, and the other row keeps its
        // data.
        assertEquals("z;other;", dataOf(uri));
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals("other;", dataOf(uri));
    }

    @Test
    public void insertWithoutOidGivesEmptyUri() {
        ContentValues values = new ContentValues();
        values.put("data", "x");
        // With no oid in the values and none in the URI the row can't be stored, so insert answers
        // Uri.EMPTY.
        assertEquals(Uri.EMPTY, resolver.insert(HttpRetryContentProvider.getUri("a").build(), values));
    }

    @Test
    public void uriWithoutEventThrows() {
        // A single path segment and no event after it, fewer than the two segments the provider
        // requires.
        Uri uri = Uri.parse("content://com.pelnenix.app1YTdeXJVDG.httpretry.provider/httpRetry");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
    }
}
