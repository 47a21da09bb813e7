/*
 * Exercises the HDMI status content provider through the application's ContentResolver, at the
 * authority the manifest registers. put inserts a name and a value and returns the new row's URI.
 * value queries a table or item URI and reads the value column of the first row, or gives null
 * when no row matches. The tests check that a repeated name replaces its row instead of adding
 * one, that item URIs limit update and delete to their own row, the MIME types of the table and
 * item URIs, and that an unknown path changes nothing.
 */
package com.motorola.videoplayer.hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 20: the HDMI status store as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class HDMIStatusProviderTest {
    private static final Uri TABLE = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri put(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        return resolver.insert(TABLE, values);
    }

    private String value(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        try {
            // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
            // missing value column.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("value")) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void storesOneRowPerNameAndAnswersEveryCall() {
        put("hdmi", "on");
        // Inserting "hdmi" a second time keeps a single hdmi row, so the table holds two rows once
        // fontsize is added.
        Uri item = put("hdmi", "off");
        put("fontsize", "25");

        Cursor all = resolver.query(TABLE, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();
        assertEquals("off", value(TABLE, "name='hdmi'"));
        assertEquals("off", value(item, null));

        ContentValues values = new ContentValues();
        values.put("value", "on");
        // An update through the item URI touches exactly that one row.
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals("on", value(TABLE, "name='hdmi'"));

        assertEquals("vnd.motorola.curosr.dir/hdmi_status", resolver.getType(TABLE));
        assertEquals("vnd.motorola.curosr.item/hdmi_status", resolver.getType(item));

        // Deleting the item removes only the hdmi row; fontsize stays.
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(null, value(TABLE, "name='hdmi'"));
        assertEquals("25", value(TABLE, "name='fontsize'"));
    }

    @Test
    public void itemUriNarrowsTheCallerClauseAndUnknownUrisChangeNothing() {
        Uri item = put("display", "false");
        // On an item URI the caller's clause is combined with the row id, so a clause naming
        // another name matches nothing and deletes 0 rows.
        assertEquals(0, resolver.delete(item, "name='language'", null));
        // An unknown path deletes 0 rows instead of throwing, while getType on the same path
        // throws IllegalArgumentException.
        assertEquals(0, resolver.delete(Uri.parse("content://com.motorola.provider.hdmi_status/other"), null, null));
        assertEquals("false", value(item, null));
        try {
            resolver.getType(Uri.parse("content://com.motorola.provider.hdmi_status/other"));
            assertFalse("unknown URI typed", true);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unsupported URI"));
        }
    }
}
