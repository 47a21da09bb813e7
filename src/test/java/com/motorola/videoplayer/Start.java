/*
 * Launches one of the app's screens from an intent built out of system properties, drives it
 * through its lifecycle under Robolectric, and reports what it shows. Host seeds the media store
 * and, for the movie screen, loads captions and tells the video view it is prepared; Host also
 * advances the main looper. The optional dock, pause and menu steps then act on the resumed
 * activity. Last, the window, the media controller panel and any dialog still showing are drawn to
 * PNG files, and their visible texts and the latest toast are printed.
 */
package com.motorola.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test: starts one of the app's screens as Android would from an intent,
 * with Robolectric as the host, then reports what it shows (see README).
 * Properties: screen, uri, file, extras (key=value,...), duration, size, bookmark, play (ms), dock,
 * pause, menu (an options menu item's title).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Pictures go here, relative to the working directory; the folder is created just before the
     * first picture is saved.
     */
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        Host.setUp();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The screen property is a simple class name in the app's package, and it defaults to
        // MovieView.
        intent.setClassName(Host.app(), "com.motorola.videoplayer." + System.getProperty("screen", "MovieView"));
        int duration = Integer.getInteger("duration", 60000);
        String size = System.getProperty("size", "320x240");
        String uri = System.getProperty("uri");
        String file = System.getProperty("file");
        // A given file is added to the media store with the duration, bookmark and size
        // properties. Its row URI becomes the intent data unless a uri property was also given.
        if (file != null) {
            Uri row = Host.addVideo(new File(file), duration, Integer.getInteger("bookmark", 0), size);
            System.out.println("media store row: " + row);
            uri = uri == null ? row.toString() : uri;
        }
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        // Extras are comma-separated key=value pairs, and an entry without "=" is skipped,
        // including the lone empty entry from the default "". With split limit 2 a value may
        // itself contain "=": "pos=-5,loop=true,name=a=b" gives the int -5, the boolean true and
        // the string "a=b".
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                // Whole numbers become int extras; a digit string beyond the int range makes
                // parseInt throw NumberFormatException.
                if (pair[1].matches("-?\\d+")) {
                    intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                } else if (pair[1].matches("true|false")) {
                    intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
                } else {
                    intent.putExtra(pair[0], pair[1]);
                }
            }
        }

        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // create() runs only onCreate, so a screen that finishes there is reported and gets no
        // further lifecycle calls.
        if (screen.get().isFinishing()) { // as on Android, an activity that ends in onCreate goes no further
            System.out.println("screen " + screen.get().getClass().getSimpleName() + " (finished)");
            return;
        }
        // These steps take the activity to resumed, visible and focused, so its views are laid out
        // and sized before anything is drawn.
        Activity activity = screen.start().postCreate(null).resume().visible().topActivityResumed(true)
                .windowFocusChanged(true).get();
        // Only a movie screen that received a video URI is prepared. Captions load first, then the
        // video gets the duration and the width and height split from size: "320x240" gives 320
        // and 240.
        if (activity instanceof MovieView && shadowOf(Host.video(activity)).getVideoURIString() != null) {
            Host.waitForCaptions();
            String[] wh = size.split("x");
            Host.prepare(activity, duration, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
            // Docking is signalled by the dock-event broadcast carrying dock state 1.
            if (Boolean.getBoolean("dock")) { // the device is set in a desk dock
                Host.app().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 1));
            }
        }
        // Runs the main looper for the play time, 3000 ms by default, so timed work such as
        // caption changes and auto-hiding happens before the report.
        Host.idle(Long.getLong("play", 3000));
        if (activity instanceof MovieView && Boolean.getBoolean("pause")) {
            // Clicks the controller's pause button; the 0 ms idle that follows runs the work the
            // click posted.
            Host.controller(activity).findViewById(R.id.pause).performClick();
            Host.idle(0);
        }
        if (activity instanceof MovieView && System.getProperty("menu") != null) {
            // The menu item is looked up by its title and handed to onOptionsItemSelected, as if
            // the user had picked it.
            activity.onOptionsItemSelected(Host.menu((MovieView) activity).findMenuItem(System.getProperty("menu")));
            Host.idle(0);
        }

        OUT.mkdirs();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the controller panel is later drawn
        // onto the same canvas, so window.png shows both.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        System.out.println("screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(window);
        // The controller sits in a window of its own, so its panel is not in the decor view and is
        // drawn separately, and only while it is attached.
        if (activity instanceof MovieView && Host.controller(activity).isAttachedToWindow()) {
            // the window manager sizes the panel to its content, at the bottom of the screen
            View panel = Host.controller(activity).getChildAt(0);
            panel.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            panel.layout(0, 0, window.getWidth(), panel.getMeasuredHeight());
            // Shifts the canvas so the panel lands at the bottom: in a 480-high window a 60-high
            // panel is drawn from y 420.
            canvas.translate(0, window.getHeight() - panel.getHeight());
            panel.draw(canvas);
            System.out.println("controller:");
            print(panel);
        }
        save(bitmap, "window.png");

        // Only the most recent dialog is reported, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(picture));
            save(picture, "dialog.png");
            System.out.println("dialog:");
            // Alert dialogs report their title, message and whichever positive and negative
            // buttons are visible; other dialogs have the texts of their view tree printed.
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                System.out.println("  title: " + shadow.getTitle());
                System.out.println("  message: " + shadow.getMessage());
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("  button: " + button.getText());
                    }
                }
            } else {
                print(view);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Prints the texts that show in a view tree. */
    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the walk is depth-first, so texts print in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into OUT, which must already exist, and prints the path it wrote.
     */
    private static void save(Bitmap bitmap, String name) throws Exception {
        File file = new File(OUT, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getPath());
    }
}
