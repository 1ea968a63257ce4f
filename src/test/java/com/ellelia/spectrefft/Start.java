/*
 * Plays the phone's audio hardware and the user for MainActivity under Robolectric. tone installs
 * a sine in the recorder shadow and in a Visualizer source, and set stores preferences. launch
 * starts the activity and grants the microphone, and play advances the main looper while firing
 * the frame callbacks. play must follow launch, because it reads the activity's recorder or
 * Visualizer. The start test runs these once from system properties.
 */
package com.ellelia.spectrefft;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts MainActivity as a phone would, and this class plays the phone and
 * the user. mvn -q test -Dtest=Start [-Dtone=Hz] [-Dseconds=s] [-D(setting key)=value ...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDeviceVisualizer.class)
public class Start {
    /**
     * The twelve setting keys. start reads a system property of each name, and the settings test
     * looks each one up as a preference.
     */
    static final String[] KEYS = {"source_list", "rate_list", "size_list", "overlap_list", "window_checkbox",
            "showscope_checkbox", "showspect_checkbox", "linearfreq_checkbox", "agc_checkbox", "gradient_list",
            "timescale_list", "range_list"};
    /**
     * Sample index shared by both signal paths. Every sample written advances it, so the phase
     * runs on across reads and plays until a caller resets it.
     */
    static long t = 0;
    /**
     * Held until play attaches it, because the activity's Visualizer exists only after launch.
     */
    static ShadowVisualizer.VisualizerSource source;

    /**
     * Plays a sine of hz at the given part of full scale through the microphone and the audio output.
     */
    static void tone(double hz, double level) {
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int x = 0; x < size; x++) {
                    // The phase uses the recorder's own sample rate, so a tone keeps its pitch at
                    // every rate setting. Level 0.5 peaks at 16383 of 32767.
                    data[offset + x] = (short) (32767 * level * Math.sin(2 * Math.PI * hz * t++ / recorder.getSampleRate()));
                }
                return size;
            }
        });
        source = new ShadowVisualizer.VisualizerSource() {
            public int getWaveForm(byte[] waveform) {
                for (int x = 0; x < waveform.length; x++) {
                    // Visualizer waveforms are unsigned 8-bit values around 128 at 44100 Hz; level
                    // 0.5 swings about 63 steps either way.
                    waveform[x] = (byte) (128 + 127 * level * Math.sin(2 * Math.PI * hz * t++ / 44100));
                }
                return Visualizer.SUCCESS;
            }
        };
    }

    /**
     * Stores a setting as the settings screen does: checkboxes as booleans, lists as strings.
     */
    static void set(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (key.endsWith("_checkbox")) {
            // Boolean.parseBoolean stores false for anything but "true" in any letter case. commit
            // writes synchronously, so a launch or rebuild right after sees the value.
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Launches MainActivity and allows RECORD_AUDIO when init asks for it.
     */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // setup runs onCreate, which asked for RECORD_AUDIO. launch answers that last request with
        // a grant, so it needs the request to have been made.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return controller;
    }

    /**
     * For the given seconds, hands a frame to the recorder's listener every frameSize samples, or a
     * capture to the Visualizer's listener at its capture rate, while the clock moves on.
     */
    static void play(MainActivity a, double seconds) {
        if (a.v != null) {
            ((ShadowVisualizer) Shadow.extract(a.v)).setSource(source);
        }
        // A recorder frame lasts frameSize / hz, 256 / 8000 = 32 ms by default. With a Visualizer,
        // the longer of samples / hz and the capture interval wins: 1024 / 44100 is about 23 ms,
        // but 1000 / 20000 gives 50 ms.
        double period = a.v == null ? (double) a.frameSize / a.hz : Math.max((double) a.samples / a.hz, 1000.0 / Visualizer.getMaxCaptureRate());
        for (double s = 0; s < seconds; s += period) {
            // The clock moves a full period first so that posted work runs, then one frame or
            // capture is delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((long) (period * 1e9)));
            if (a.v == null) {
                // The listener the activity registered is taken from the recorder's private
                // mPositionListener field and called directly.
                AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(a.ar, "mPositionListener");
                listener.onPeriodicNotification(a.ar);
            } else {
                ((ShadowVisualizer) Shadow.extract(a.v)).triggerDataCapture();
            }
        }
    }

    @Test
    public void start() throws Exception {
        for (String key : KEYS) {
            if (System.getProperty(key) != null) {
                set(key, System.getProperty(key));
            }
        }
        // Defaults: a 1000 Hz tone at half scale, played for 2 s.
        tone(Double.parseDouble(System.getProperty("tone", "1000")), 0.5);
        MainActivity a = launch().get();
        play(a, Double.parseDouble(System.getProperty("seconds", "2")));

        // The whole window is drawn into a bitmap and saved as target/start.png, then every toast
        // text is printed.
        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target", "start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        for (Toast toast : shadowOf(a.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }
}
