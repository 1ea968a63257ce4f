/*
 * Drives MainActivity under Robolectric with the audio that Start supplies. The tests check what
 * the screen and the activity's package-visible fields show: b1, b2 and b3, colorMap, sPos and
 * frameSize. The @Before hook resets Start's shared sample clock and installs a half-scale 1000 Hz
 * tone. A test that needs another signal calls Start.tone or sets its own source provider before
 * playing. Settings are written with Start.set, and rebuild makes the running activity reread
 * them.
 */
package com.ellelia.spectrefft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDeviceVisualizer.class)
public class MainActivityTest {
    /**
     * Values read by the source providers of two tests: count is the next value the counting
     * recorder writes, and percent is the share of each requested read that the overflow test's
     * recorder returns. JUnit builds a new instance per test, so both start at 0.
     */
    int count, percent;

    @Before
    public void tone() {
        // Start.t is static and would carry the tone's phase over from the previous test. Zeroing
        // it gives every test the same default input.
        Start.t = 0;
        Start.tone(1000, 0.5);
    }

    /**
     * Stores a setting in a running activity and rebuilds it, as a return from the settings screen does.
     */
    static void rebuild(MainActivity a, String key, String value) {
        Start.set(key, value);
        // Request code 0 with no intent: the tests count on RESULT_OK alone making the activity
        // reread every setting.
        a.onActivityResult(0, Activity.RESULT_OK, null);
    }

    /**
     * The colorMap index of a spectrogram pixel; 0 where it is the quietest colour or none.
     */
    static int level(MainActivity a, int x, int y) {
        // Scans from 255 down and never compares index 0, so a pixel of the quietest colour and a
        // pixel outside the map both yield 0. If colours repeat, the highest matching index wins.
        for (int i = 255; i > 0; i--) {
            if (a.colorMap[i] == a.b3.getPixel(x, y)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The highest row of column x that is not black or empty.
     */
    static int top(Bitmap b, int x) {
        for (int y = 0; y < b.getHeight(); y++) {
            // Transparent 0 counts as empty as well as black, so a bitmap nothing has drawn on
            // gives its full height.
            if (b.getPixel(x, y) != Color.BLACK && b.getPixel(x, y) != 0) {
                return y;
            }
        }
        return b.getHeight();
    }

    static void select(MainActivity a, int id) {
        // A fresh menu is inflated on each call, and the assertion requires the activity to report
        // the item as handled.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
    }

    @Test
    public void startFillsDefaultsAsksForMicrophoneAndRecordsOnceAllowed() {
        MainActivity a = Start.launch().get();
        assertNotNull(a.findViewById(R.id.imageView));
        assertNotNull(a.findViewById(R.id.imageView2));
        assertNotNull(a.findViewById(R.id.imageView3));
        // TreeMap sorts the stored defaults by key, and booleans and strings print alike, so any
        // extra or missing key makes this fail.
        assertEquals("{agc_checkbox=true, gradient_list=2, linearfreq_checkbox=true, overlap_list=0, range_list=110, "
                + "rate_list=8000, showscope_checkbox=true, showspect_checkbox=true, size_list=1024, source_list=0, "
                + "timescale_list=10, window_checkbox=true}", new TreeMap<>(a.SP.getAll()).toString());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.start_msg)));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Recording runs because Start.launch answered the permission request with a grant.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, a.ar.getRecordingState());
    }

    @Test
    public void refusedPermissionSetsNothingUp() {
        // Built without Start.launch, so the permission request is answered only by the denial
        // below. The pause and resume then check that resuming does not create the recorder or the
        // FFT either.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.onRequestPermissionsResult(a.MY_PERMISSIONS_REQUEST_RECORD_AUDIO, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        c.pause().resume();
        assertNull(a.ar);
        assertNull(a.fft);
    }

    @Test
    public void microphoneToneDrawsSpectrogramColumnsBesideLegend() {
        MainActivity a = Start.launch().get();
        int first = a.sPos;
        Start.play(a, 1);
        // One second at 8000 Hz must add more than 25 spectrogram columns; the tests read the
        // newest column at sPos - 1.
        assertTrue(a.sPos > first + 25);
        // 1000 Hz at 8000 Hz over 1024 samples is bin 128, row 512 - 128.
        assertTrue(level(a, a.sPos - 1, 512 - 128) > 200);
        assertEquals(0, level(a, a.sPos - 1, 100));
        // Column 0 holds the colour legend, whose luminance falls from row 1 through row 256 to
        // row 510.
        assertTrue(Color.luminance(a.b3.getPixel(0, 1)) > Color.luminance(a.b3.getPixel(0, 256)));
        assertTrue(Color.luminance(a.b3.getPixel(0, 256)) > Color.luminance(a.b3.getPixel(0, 510)));
    }

    @Test
    public void overlapFollowsFramesPerSecondOrSettingAndKeepsSamplesInOrder() {
        MainActivity a = Start.launch().get();
        // Each row gives the rate, the size, the overlap setting and the expected frameSize. With
        // overlap 0 at 8000 Hz, size 1024 gives 256 and size 4096 gives 512; 16000 Hz gives 512
        // and 44100 Hz gives 1024. Settings 2 and 3 at 8000 Hz and size 1024 give 512 and 1024.
        String[][] cases = {{"8000", "4096", "0", "512"}, {"8000", "1024", "0", "256"}, {"16000", "1024", "0", "512"},
                {"44100", "1024", "0", "1024"}, {"8000", "1024", "2", "512"}, {"8000", "1024", "3", "1024"}};
        for (String[] c : cases) {
            Start.set("rate_list", c[0]);
            Start.set("size_list", c[1]);
            // Rate and size are stored first, so the single rebuild applies all three together.
            rebuild(a, "overlap_list", c[2]);
            assertEquals(Integer.parseInt(c[3]), a.frameSize);
        }
        rebuild(a, "overlap_list", "8");
        // The recorder now writes consecutive counter values. Half a second at 8000 Hz reaches
        // only about 4000, well inside the short range, so the check below holds only if data
        // keeps every sample in arrival order.
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int x = 0; x < size; x++) {
                    data[offset + x] = (short) count++;
                }
                return size;
            }
        });
        Start.play(a, 0.5);
        for (int x = 1; x < a.samples; x++) {
            assertEquals(a.data[x - 1] + 1, a.data[x]);
        }
    }

    @Test
    public void windowCutsLeakageOfToneBetweenBins() {
        // 1003.9 Hz lies halfway between bins 128 and 129; bin 300 (row 212) is far from it.
        Start.tone(1003.90625, 0.5);
        MainActivity a = Start.launch().get();
        Start.play(a, 0.5);
        // With the window on, row 212 shows only the quietest colour.
        assertEquals(0, level(a, a.sPos - 1, 212));
        rebuild(a, "window_checkbox", "false");
        // The same tone continues, with Start.t running on from the first play. Without the
        // window, its leakage lifts row 212 above level 50.
        Start.play(a, 0.5);
        assertTrue(level(a, a.sPos - 1, 212) > 50);
    }

    @Test
    public void colourScaleFollowsGradientAndRange() {
        MainActivity a = Start.launch().get();
        Set<Integer> middles = new HashSet<>();
        for (String gradient : new String[]{"1", "2", "3", "4"}) {
            rebuild(a, "gradient_list", gradient);
            // Each gradient must give a different middle colour and brighten from index 0 to 255.
            middles.add(a.colorMap[128]);
            assertTrue(Color.luminance(a.colorMap[0]) < Color.luminance(a.colorMap[128]));
            assertTrue(Color.luminance(a.colorMap[128]) < Color.luminance(a.colorMap[255]));
        }
        assertEquals(4, middles.size());
        // A tone at -60 dB shows in a 110 dB range and not in a 60 dB one.
        Start.tone(1000, 0.001);
        Start.play(a, 0.5);
        assertTrue(level(a, a.sPos - 1, 512 - 128) > 50);
        rebuild(a, "range_list", "60");
        Start.play(a, 0.5);
        assertEquals(0, level(a, a.sPos - 1, 512 - 128));
    }

    @Test
    public void spectrogramWrapsAfterTimescale() {
        Start.set("timescale_list", "1");
        // The timescale is stored before launch, so the first build already uses it.
        MainActivity a = Start.launch().get();
        // One second of frames of 256 samples at 8000 Hz, plus six columns.
        assertEquals(37, a.b3Width);
        Start.play(a, 1.5);
        // 1.5 s gives about 47 frames, more than the 37 columns, so sPos is under 20 only once
        // drawing has wrapped back.
        assertTrue(a.sPos < 20);
    }

    @Test
    public void logFrequencyPlacesToneByLogarithm() {
        Start.set("linearfreq_checkbox", "false");
        MainActivity a = Start.launch().get();
        Start.play(a, 0.5);
        // Bin 128 sits ln(128 / 8) / ln(512 / 8), two thirds, of the way up the rows and across the spectrum.
        assertTrue(Color.luminance(a.b3.getPixel(a.sPos - 1, 512 - 342)) > 0.3);
        assertTrue(Color.luminance(a.b3.getPixel(a.sPos - 1, 512 - 128)) < 0.05);
        // The spectrum view uses the same log scale: x 341, two thirds across, peaks near the top,
        // while the linear position x 127 stays low.
        assertTrue(top(a.b2, 341) < 20);
        assertTrue(top(a.b2, 127) > 100);
    }

    @Test
    public void scopeTriggersOnPeakWithGainControlAndHides() {
        Start.tone(1000, 0.1);
        MainActivity a = Start.launch().get();
        Start.play(a, 0.2);
        // With gain control on, even the 0.1-scale tone reaches within two rows of the top of
        // column 0.
        assertTrue(top(a.b1, 0) <= 2);
        rebuild(a, "agc_checkbox", "false");
        Start.play(a, 0.2);
        // 3276 of 32768 without gain: 150 - 300 * 3276 / 65536 rows.
        assertEquals(135, top(a.b1, 0), 2);
        rebuild(a, "showscope_checkbox", "false");
        assertEquals(View.GONE, a.scope.getVisibility());
    }

    @Test
    public void spectrumDrawsToneLevelAndHides() {
        MainActivity a = Start.launch().get();
        Start.play(a, 0.5);
        // Bin 128 is at x 127; its level of about 241 of 255 is near the top of 128 rows.
        assertTrue(top(a.b2, 127) < 12);
        // x 300 is far from the tone, so that column stays near the bottom.
        assertTrue(top(a.b2, 300) > 100);
        rebuild(a, "showspect_checkbox", "false");
        assertEquals(View.GONE, a.spectrum.getVisibility());
    }

    @Test
    public void audioOutputDrawsVisualizerCaptures() {
        Start.set("source_list", "1");
        // Source 1 makes the activity create a Visualizer, so Start.play feeds it captures instead
        // of recorder frames.
        MainActivity a = Start.launch().get();
        Start.play(a, 0.5);
        // The Visualizer path uses a range of 80 and the output mix rate of 44100 Hz in place of
        // the defaults 110 and 8000.
        assertEquals(80, a.range, 0);
        assertEquals(44100, a.hz);
        // 1000 Hz at 44100 Hz over 1024 samples is bin 23.
        assertTrue(level(a, a.sPos - 1, 512 - 23) > 200);
        assertTrue(top(a.b2, 22) < top(a.b2, 300));
        // Without gain control, 63 of 128 steps: 150 - 300 * 63 * 256 / 65536 rows.
        assertEquals(76, top(a.b1, 0), 2);
    }

    @Test
    public void tapPausesAndResumesEachView() {
        MainActivity a = Start.launch().get();
        int[] views = {R.id.imageView, R.id.imageView2, R.id.imageView3};
        int[] messages = {R.string.scope_paused, R.string.spec_paused, R.string.fft_paused};
        for (int i = 0; i < 3; i++) {
            // Each click pauses one view and shows that view's own message.
            a.findViewById(views[i]).performClick();
            assertEquals(a.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        int first = a.sPos;
        Start.play(a, 0.2);
        // While all three views are paused, no column is added and the scope and spectrum bitmaps
        // stay transparent at their corner.
        assertEquals(first, a.sPos);
        assertEquals(0, a.b1.getPixel(0, 0));
        assertEquals(0, a.b2.getPixel(0, 0));
        for (int view : views) {
            a.findViewById(view).performClick();
        }
        Start.play(a, 0.2);
        assertTrue(a.sPos > first);
        assertEquals(Color.BLACK, a.b1.getPixel(0, 0));
        // After a second click on each view, drawing resumes and those corners are painted black.
        assertEquals(Color.BLACK, a.b2.getPixel(0, 0));
    }

    @Test
    public void settingsOpenBothScreensAndRebuildOnReturn() {
        MainActivity a = Start.launch().get();
        select(a, R.id.action_settings);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : Start.KEYS) {
            // Every key must be found, which needs both preference resources loaded.
            assertNotNull(key, s.findPreference(key));
        }
        ListPreference size = (ListPreference) s.findPreference("size_list");
        assertEquals("1024", size.getSummary());
        size.setValue("512");
        AudioRecord old = a.ar;
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        // The returned result releases the old recorder and rebuilds with 512 samples, which gives
        // a spectrogram 256 rows high, half the sample count.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, old.getState());
        assertEquals(512, a.samples);
        assertEquals(256, a.b3.getHeight());
    }

    static void assertDialog(MainActivity a, int id, String title, String message) {
        select(a, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal from the negative button take effect before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutShowsNameVersionAndText() {
        MainActivity a = Start.launch().get();
        assertDialog(a, R.id.action_about, "About " + a.getString(R.string.app_name),
                a.getString(R.string.app_ver) + " 1.10\n" + a.getString(R.string.app_about));
    }

    @Test
    public void privacyShowsItsText() {
        MainActivity a = Start.launch().get();
        assertDialog(a, R.id.action_privacy, a.getString(R.string.action_privacy), a.getString(R.string.app_privacy));
    }

    @Test
    public void lostSamplesShowOverflowUnderEightyPercent() {
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Each read reports only percent of the requested samples.
                return size * percent / 100;
            }
        });
        MainActivity a = Start.launch().get();
        String overflow = a.getString(R.string.overflow_msg);
        percent = 90;
        Start.play(a, 3);
        assertFalse(ShadowToast.showedToast(overflow));
        percent = 70;
        Start.play(a, 3);
        // At 90 percent no overflow message appears and at 70 percent it does. showedToast
        // searches every toast shown so far, and the earlier check already ruled out one from the
        // first play.
        assertTrue(ShadowToast.showedToast(overflow));
    }

    @Test
    public void leavingStopsAndReturningRestartsRecording() {
        ActivityController<MainActivity> c = Start.launch();
        c.pause();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, c.get().ar.getRecordingState());
        c.resume();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, c.get().ar.getRecordingState());
    }

    @Implements(AudioRecord.class)
    public static class ShadowFailedRecorder {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Implements(Visualizer.class)
    public static class ShadowFailedVisualizer extends ShadowDeviceVisualizer {
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            return Visualizer.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowFailedRecorder.class)
    public void recorderThatFailsShowsInitError() {
        MainActivity a = Start.launch().get();
        assertEquals(a.getString(R.string.init_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowFailedVisualizer.class)
    public void visualizerThatIsNotEnabledShowsInitVError() {
        Start.set("source_list", "1");
        MainActivity a = Start.launch().get();
        assertEquals(a.getString(R.string.init_v_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unparsableSettingShowsInitException() {
        Start.set("rate_list", "fast");
        MainActivity a = Start.launch().get();
        // The message ends with the exception's toString in parentheses, here raised by parsing
        // the rate.
        assertEquals(a.getString(R.string.init_exception) + " (java.lang.NumberFormatException: For input string: \"fast\")",
                ShadowToast.getTextOfLatestToast());
    }
}
