/*
 * Computes an in-place discrete Fourier transform of n complex points held in parallel re and im
 * arrays. The constructor tabulates the twiddle factors once; fft reorders the points by
 * bit-reversed index, then runs log2 n butterfly stages that read those tables.
 */
package com.ellelia.spectrefft;

/**
 * Radix-2 complex FFT of one power-of-two size. The transform is forward, in place and unscaled.
 */
public class FFT {
    int n;
    double[] cos, sin;

    public FFT(int n) {
        this.n = n;
        //  Twiddle factors e^(-2 pi i k / n)
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int k = 0; k < n / 2; k++) {
            cos[k] = Math.cos(2 * Math.PI * k / n);
            sin[k] = -Math.sin(2 * Math.PI * k / n);
        }
    }

    public void fft(double[] re, double[] im) {
        //  Bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            // j holds the bit reversal of i, advanced by adding one from the top bit: leading set
            // bits are cleared and the first clear one is set. For n 8, i 1 gives j 4 and i 3
            // gives j 6; swapping only when i < j swaps each pair once.
            int bit = n >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j |= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }

        //  Butterflies
        for (int size = 2; size <= n; size *= 2) {
            // step = n / size keeps the twiddle index k * step under n / 2. For n 8 and size 4,
            // step is 2 and the indices are 0 and 2.
            int half = size / 2, step = n / size;
            for (int i = 0; i < n; i += size) {
                for (int k = 0; k < half; k++) {
                    int a = i + k, b = a + half;
                    double tr = re[b] * cos[k * step] - im[b] * sin[k * step];
                    double ti = re[b] * sin[k * step] + im[b] * cos[k * step];
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}
