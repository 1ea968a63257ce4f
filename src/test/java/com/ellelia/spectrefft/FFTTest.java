package com.ellelia.spectrefft;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {
    @Test
    public void toneLandsInItsBinOnly() {
        // e^(2 pi i 5 x / 64) has all its energy, 64, in bin 5 of a forward transform.
        double[] re = new double[64], im = new double[64];
        for (int x = 0; x < 64; x++) {
            re[x] = Math.cos(2 * Math.PI * 5 * x / 64);
            im[x] = Math.sin(2 * Math.PI * 5 * x / 64);
        }
        new FFT(64).fft(re, im);
        for (int x = 0; x < 64; x++) {
            assertEquals(x == 5 ? 64 : 0, Math.hypot(re[x], im[x]), 1e-9);
        }
    }
}
