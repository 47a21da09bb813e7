/*
 * Builds and updates the options menu of the video player screen and carries out the chosen
 * action, plus two static helpers for formatting a duration and deleting a video from the media
 * store. onCreateOptionsMenu adds items under the integer ids below, onPrepareOptionsMenu adjusts
 * those same items before each display, and onOptionsItemSelected dispatches on the same ids to
 * MovieView methods or to other activities. Each of the three menu callbacks does nothing and
 * reports no menu handling while HDMI output is on. Which items exist depends on the launch mode
 * from PlayerUtils.Defs.
 */
package com.motorola.videoplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.motorola.videoplayer.caption.CaptionSettings;

import java.io.File;
import java.util.StringTokenizer;

public class MenuHelper implements PlayerUtils.Defs {
    private static final String TAG = "MenuHelper";
    public static final int DELETE_VIDEO = 3;

    /**
     * Menu item ids; each is passed to Menu.add and matched again in findItem and in the switch of
     * onOptionsItemSelected, so the values must stay unique among the items added.
     */
    private static final int MENU_ACTUAL_SIZE = 4;
    private static final int MENU_DELETE = 0;
    private static final int MENU_SHARE = 1;
    private static final int MENU_TAGEDIT = 2;
    private static final int MENU_FIT_TO_SCREEN = 3;
    private static final int MENU_DISPLAY_ON_TV = 5;
    private static final int MENU_SUBTITLE_SYNC = 6;
    private static final int MENU_VIDEO_SETTING = 7;
    public static final int RESULT_OK = -1;

    public static void onPrepareOptionsMenu(MovieView activity, Menu menu) {
        // While HDMI is on the menu is never created, so there are no items to adjust.
        if (!activity.HDMIIsOn()) {
            MenuItem item;
            item = menu.findItem(MENU_ACTUAL_SIZE);
            if (item != null) {
                // One item toggles between the two display sizes: in fit-to-screen it offers
                // actual size (shortcut a), otherwise it offers full screen (shortcut f).
                if (activity.isFitToScreen()) {
                    item.setIcon(R.drawable.ic_menu_actual_size);
                    item.setTitle(R.string.ActualSize_menu);
                    item.setAlphabeticShortcut('a');
                    // The enabled state is only set in the fit-to-screen branch; in the other
                    // branch the item keeps whatever state it had.
                    if (activity.isActualSizeDisabled()) {
                        item.setEnabled(false);
                    } else {
                        item.setEnabled(true);
                    }
                } else {
                    item.setIcon(R.drawable.ic_menu_fullscreen);
                    item.setTitle(R.string.FullScreen_menu);
                    item.setAlphabeticShortcut('f');
                }
            }

            // DivX-protected content cannot be sent to the TV, so that item is greyed out.
            if (activity.isDivXProtectionContent()) {
                menu.findItem(MENU_DISPLAY_ON_TV).setEnabled(false);
            }

            // The subtitle sync item is created disabled and only turned on here once captions are
            // displayed; nothing here turns it off again.
            if (activity.displayCaption()) {
                menu.findItem(MENU_SUBTITLE_SYNC).setEnabled(true);
            }
        }
    }

    public static boolean onCreateOptionsMenu(MovieView activity, Menu menu) {
        // Returning false tells the activity not to show a menu.
        if (activity.HDMIIsOn()) {
            return false;
        }
        MenuItem item;
        // Delete, share and tag items are only offered for videos launched from the gallery.
        if (activity.getLaunchMode() == MODE_GALLERY) {
            item = menu.add(0, MENU_DELETE, 0, R.string.Delete_menu);
            item.setIcon(R.drawable.ic_menu_delete);
            item.setAlphabeticShortcut('d');
            item = menu.add(0, MENU_SHARE, 0, R.string.Share_menu);
            item.setIcon(R.drawable.ic_menu_share);
            item.setAlphabeticShortcut('s');
            item = menu.add(0, MENU_TAGEDIT, 0, R.string.Tag_menu);
            item.setIcon(R.drawable.ic_menu_tag);
            item.setAlphabeticShortcut('t');
        }
        item = menu.add(0, MENU_ACTUAL_SIZE, 0, R.string.ActualSize_menu);
        item.setIcon(R.drawable.ic_menu_actual_size);
        item.setAlphabeticShortcut('a');

        item = menu.add(0, MENU_DISPLAY_ON_TV, 0, R.string.display_on_tv);
        item.setIcon(R.drawable.ic_menu_displayontv);
        item.setAlphabeticShortcut('i');
        item = menu.add(0, MENU_SUBTITLE_SYNC, 0, R.string.subtitle_sync);
        item.setIcon(R.drawable.ic_menu_subtitlesync);
        item.setAlphabeticShortcut('u');
        item.setEnabled(false);

        // Settings appears only outside gallery mode, so its shortcut 's' never clashes with the
        // share item's 's'.
        if (activity.getLaunchMode() != MODE_GALLERY) {
            item = menu.add(0, MENU_VIDEO_SETTING, 0, R.string.settings);
            item.setIcon(android.R.drawable.ic_menu_preferences);
            item.setAlphabeticShortcut('s');
        }
        return true;
    }

    /**
     * Returns true when the id was handled here, false for unknown ids or while HDMI is on.
     */
    public static boolean onOptionsItemSelected(MovieView activity, MenuItem item) {
        if (activity.HDMIIsOn()) {
            return false;
        }
        switch (item.getItemId()) {
            case MENU_DELETE:
                activity.handleDeleteVideo();
                return true;
            case MENU_SHARE: {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                // The share type is the MIME type the content resolver reports for the playing
                // URI, and the same URI is attached as the stream.
                intent.setType(activity.getContentResolver().getType(activity.getUri()));
                intent.putExtra("android.intent.extra.STREAM", activity.getUri());
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.sendVideo)));
                } catch (ActivityNotFoundException ex) {
                    // With no app able to receive the video, the user gets a short toast instead
                    // of a crash.
                    Toast.makeText(activity, R.string.no_way_to_share_video, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            case MENU_ACTUAL_SIZE:
                activity.switchDisplaySize();
                return true;

            case MENU_TAGEDIT: {
                Intent intent = new Intent();
                intent.setClassName("com.motorola.gallery", "com.motorola.gallery.TagEdit");
                intent.putExtra("Uris", activity.getUri().toString());
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // If the tag editor is not installed the failure is only logged and the item
                    // still counts as handled.
                    Log.d(TAG, "activity not found", ex);
                }
                return true;
            }

            case MENU_DISPLAY_ON_TV:

                activity.displayOnTv();
                return true;
            case MENU_SUBTITLE_SYNC:
                activity.subtitleSync();
                return true;
            case MENU_VIDEO_SETTING: {
                Intent settings = new Intent();
                settings.setClass(activity, CaptionSettings.class);
                activity.startActivity(settings);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a duration in milliseconds and drops the sub-second part; for example 3725000 gives
     * d=3725, h=1, m=(3725-3600)/60=2, s=3725-3660=5 and uses the hours format, while 59999 gives
     * 0:0:59 and uses the minutes-seconds format.
     */
    public static String formatDuration(Activity activity, final int duration) {
        Log.d(TAG, "MenuHelper:formatDuration:" + duration);
        int h, m, s;
        int d = duration / 1000;
        h = d / 3600;
        m = (d - h * 3600) / 60;
        s = (d - (h * 3600 + m * 60));
        Log.d(TAG, "h:m:s" + h + ":" + m + ":" + s);
        String durationValue;
        if (h == 0) {
            durationValue = String.format(activity.getString(R.string.details_ms),
                m, s);
        } else {
            durationValue = String.format(activity.getString(R.string.details_hms),
                h, m, s);
        }
        return durationValue;
    }

    //Delete current video
    public static void deleteItem(Context c, Uri uri) {
        // Looks up the file path of the media row, deletes the row through the given URI, then
        // deletes the file itself and notifies observers of the media provider.
        Log.d(TAG, "MenuHelper:deleteItem:");
        String mediaId;
        String titles[] = {"_id", "title", "_data", "mime_type"};
        ContentResolver resolver = c.getContentResolver();
        if (resolver == null) {
            Log.d(TAG, "MenuHelper:deleteItem:resolver = null");
            return;
        }

        // the media id is the last path segment of the uri
        StringTokenizer st = new StringTokenizer(uri.toString(), "/");
        mediaId = "";
        while (st.hasMoreTokens()) {
            mediaId = st.nextToken();
            Log.d(TAG, "mediaId is" + mediaId);
        }

        String where = "_id=?";
        String path;
        // The path must be read before the row is deleted, since the query would find nothing
        // afterwards.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, titles, where,
            new String[] {mediaId}, null);
        if (cursor != null) {
            // Index 2 is "_data" in the titles projection. Without a row only the uri is deleted.
            path = cursor.moveToFirst() ? cursor.getString(2) : "";
            cursor.close();
            Log.d(TAG, "MenuHelper:deleteItem:path=" + path);
            // The row is deleted through the caller's URI, not through the id query, with an empty
            // where clause and no arguments.
            c.getContentResolver().delete(uri, "", null);
            Log.d(TAG, "MenuHelper:deleteItem:" + uri.toString());
            File fd = new File(path);
            try {
                // A false return from File.delete is only logged; the row deletion above is not
                // undone.
                if (!fd.delete()) {
                    Log.e(TAG, "MenuHelper:deleteItem:Failed to delete file");
                }
            } catch (SecurityException ex) {
                // ignore
            }
            // Notifying the media root URI lets any list observing media content refresh after the
            // removal.
            c.getContentResolver().notifyChange(Uri.parse("content://media"), null);
        }

    }
}
