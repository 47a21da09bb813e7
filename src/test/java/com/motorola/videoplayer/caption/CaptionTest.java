/*
 * Tests subtitle files in a subtitles folder beside the video: which parser reads them, what times
 * and texts they give, and how the player shows them over time. Each test adds the video row
 * through withSubtitle, starts MovieView with it, waits for captions to load and marks the video
 * prepared. Time then moves either by idling the main looper or by playFor, which moves the video
 * clock and the looper together. Stored settings such as font size and language are written before
 * the player starts, or before it resumes, because it reads them then.
 */
package com.motorola.videoplayer.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.videoplayer.CustomVideoView;
import com.motorola.videoplayer.Host;
import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** Jobs 4 and 5: subtitle files beside the video, read, shown and moved in time. */
@RunWith(RobolectricTestRunner.class)
public class CaptionTest {
    /**
     * Korean (KRCC) and English (ENCC) paragraphs share sync times, and a paragraph holding &nbsp;
     * marks a gap. So Korean has syncs at 1000, 3000, 5000 and 7000, while English has only 1000,
     * 3000 and 5000.
     */
    private static final String SAMI = "<SAMI>\n<HEAD>\n<TITLE>clip</TITLE>\n<STYLE TYPE=\"text/css\">\n<!--\n"
            + "P { font-family: Arial; }\n.KRCC { Name: Korean; lang: ko-KR; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
            + "<SYNC Start=1000><P Class=KRCC>안녕하세요<br>반갑습니다\n"
            + "<SYNC Start=1000><P Class=ENCC><font color=\"#ffffff\">Hello</font><br/>Nice to meet you\n"
            + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
            + "<SYNC Start=3000><P Class=ENCC>&nbsp;\n"
            + "<SYNC Start=5000><P Class=KRCC>잘 가요\n"
            + "<SYNC Start=5000><P Class=ENCC>Goodbye\n"
            + "<SYNC Start=7000><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n";

    /**
     * Two SRT blocks with CRLF line ends; each block's end time also becomes an entry, so 1000,
     * 2500, 4000 and 6000 give four times.
     */
    private static final String SRT = "1\r\n00:00:01,000 --> 00:00:02,500\r\n안녕하세요\r\n<i>반갑습니다</i>\r\n\r\n"
            + "2\r\n00:00:04,000 --> 00:00:06,000\r\n잘 가요\r\n\r\n";

    /**
     * Korean-only SAMI with four captions at 1000, 5000, 9000 and 13000, each followed two seconds
     * later by an &nbsp; gap.
     */
    private static final String KOREAN_SAMI = "<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>하나\n"
            + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n<SYNC Start=5000><P Class=KRCC>둘\n"
            + "<SYNC Start=7000><P Class=KRCC>&nbsp;\n<SYNC Start=9000><P Class=KRCC>셋\n"
            + "<SYNC Start=11000><P Class=KRCC>&nbsp;\n<SYNC Start=13000><P Class=KRCC>넷\n"
            + "<SYNC Start=15000><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File video;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The video gets its own movies folder so that the subtitles folder is created right
        // beside it.
        video = new File(folder.newFolder("movies"), "clip.mp4");
        video.createNewFile();
    }

    private Uri withSubtitle(String name, String text) throws Exception {
        File dir = new File(video.getParentFile(), "subtitles");
        dir.mkdirs();
        // The subtitle text is written in the MS949 encoding. The media-store row is added only
        // after the file exists, and always for the current video file.
        Files.write(new File(dir, name).toPath(), text.getBytes("MS949"));
        return Host.addVideo(video, 60000, 0, "320x240");
    }

    private MovieView play(Uri uri) throws Exception {
        MovieView activity = Robolectric.buildActivity(MovieView.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
        Host.waitForCaptions();
        Host.prepare(activity, 60000, 320, 240);
        return activity;
    }

    /**
     * Joins the text of each line view in a caption layout with "|": two lines give "a|b", and no
     * lines give "".
     */
    private static String shown(MovieView activity, int id) {
        LinearLayout view = activity.findViewById(id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            text.append(i == 0 ? "" : "|").append(((TextView) view.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /** Plays on for the given time: the video's clock and the main looper move in 100 ms steps. */
    private static void playFor(CustomVideoView video, int millis) {
        // 5500 ms is 55 steps, and each step seeks 100 ms ahead, then runs 100 ms of posted work.
        for (int i = 0; i < millis; i += 100) {
            video.seekTo(video.getCurrentPosition() + 100);
            Host.idle(100);
        }
    }

    /** Loads the file the way MovieView does and hands back the parser CaptionPlayer made. */
    private CaptionParser load(MovieView activity, Uri uri) {
        // Builds a second CaptionPlayer over the same video view, finds the caption file from the
        // URI's media-store row as the player does, and reads the private mParser field it set.
        CaptionPlayer player = new CaptionPlayer(activity, Host.video(activity));
        player.setCaptionFile(player.getCaptionFile(Host.app().getContentResolver().query(uri, null, null, null, null)));
        return ReflectionHelpers.getField(player, "mParser");
    }

    @Test
    public void showsSubtitlesAtTheirTimesAndClearsThemAtGaps() throws Exception {
        // The stored font size 25 must become the text size of each caption line.
        Host.store("fontsize", "25");
        MovieView activity = play(withSubtitle("clip.smi", SAMI));
        assertEquals("", shown(activity, R.id.sub_caption_view));
        // The first caption starts at 1000 ms, so nothing shows before this idle. Korean, the
        // default language, appears in sub_caption_view, and the &nbsp; entry at 3000 clears it
        // again.
        Host.idle(1000);
        assertEquals("안녕하세요|반갑습니다", shown(activity, R.id.sub_caption_view));
        TextView line = (TextView) ((LinearLayout) activity.findViewById(R.id.sub_caption_view)).getChildAt(0);
        assertEquals(25f, line.getTextSize(), 0.01f);
        Host.idle(2000);
        assertEquals("", shown(activity, R.id.sub_caption_view));
    }

    @Test
    public void allLanguagesShowOnTwoLines() throws Exception {
        // With language "all", Korean moves to caption_view and English to sub_caption_view. The
        // .sami extension is read like .smi.
        Host.store("language", "all");
        MovieView activity = play(withSubtitle("clip.sami", SAMI));
        Host.idle(1000);
        assertEquals("안녕하세요|반갑습니다", shown(activity, R.id.caption_view));
        assertEquals("Hello|Nice to meet you", shown(activity, R.id.sub_caption_view));
    }

    @Test
    public void samiFileGivesKoreanAndEnglishTimesAndTexts() throws Exception {
        Uri uri = withSubtitle("clip.smi", SAMI);
        CaptionParser parser = load(play(uri), uri);
        assertTrue(parser instanceof SamiParser);
        // Korean counts four syncs, including the closing gap at 7000; English counts three. Index
        // 1 of the Korean times is 3000.
        assertEquals(4, parser.getCaptionTimeSize("kor"));
        assertEquals(3, parser.getCaptionTimeSize("eng"));
        assertEquals(3000, parser.getCaptionTime(1, "kor"));
        // Both <br> and <br/> become a newline, and the font tag around the English text is
        // dropped.
        assertEquals("안녕하세요\n반갑습니다", parser.getCaptionText(1000, "kor"));
        assertEquals("Hello\nNice to meet you", parser.getCaptionText(1000, "eng"));
        // A gap entry keeps its literal &nbsp; text.
        assertEquals("&nbsp;", parser.getCaptionText(3000, "eng"));
        assertEquals("Goodbye", parser.getCaptionText(5000, "eng"));
        // 4000 falls between the syncs at 3000 and 5000, so its position is index 1, the last time
        // not after it.
        assertEquals(1, parser.getCaptionTimePosition(4000, "kor"));
    }

    @Test
    public void srtFileGivesBlocksAndABlankAtTheGap() throws Exception {
        Uri uri = withSubtitle("clip.srt", SRT);
        CaptionParser parser = load(play(uri), uri);
        assertTrue(parser instanceof SrtParser);
        // Block starts and ends give the times 1000, 2500, 4000 and 6000. End times hold &nbsp;,
        // and the italic tags are stripped from the text.
        assertEquals(4, parser.getCaptionTimeSize("kor"));
        assertEquals(1000, parser.getCaptionTime(0, "kor"));
        assertEquals(2500, parser.getCaptionTime(1, "kor"));
        assertEquals(4000, parser.getCaptionTime(2, "kor"));
        assertEquals("안녕하세요\n반갑습니다", parser.getCaptionText(1000, "kor"));
        assertEquals("&nbsp;", parser.getCaptionText(2500, "kor"));
        assertEquals("잘 가요", parser.getCaptionText(4000, "kor"));
        assertEquals(6000, parser.getCaptionTime(3, "kor"));
        assertEquals("&nbsp;", parser.getCaptionText(6000, "kor"));
    }

    @Test
    public void afterASyncPressEachCaptionChangeComesAndTheLastSamiCaptionShows() throws Exception {
        MovieView activity = play(withSubtitle("clip.smi", KOREAN_SAMI));
        CustomVideoView video = Host.video(activity);
        playFor(video, 5500);
        // At 5500 ms the second caption, which runs from 5000 to 7000, is on screen.
        assertEquals("둘", shown(activity, R.id.sub_caption_view));
        ((ImageButton) activity.findViewById(R.id.sync_inc_btn)).performClick();
        // The sync press moves the offset by +0.5 s, and the current caption stays up.
        assertEquals("둘", shown(activity, R.id.sub_caption_view));
        // With +0.5 s each time comes 500 ms sooner on the video clock. The gap at 7000 shows at
        // 6500, the third caption at 8500, the fourth at 12500, and the last gap at 14500.
        playFor(video, 1000);
        assertEquals("", shown(activity, R.id.sub_caption_view));
        playFor(video, 2000);
        assertEquals("셋", shown(activity, R.id.sub_caption_view));
        playFor(video, 4000);
        assertEquals("넷", shown(activity, R.id.sub_caption_view));
        playFor(video, 2000);
        assertEquals("", shown(activity, R.id.sub_caption_view));
    }

    @Test
    public void theLastSrtBlockShowsUntilItsEndWithoutABlankLineAfterIt() throws Exception {
        // The last block has no blank line after it, yet it must still end at 7000.
        String srt = "1\n00:00:01,000 --> 00:00:03,000\n하나\n둘\n\n2\n00:00:05,500 --> 00:00:07,000\n셋";
        MovieView activity = play(withSubtitle("clip.srt", srt));
        CustomVideoView video = Host.video(activity);
        playFor(video, 1000);
        // Traced on the video clock: the first block shows at 1000 and clears at 3000; the second
        // shows at 5500 and clears at 7000.
        assertEquals("하나|둘", shown(activity, R.id.sub_caption_view));
        playFor(video, 2000);
        assertEquals("", shown(activity, R.id.sub_caption_view));
        playFor(video, 2500);
        assertEquals("셋", shown(activity, R.id.sub_caption_view));
        playFor(video, 1500);
        assertEquals("", shown(activity, R.id.sub_caption_view));
    }

    @Test
    public void aSeekPastTheLastSamiSyncShowsItsCaption() throws Exception {
        MovieView activity = play(withSubtitle("clip.smi", "<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>하나\n"
                + "<SYNC Start=13000><P Class=KRCC>넷\n</BODY>\n</SAMI>\n"));
        // The fast-forward key moves the video beyond 13000, the last sync. With no gap entry
        // after that sync, its caption must still show.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("넷", shown(activity, R.id.sub_caption_view));
    }

    @Test
    public void overlappingSrtBlocksAndDoubleBlankLinesKeepTheirOrder() throws Exception {
        // The blocks overlap, 1000 to 5000 and 3000 to 6000, and are separated by two blank lines.
        // At 3000 the second block replaces the first.
        String srt = "1\n00:00:01,000 --> 00:00:05,000\n하나\n\n\n2\n00:00:03,000 --> 00:00:06,000\n둘\n\n\n";
        MovieView activity = play(withSubtitle("clip.srt", srt));
        CustomVideoView video = Host.video(activity);
        playFor(video, 1000);
        assertEquals("하나", shown(activity, R.id.sub_caption_view));
        playFor(video, 2000);
        assertEquals("둘", shown(activity, R.id.sub_caption_view));
    }

    @Test
    public void choosingAllLanguagesAfterEnglishPutsKoreanFirst() throws Exception {
        Host.store("language", "eng");
        ActivityController<MovieView> screen = Robolectric.buildActivity(MovieView.class,
                new Intent(Intent.ACTION_VIEW, withSubtitle("clip.smi", SAMI))).setup();
        Host.waitForCaptions();
        Host.prepare(screen.get(), 60000, 320, 240);
        // The language changes from "eng" to "all" while the screen is paused. The resume must
        // pick it up, so Korean takes the upper view.
        screen.pause();
        Host.store("language", "all");
        screen.resume();
        Host.idle(1000);
        assertEquals("안녕하세요|반갑습니다", shown(screen.get(), R.id.caption_view));
        assertEquals("Hello|Nice to meet you", shown(screen.get(), R.id.sub_caption_view));
    }

    @Test
    public void videoNamesWithoutAnExtensionStillFindSubtitles() throws Exception {
        // The video file is named "clip" with no extension, and the subtitle "clip.smi" must still
        // be matched to it.
        video = new File(video.getParentFile(), "clip");
        video.createNewFile();
        MovieView activity = play(withSubtitle("clip.smi", SAMI));
        Host.idle(1000);
        assertEquals("안녕하세요|반갑습니다", shown(activity, R.id.sub_caption_view));
        // A file URI with no media-store row and no extension must still start playback.
        Uri path = Uri.parse("file:///sdcard/video/clip");
        assertTrue(Host.video(Host.play(new Intent(Intent.ACTION_VIEW, path), 320, 240)).isPlaying());
    }

    @Test
    public void tagParserReadsNamesAndAttributes() {
        // One line holds an opening tag with a bare value, a tag with double- and single-quoted
        // attributes, a closing tag, a self-closing br and an unfinished tag.
        char[] line = "<SYNC Start=1000><P Class=\"KRCC\" id='a b'>text</font><br/><b".toCharArray();
        TagParser sync = new TagParser();
        // parse returns the index of the tag's closing '>', which is 16 for "<SYNC Start=1000>"
        // read from 0. The tag name keeps its case, but attribute keys come back lower-case.
        assertEquals(16, sync.parse(line, 0));
        assertEquals("SYNC", sync.getTagName());
        assertEquals("1000", sync.getAttrs().get("start"));

        TagParser p = new TagParser();
        // Index 17 is the '<' of the P tag. Quotes around values are stripped, and a single-quoted
        // value may hold a space.
        int end = p.parse(line, 17);
        assertEquals('>', line[end]);
        assertEquals("P", p.getTagName());
        HashMap<String, String> attrs = p.getAttrs();
        assertEquals("KRCC", attrs.get("class"));
        assertEquals("a b", attrs.get("id"));

        TagParser close = new TagParser();
        // end + 5 steps past the '>' and "text" to the '<' of "</font>"; the slash is not part of
        // the name.
        close.parse(line, end + 5);
        assertEquals("font", close.getTagName());
        TagParser br = new TagParser();
        // line.length - 7 is the '<' of "<br/>", and the returned line.length - 3 is its '>'. The
        // trailing slash adds no attribute.
        assertEquals(line.length - 3, br.parse(line, line.length - 7));
        assertEquals("br", br.getTagName());
        assertTrue(br.getAttrs().isEmpty());

        TagParser open = new TagParser();
        // The final "<b" has no '>', so parse stops at the last index and still reports the name.
        assertEquals(line.length - 1, open.parse(line, line.length - 2));
        assertEquals("b", open.getTagName());
    }

    @Test
    public void syncPanelMovesCaptionsByHalfSeconds() throws Exception {
        MovieView activity = play(withSubtitle("clip.smi", SAMI));
        CustomVideoView video = Host.video(activity);
        // Seeks to 2700, between the first caption at 1000 and its gap at 3000.
        video.seekTo(2700);
        Host.idle(1000);

        RoboMenu menu = Host.menu(activity);
        View panel = ((View) activity.findViewById(R.id.sync_text).getParent());
        // The sync item is enabled here because subtitles were loaded; syncIsOffWithoutSubtitles
        // checks it disabled when there are none.
        assertTrue(menu.findMenuItem(activity.getString(R.string.subtitle_sync)).isEnabled());
        activity.onOptionsItemSelected(menu.findMenuItem(activity.getString(R.string.subtitle_sync)));
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((ImageButton) activity.findViewById(R.id.sync_inc_btn)).performClick();
        // At +0.5 s the gap at 3000 comes at 2500, so at 2700 the view is clear. Two presses down
        // give -0.5 s, which moves the gap to 3500, so the first caption shows again.
        assertEquals("0.5 " + activity.getString(R.string.sec), ((TextView) activity.findViewById(R.id.sync_text)).getText());
        assertEquals("", shown(activity, R.id.sub_caption_view));
        ((ImageButton) activity.findViewById(R.id.sync_dec_btn)).performClick();
        ((ImageButton) activity.findViewById(R.id.sync_dec_btn)).performClick();
        assertEquals("-0.5 " + activity.getString(R.string.sec), ((TextView) activity.findViewById(R.id.sync_text)).getText());
        assertEquals("안녕하세요|반갑습니다", shown(activity, R.id.sub_caption_view));
        // The panel hides itself 3000 ms after the last press: it is still visible at 2900 ms and
        // gone at 3000 ms.
        Host.idle(2900);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Host.idle(100);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void syncIsOffWithoutSubtitles() throws Exception {
        MovieView activity = play(Host.addVideo(video, 60000, 0, "320x240"));
        RoboMenu menu = Host.menu(activity);
        assertFalse(menu.findMenuItem(activity.getString(R.string.subtitle_sync)).isEnabled());
    }
}
