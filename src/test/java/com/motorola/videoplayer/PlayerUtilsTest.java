/*
 * Checks that PlayerUtils finds a video's neighbours on a media-store cursor and reads a video's
 * stored resolution. Three rows are added in order a, b, c, and the test relies on the cursor
 * returning them in that order. Position 0 then has only a next neighbour, position 2 has only a
 * previous one, and each neighbour comes back as a file URI.
 */
package com.motorola.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 22: neighbours in a media cursor, and the stored resolution. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void givesNeighbourFilesAndTheStoredSize() throws Exception {
        Host.setUp();
        File first = folder.newFile("a.mp4");
        File second = folder.newFile("b.mp4");
        Host.addVideo(first, 60000, 0, "320x240");
        Host.addVideo(second, 60000, 0, "320x240");
        Uri last = Host.addVideo(folder.newFile("c.mp4"), 60000, 0, "640x480");

        // The selection keeps only rows whose title is not empty, and the columns asked for
        // include the file path that the neighbour URIs are built from.
        Cursor c = Host.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "title", "_data", "mime_type"}, "title!= ''", null, null);
        assertEquals(Uri.fromFile(second), PlayerUtils.skipNextVideo(c, 0));
        assertNull(PlayerUtils.skipPreVideo(c, 0));
        assertEquals(Uri.fromFile(first), PlayerUtils.skipPreVideo(c, 1));
        assertNull(PlayerUtils.skipNextVideo(c, 2));
        // A null cursor gives null rather than throwing.
        assertNull(PlayerUtils.skipNextVideo(null, 0));
        c.close();

        // The size string "640x480" stored for the third row is read as width 640 and height 480.
        assertEquals(640, PlayerUtils.getVideoWidth(Host.app(), last));
        assertEquals(480, PlayerUtils.getVideoHeight(Host.app(), last));

        Uri unknownSize = Host.addVideo(folder.newFile("d.mp4"), 60000, 0, null);
        // Both a plain file URI that names no media-store row and a row stored with a null size
        // give 0 for width and height.
        for (Uri video : new Uri[] {Uri.fromFile(second), unknownSize}) {
            assertEquals(0, PlayerUtils.getVideoWidth(Host.app(), video));
            assertEquals(0, PlayerUtils.getVideoHeight(Host.app(), video));
        }
    }
}
