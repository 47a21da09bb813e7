/*
 * Static helpers for playback that read the external video table of the media store: they step to
 * the previous or next video in a cursor and read a video's stored resolution to get its width and
 * height. The skip methods take a row position in a cursor holding the columns _id, title, _data,
 * mime_type and turn the _data path of the neighbouring row into a file URI. getVideoWidth and
 * getVideoHeight both call getVideoResolution and split its widthxheight text. Defs and the
 * listener interfaces hold launch modes, exit codes and callback contracts shared with the player
 * classes.
 */
package com.motorola.videoplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.StringTokenizer;

public class PlayerUtils {
    private static final String TAG = "com.motorola.android.videoplayer";

    public interface OnPlayerExitListener {
        void OnPlayerExit(int nextRequest);
    }

    public interface OnVideoInfoListener {
        void onVideoInfo();
    }

    /**
     * Launch modes take values 0 to 5 and exit codes 6 to 10, so the two groups never share a
     * value.
     */
    public interface Defs {
        int MODE_GALLERY = 0;
        int MODE_CAMERA = 1;
        int MODE_PROGRESSIVE_DOWNLOAD = 2;
        int MODE_LIVE_STREAMING = 3;
        int MODE_APPLICATION = 4;
        int MODE_NONE = 5;

        int EXIT_NORMAL = 6;
        int EXIT_PREV = 7;
        int EXIT_NEXT = 8;
        int EXIT_DELETE = 9;
        int EXIT_ERROR = 10;
    }

    public interface OnPauseResumeListener {
        void onPauseResume(boolean bResume);
    }

    /**
     * Queries every external video whose title is not empty, with _data at index 2 as the skip
     * methods expect; it returns null when the context has no content resolver.
     */
    private Cursor getCursor(Context c) {
        Log.d(TAG, "PlayerUtils:getCursor:");
        Cursor cursor = null;
        String titles[] = {"_id", "title", "_data", "mime_type"};
        ContentResolver resolver = c.getContentResolver();
        if (resolver == null) {
            Log.d(TAG, "PlayerUtils:makeCursor:resolver = null");
        } else {
            String where = "title!= ''";
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, titles, where, null, null);
        }
        return cursor;
    }

    /**
     * Treats id as a cursor row position; for id 3 it returns a file URI for the _data path of row
     * 2, and returns null for a null cursor or when row id is the first.
     */
    public static Uri skipPreVideo(Cursor c, int id) {
        Log.d(TAG, "PlayerUtils:skipPreVideo");
        String path;
        if (c == null) {
            return null;
        }
        // The cursor is left on the previous row after this call, so callers see the cursor moved.
        c.moveToPosition(id);
        if (c.isFirst()) {
            Log.d(TAG, "PlayerUtils:skipPreVideo:isFirst");
            return null;
        }
        c.moveToPrevious();
        if (c.isBeforeFirst()) {
            Log.d(TAG, "PlayerUtils:skipPreVideo:isBeforeFirst");
            return null;
        }
        path = c.getString(2);

        Log.d(TAG, "PlayerUtils:skipPreVideo:path=" + path);
        File fd = new File(path);
        return Uri.fromFile(fd);
    }

    /**
     * Mirror of skipPreVideo: for id 3 it returns the path of row 4, and null when row id is the
     * last or there is no next row.
     */
    public static Uri skipNextVideo(Cursor c, int id) {
        Log.d(TAG, "PlayerUtils:skipNextVideo:");
        String path;
        if (c == null) {
            return null;
        }
        c.moveToPosition(id);
        if (c.isLast()) {
            Log.d(TAG, "PlayerUtils:skipNextVideo:isLast");
            return null;
        }
        c.moveToNext();
        if (c.isAfterLast()) {
            Log.d(TAG, "PlayerUtils:skipNextVideo:isAfterLast");
            return null;
        }
        path = c.getString(2);
        Log.d(TAG, "PlayerUtils:skipNextVideo:path=" + path);
        File fd = new File(path);
        return Uri.fromFile(fd);
    }

    public static String getVideoResolution(Context c, Uri uri) {

        String where;
        String[] projection = {MediaStore.Video.Media._ID,
            MediaStore.Video.Media.RESOLUTION};
        String mediaId;
        // As in deleteItem, the media id is the last slash-separated token of the URI.
        StringTokenizer st = new StringTokenizer(uri.toString(), "/");
        mediaId = "";
        while (st.hasMoreTokens()) {
            mediaId = st.nextToken();
            Log.d(TAG, "mediaId is" + mediaId);
        }
        where = MediaStore.Video.Media._ID + "=?";
        Log.d(TAG, "where is" + where);
        ContentResolver resolver = c.getContentResolver();
        // With no resolver or no row, an empty string is returned.
        if (resolver == null) {
            Log.d(TAG, "PlayerUtils:getVideoResolution:resolver = null");
        } else {
            Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                where,
                new String[] {mediaId},
                null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(TAG, "getVideoResolution");
                    // Column 1 is the resolution in the projection above; the finally block closes
                    // the cursor even on this early return.
                    return cursor.getString(1);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    /**
     * Returns the text before the first 'x'; a resolution of 640x480 gives 640.
     */
    public static int getVideoWidth(Context c, Uri uri) {
        String widthStr;
        int width;
        widthStr = PlayerUtils.getVideoResolution(c, uri);

        Log.d(TAG, "resolution is" + widthStr);
        // An unknown resolution gives 0.
        if (widthStr == null || widthStr.length() == 0) {
            return 0;
        }
        StringTokenizer st = new StringTokenizer(widthStr, "x");
        widthStr = st.nextToken();
        Log.d(TAG, "width string is" + widthStr);
        // A token that is not a whole number makes Integer.parseInt throw NumberFormatException.
        width = Integer.parseInt(widthStr);
        Log.d(TAG, "width is" + width);
        return width;
    }

    /**
     * Returns the second 'x'-separated token; a resolution of 640x480 gives 480, and an unknown
     * resolution gives 0.
     */
    public static int getVideoHeight(Context c, Uri uri) {
        String heightStr;
        int height;
        heightStr = PlayerUtils.getVideoResolution(c, uri);

        Log.d(TAG, "resolution is" + heightStr);
        if (heightStr == null || heightStr.length() == 0) {
            return 0;
        }
        StringTokenizer st = new StringTokenizer(heightStr, "x");
        // The first token is the width and is skipped.
        st.nextToken();

        heightStr = st.nextToken();
        Log.d(TAG, "height string is" + heightStr);
        height = Integer.parseInt(heightStr);
        Log.d(TAG, "height is" + height);
        return height;
    }
}
