/*
 * Opens the caption settings screen through the player's settings menu item and checks its
 * defaults. Each preference then gets a new value through its change listener, as a user's choice
 * would deliver it. Each change must land in the store that Host.stored reads, under the keys
 * display, fontsize and language. A fresh settings screen and a fresh player must both read the
 * new values back, and with display off the player shows no caption even though a subtitle file
 * sits beside the video.
 */
package com.motorola.videoplayer.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.LinearLayout;

import com.motorola.videoplayer.Host;
import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 6: the subtitle settings screen and the player reading what it stores. */
@RunWith(RobolectricTestRunner.class)
public class CaptionSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static CaptionSettings open(Intent intent) {
        // setup runs create through visible, so the preferences are bound and hold their stored
        // values before the test reads them.
        return Robolectric.buildActivity(CaptionSettings.class, intent).setup().get();
    }

    /** What the preference does when the user picks a value. */
    private static void choose(Preference preference, Object value) {
        // Calls the listener directly, so the test checks what the listener stores, not a value
        // set on the preference itself.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void storesEachChangeAndThePlayerUsesIt() throws Exception {
        Host.setUp();
        File video = folder.newFile("clip.mp4");
        // The subtitle file shares the video's name and is encoded in MS949. Its one caption runs
        // from 500 to 2000 ms, so it would be on screen after the 1000 ms idle below if display
        // were still on.
        Files.write(folder.newFile("clip.srt").toPath(),
                "1\n00:00:00,500 --> 00:00:02,000\nHello\n\n".getBytes("MS949"));
        Uri uri = Host.addVideo(video, 60000, 0, "320x240");
        MovieView player = Robolectric.buildActivity(MovieView.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Host.select(player, R.string.settings);

        // The settings screen is started with the intent the player's menu item fired, captured by
        // the activity's shadow.
        CaptionSettings settings = open(shadowOf(player).getNextStartedActivity());
        CheckBoxPreference display = (CheckBoxPreference) settings.findPreference("pref_gallery_display_subtitle");
        ListPreference size = (ListPreference) settings.findPreference("pref_gallery_subtitle_font_size");
        ListPreference language = (ListPreference) settings.findPreference("pref_gallery_subtitle_language");
        // Defaults before any change: display on, font size "20", language "kor".
        assertTrue(display.isChecked());
        assertEquals("20", size.getValue());
        assertEquals("kor", language.getValue());

        choose(display, false);
        choose(size, "25");
        choose(language, "all");
        assertEquals("false", Host.stored("display"));
        assertEquals("25", Host.stored("fontsize"));
        assertEquals("all", Host.stored("language"));

        // A blank intent is enough, since the screen takes its values from the store, not the
        // intent.
        CaptionSettings again = open(new Intent());
        assertFalse(((CheckBoxPreference) again.findPreference("pref_gallery_display_subtitle")).isChecked());
        assertEquals("25", ((ListPreference) again.findPreference("pref_gallery_subtitle_font_size")).getValue());

        MovieView next = Robolectric.buildActivity(MovieView.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Host.waitForCaptions();
        Host.prepare(next, 60000, 320, 240);
        Host.idle(1000);
        assertFalse(next.displayCaption());
        assertEquals(0, ((LinearLayout) next.findViewById(R.id.sub_caption_view)).getChildCount());
    }
}
