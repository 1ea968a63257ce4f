/*
 * Stand-in for a device's Visualizer, on the test class path only. Robolectric's own shadow leaves
 * the capture size range unset and the maximum capture rate 0; this one reports what a phone does.
 * The start and the tests register it with @Config(shadows = ShadowDeviceVisualizer.class).
 */
package com.ellelia.spectrefft;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowDeviceVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    //  Rates are in milliHertz: at most 20 captures a second, from a 44100 Hz output mix.
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    protected int native_getSamplingRate() {
        return 44100000;
    }
}
