/*
 * Captures mono 16-bit audio from a microphone-type source with AudioRecord, or from the device
 * output mix with Visualizer, and draws three live views of it: an oscilloscope trace, a magnitude
 * spectrum and a scrolling spectrogram. init reads the saved preferences, sizes the bitmaps, the
 * FFT, the window and the sample buffer, and starts capture. Each capture callback fills the
 * shared data array and calls processData. processData windows the samples, runs the FFT, scales
 * bin magnitudes to 0..255 and paints whichever views are enabled. The lifecycle methods stop,
 * restart or rebuild capture, and returning from settings or from the permission prompt runs init
 * again.
 */
package com.ellelia.spectrefft;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    /**
     * Only set on the AudioRecord path; when source is 1 it stays null and v is used instead.
     */
    AudioRecord ar = null;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    Visualizer v = null;
    int source = 0;
    boolean AGC = true;
    /**
     * samples is the FFT length and size of data; frameSize is how many new samples each
     * notification reads; framePos is where in data the next read lands.
     */
    int bufferSize, samples = 1024, framePos = 0, frameSize, hz = 8000;
    boolean doWindow = true, doScope = true, linearFreq = true, doSpectrum = false;
    int gradient = 1;
    /**
     * offset and multiple map a log10 magnitude onto 0..255 so that the configured range in dB
     * fills the colour map; they are recomputed by init.
     */
    float timeScale = 10, range = 110, offset = 0, multiple = 1, offsetSpec = 0, multipleSpec = 1;
    double[] window, band, bandStart, bandEnd;
    /**
     * sPos is the spectrogram column written next; it cycles through the bitmap to the right of
     * the legend strip.
     */
    int bands, sPos;
    boolean showWindow = false;
    Bitmap b1, b2, b3;
    Canvas c1, c2, c3;
    int b1Width, b1Height, b2Width, b2Height, b3Width;
    FFT fft;
    short[] data;
    ImageView scope, spectrum, spectrogram;
    Toast toast;
    /**
     * checkSamples counts samples read since checkTime; -1 means the next one-second check only
     * resets the counter.
     */
    long checkSamples, checkTime;
    /**
     * Index is a scaled magnitude 0..255; filled by calcColorMap from the chosen gradient.
     */
    int[] colorMap = new int[256];
    /**
     * Toggled by tapping each view; processData skips drawing a view whose flag is false.
     */
    boolean showScope = true, showFFT = true, showSpec = true;
    SharedPreferences SP;

    /**
     * Stops capture while the activity is hidden without releasing it, so onResume can restart the
     * same objects.
     */
    protected void onPause() {
        super.onPause();
        if (ar != null) {
            if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                ar.stop();
            }
        }
        if (v != null) {
            v.setEnabled(false);
        }
    }

    /**
     * Restarts a recorder that is still initialized, otherwise rebuilds everything through init;
     * the rate counter is re-armed so the first second after resuming is not judged as an
     * overflow.
     */
    protected void onResume() {
        super.onResume();
        if (ar != null) {
            if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                ar.startRecording();
            } else {
                init();
            }
        }
        if (v != null) {
            v.setEnabled(true);
        }
        checkSamples = -1;
        checkTime = SystemClock.elapsedRealtime();
    }

    /**
     * Releases the native capture resources; after this neither ar nor v may be used.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (ar != null) {
            ar.release();
        }
        if (v != null) {
            v.release();
        }
    }

    /**
     * Rebuilds all capture and drawing state from the current preferences; it is called at start,
     * after settings return and after the permission is granted. Any exception is turned into a
     * toast, leaving whatever state was built up to that point.
     */
    private void init() {
        try {
            //  Clear objects if they are already initialized
            if (ar != null) {
                // The listener is cleared before release so no further periodic callback runs
                // against a released recorder.
                ar.setRecordPositionUpdateListener(null);
                if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                    ar.stop();
                }
                ar.release();
                ar = null;
            }
            if (v != null) {
                v.release();
                v = null;
            }

            // Without the permission only the request is made; onRequestPermissionsResult calls
            // init again once it is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {
                //  Get settings
                source = Integer.parseInt(SP.getString("source_list", "0"));
                hz = Integer.parseInt(SP.getString("rate_list", "8000"));
                samples = Integer.parseInt(SP.getString("size_list", "1024"));
                doWindow = SP.getBoolean("window_checkbox", true);
                doScope = SP.getBoolean("showscope_checkbox", true);
                doSpectrum = SP.getBoolean("showspect_checkbox", true);
                linearFreq = SP.getBoolean("linearfreq_checkbox", true);
                AGC = SP.getBoolean("agc_checkbox", true);
                gradient = Integer.parseInt(SP.getString("gradient_list", "2"));
                frameSize = Integer.parseInt(SP.getString("overlap_list", "0"));
                // Must run after gradient is read, since the colour map depends on it.
                calcColorMap();
                timeScale = Float.parseFloat(SP.getString("timescale_list", "10"));
                range = Float.parseFloat(SP.getString("range_list", "110"));

                if (source == 1) // fix range to 80dB for Visualizer
                {
                    // Visualizer samples are 8-bit, which limits the useful dynamic range, so the
                    // user setting is overridden.
                    range = 80;
                }
                // min is the smallest magnitude that should map to 0; offset and multiple then
                // place log10(min) at 0 and log10(32768) at 255, which makes multiple equal to
                // 255*20/range. Example: range 110 gives min about 0.104, offset about 0.985,
                // multiple about 46.4.
                float min = (float) (32768 / Math.pow(10, range / 20));
                offset = (float) (-Math.log10(min));
                multiple = (float) (255 / (Math.log10(32768) + offset));
                float minSpec = (float) (32768 / Math.pow(10, 4));
                offsetSpec = (float) (-Math.log10(minSpec));
                multipleSpec = (float) (255 / (Math.log10(32768) + offset));

                //  Recording parameters
                if (source != 1) // if not Visualizer
                {
                    // An overlap of 0 means automatic: it is chosen so that slow frame rates get
                    // more overlap. Example: 8000 Hz with 1024 samples gives 7.8 frames per
                    // second, so the divisor is 4.
                    if (frameSize == 0) {
                        float fps = (float) hz / samples;
                        if (fps < 5) {
                            frameSize = 8;
                        } else if (fps < 10) {
                            frameSize = 4;
                        } else if (fps < 20) {
                            frameSize = 2;
                        } else {
                            frameSize = 1;
                        }
                    }
                    // Only divisors 1, 2, 4 and 8 are accepted; anything else falls back to 1,
                    // meaning no overlap.
                    if ((frameSize != 1) && (frameSize != 2) && (frameSize != 4) && (frameSize != 8)) {
                        frameSize = 1;
                    }
                    if (frameSize > 0) {
                        // The divisor becomes the step in samples. Example: 1024 / 4 = 256 new
                        // samples per notification, so successive FFT frames share 768 samples.
                        frameSize = samples / frameSize;
                    } else // no overlap
                    {
                        frameSize = samples;
                    }
                } else {
                    //  Visualizer
                    v = new Visualizer(0);
                    // The capture size must lie in the range the platform reports, so samples is
                    // clamped before it sizes every other array.
                    int[] s = Visualizer.getCaptureSizeRange();
                    if (samples < s[0]) {
                        samples = s[0];
                    }
                    if (samples > s[1]) {
                        samples = s[1];
                    }
                    v.setCaptureSize(samples);
                    // Visualizer reports its sampling rate in milliHertz, so dividing by 1000
                    // gives Hz.
                    hz = (v.getSamplingRate() / 1000);
                    int mr = Visualizer.getMaxCaptureRate();
                    // Capture rates are also in milliHertz: hz*1000/samples asks for one capture
                    // per full buffer, capped at the platform maximum. Example: 44100 Hz and 1024
                    // samples request about 43066 mHz.
                    int rate = (hz * 1000) / samples;
                    if (rate > mr) {
                        rate = mr;
                    }
                    // Requests waveform captures only (true, false), so only onWaveFormDataCapture
                    // delivers data.
                    v.setDataCaptureListener(listen_v, rate, true, false);
                    frameSize = samples; // no overlap
                }
                framePos = 0;
                // The scope is at most 512 pixels wide; with fewer samples it is exactly samples
                // wide, which the trigger search in processData relies on.
                if (samples > 512) {
                    b1 = Bitmap.createBitmap(512, 300, Bitmap.Config.ARGB_8888);
                } else {
                    b1 = Bitmap.createBitmap(samples, 300, Bitmap.Config.ARGB_8888);
                }
                c1 = new Canvas(b1);
                scope = findViewById(R.id.imageView);
                scope.setImageBitmap(b1);
                scope.setOnClickListener(scopeClick);
                b1Width = b1.getWidth();
                b1Height = b1.getHeight();

                //  Spectrogram configuration
                int width = (int) ((timeScale / ((float) frameSize / hz)) + 6);
                // Width is the number of frames that fit in timeScale seconds plus 6. Example:
                // timeScale 10, frameSize 256 and hz 8000 give 10/0.032 + 6 = 318 columns, with
                // one row per frequency bin.
                b3 = Bitmap.createBitmap(width, samples / 2, Bitmap.Config.ARGB_8888);
                c3 = new Canvas(b3);
                spectrogram = findViewById(R.id.imageView3);
                spectrogram.setImageBitmap(b3);
                spectrogram.setOnClickListener(spectrogramClick);
                b3Width = b3.getWidth();
                Paint p = new Paint();
                // Draws the colour legend strip at the left edge, lowest colour at the bottom,
                // b3Width/50 + 1 pixels wide.
                for (int x = 0; x <= samples / 2; x++) {
                    p.setStrokeWidth(1);
                    p.setColor(colorMap[(x * 255) / ((samples / 2) + 1)]);
                    c3.drawLine(0, (samples / 2) - x, (b3Width / 50) + 1, (samples / 2) - x, p);
                }
                // The first data column sits one pixel right of the legend, so the legend is never
                // overwritten.
                sPos = (b3Width / 50) + 1 + 1;

                //  FFT init
                fft = new FFT(samples);

                //  Data array
                data = new short[samples];

                //  Hanning window array
                window = new double[samples];
                // Produces a raised-cosine curve from 0 at both ends to 2 at the centre;
                // processData multiplies each sample by it when doWindow is set.
                for (int x = 0; x < samples; x++) {
                    window[x] = 1.0 * (1 - Math.cos((2 * Math.PI * x) / (samples - 1)));
                }

                //  Recording init
                if (source != 1) // if not Visualizer
                {
                    //  Set buffer
                    bufferSize = AudioRecord.getMinBufferSize(hz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // The buffer is enlarged to at least samples*4 bytes, room for two full frames
                    // of 16-bit samples, when the platform minimum is smaller.
                    if (bufferSize < samples * 4) {
                        bufferSize = samples * 4;
                    }

                    // Preference values 2 to 9 pick a specific input; 0 and any unlisted value use
                    // the default microphone.
                    int s = MediaRecorder.AudioSource.DEFAULT;
                    switch (source) {
                        case 2:
                            s = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                            break;
                        case 3:
                            s = MediaRecorder.AudioSource.CAMCORDER;
                            break;
                        case 4:
                            s = MediaRecorder.AudioSource.UNPROCESSED;
                            break;
                        case 5:
                            s = MediaRecorder.AudioSource.VOICE_CALL;
                            break;
                        case 6:
                            s = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                            break;
                        case 7:
                            s = MediaRecorder.AudioSource.VOICE_UPLINK;
                            break;
                        case 8:
                            s = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            break;
                        case 9:
                            s = MediaRecorder.AudioSource.REMOTE_SUBMIX;
                            break;
                    }
                    ar = new AudioRecord(s, hz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                        // The recorder's actual rate replaces the requested one for the rate
                        // check, while the spectrogram width was already computed from the
                        // requested rate.
                        hz = ar.getSampleRate();
                        // A periodic notification fires after every frameSize frames, and each one
                        // drives one read and one redraw.
                        ar.setPositionNotificationPeriod(frameSize);
                        ar.setRecordPositionUpdateListener(listen);
                        ar.startRecording();
                        // Reads one frame into the start of data before the first notification
                        // arrives.
                        ar.read(data, framePos, frameSize); // initial read
                    } else {
                        //  initialize error
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.init_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    //  Visualizer
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Normalized scaling keeps the waveform level independent of playback
                        // volume, which is why processData applies no AGC to Visualizer data.
                        v.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        v.setMeasurementMode(Visualizer.MEASUREMENT_MODE_NONE);
                    }
                    v.setEnabled(true);
                    if (!v.getEnabled()) {
                        //  initialize error
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.init_v_error), Toast.LENGTH_LONG).show();
                    }
                }

                //  Spectrum
                b2 = Bitmap.createBitmap(samples / 2, 128, Bitmap.Config.ARGB_8888);
                c2 = new Canvas(b2);
                spectrum = findViewById(R.id.imageView2);
                spectrum.setImageBitmap(b2);
                spectrum.setOnClickListener(spectrumClick);
                b2Width = b2.getWidth();
                b2Height = b2.getHeight();

                checkSamples = -1;
                checkTime = SystemClock.elapsedRealtime();

                // Visibility follows the preferences, and the tap toggles are reset to match, so a
                // view paused by tapping starts running again after init.
                if (doScope == true) {
                    scope.setVisibility(View.VISIBLE);
                } else {
                    scope.setVisibility(View.GONE);
                }
                if (doSpectrum == true) {
                    spectrum.setVisibility(View.VISIBLE);
                } else {
                    spectrum.setVisibility(View.GONE);
                }
                showSpec = doSpectrum;
                showScope = doScope;
                showFFT = true;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.init_exception) + " (" + e + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the screen on and creates the overflow toast once so that repeated shows reuse one
     * toast rather than stacking new ones.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // Any failure while applying preference defaults is ignored; init still runs with the
            // defaults passed to getString and getBoolean.
            PreferenceManager.setDefaultValues(MainActivity.this, R.xml.pref_display, false);
            PreferenceManager.setDefaultValues(MainActivity.this, R.xml.pref_fft, true);
        } catch (Exception e) {
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SP = PreferenceManager.getDefaultSharedPreferences(this);
        toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.overflow_msg), Toast.LENGTH_SHORT);
        Toast.makeText(getApplicationContext(), getResources().getText(R.string.start_msg), Toast.LENGTH_LONG).show();
        init();
    }

    /**
     * Each tap flips the matching show flag; a toast is shown only on pausing, and the view simply
     * keeps its last image while paused.
     */
    View.OnClickListener scopeClick = new View.OnClickListener() {
        public void onClick(View v) {
            showScope = !showScope;
            if (!showScope) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.scope_paused), Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener spectrumClick = new View.OnClickListener() {
        public void onClick(View v) {
            showSpec = !showSpec;
            if (!showSpec) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.spec_paused), Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener spectrogramClick = new View.OnClickListener() {
        public void onClick(View v) {
            showFFT = !showFFT;
            if (!showFFT) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.fft_paused), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs once per Visualizer capture at the rate set in init and feeds processData like the
     * recorder path does.
     */
    Visualizer.OnDataCaptureListener listen_v = new Visualizer.OnDataCaptureListener() {
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            //  Convert unsigned 8-bit samples to signed 16-bit
            for (int x = 0; x < waveform.length; x++) {
                if (waveform[x] < 0) {
                    // Visualizer bytes are unsigned 0..255 stored in signed bytes; both branches
                    // subtract the 128 midpoint and scale to 16 bits. Example: byte -128 (unsigned
                    // 128) becomes 0, and byte 0 becomes -32768.
                    data[x] = (short) ((waveform[x] + 128) * 256);
                } else {
                    data[x] = (short) ((waveform[x] - 128) * 256);
                }
            }
            // Pads the rest of data with zeros when a capture is shorter than samples.
            for (int x = waveform.length; x < samples; x++) {
                data[x] = 0;
            }
            processData();
        }

        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

        }
    };


    /**
     * Drives the AudioRecord path: each periodic notification reads frameSize samples into data,
     * checks the delivered rate and redraws.
     */
    AudioRecord.OnRecordPositionUpdateListener listen = new AudioRecord.OnRecordPositionUpdateListener() {
        public void onMarkerReached(AudioRecord recorder) {
        }

        // data acts as a sliding window. Example with 1024 samples and a step of 256: reads land
        // at 0, 256, 512 and 768, then framePos stays at 768 and each later read first shifts the
        // newest 768 samples down to the front.
        public void onPeriodicNotification(AudioRecord recorder) {
            long len = 0;

            //  Get data
            if (frameSize < samples) {
                //  Overlap in new data
                if (framePos + frameSize >= samples) {
                    // The shift moves the samples after the oldest frame down to index 0, so the
                    // new frame read at framePos lands at the end of the buffer.
                    for (int x = 0; x < framePos; x++) {
                        data[x] = data[frameSize + x];
                    }
                }
            } else {
                framePos = 0;
            }

            try {
                // A read that throws leaves len at 0, so the rate counter does not grow and the
                // frame is processed with the previous contents of data.
                len = recorder.read(data, framePos, frameSize);
            } catch (Exception e) {
            }
            // The counter only accumulates once the first one-second check has reset it from -1 to
            // 0.
            if (checkSamples >= 0) {
                checkSamples += len;
            }
            long diff = (SystemClock.elapsedRealtime() - checkTime);
            if (diff > 1000) // check every second
            {
                if (checkSamples > 0) {
                    // Warns when the measured rate falls below 80% of hz. Example: at 8000 Hz
                    // fewer than 6400 samples per second shows the overflow toast.
                    if ((((float) checkSamples / diff) * 1000) < hz * 0.8) // 80%
                    {
                        toast.show();
                    }
                }
                checkSamples = 0;
                checkTime = SystemClock.elapsedRealtime();
            }

            processData();

            // Advances the write position until the last frame slot is reached; from then on it
            // stays fixed and the shift above makes room.
            if (framePos + frameSize < samples) {
                framePos += frameSize;
            }
        }
    };

    /**
     * Turns the current contents of data into spectrum values and redraws the views whose show
     * flags are set. a and b are fresh arrays per call, so data itself is only changed in the
     * debug showWindow mode.
     */
    private void processData() {
        // max starts at 1 and maxUp at the first sample; both are refined in the scope's search
        // loop.
        int pos = 0, y, y1 = b1Height / 2, max = 1, maxUp = data[0], maxPos = 0, start = 0;

        Path path = new Path();
        Paint p = new Paint();
        double[] a = new double[samples], b = new double[samples];

        for (int x = 0; x < samples; x++) {
            //  Hanning filtering
            if (doWindow == true) {
                a[x] = data[x] * window[x];
            } else {
                a[x] = data[x];
            }
            // When set, data is overwritten with the windowed samples, so the scope shows the
            // windowed signal.
            if (showWindow == true) {
                data[x] = (short) a[x];
            } // for debug only
            b[x] = 0;
        }

        //  Run FFT and get magnitude into array
        fft.fft(a, b);
        // After the FFT call a and b are read as the real and imaginary part of each bin. Only
        // bins 1 to samples/2 are used, and a is overwritten in place with the 0..255 value.
        for (int x = 1; x <= samples / 2; x++) // skip DC component
        {
            // Magnitude is divided by samples/2; zero, negative or out-of-range log results are
            // clamped to 0..255 so they can index colorMap.
            a[x] = (Math.sqrt(a[x] * a[x] + b[x] * b[x])) / (samples / 2);
            if (a[x] > 0) {
                a[x] = (Math.log10(a[x]) + offset) * multiple;
            } else {
                a[x] = 0;
            }
            if (a[x] < 0) {
                a[x] = 0;
            }
            if (a[x] > 255) {
                a[x] = 255;
            }
        }
        // Example: with 1024 samples the log views start at bin 8, and fftYmin is ln 8.
        int fftMinLog = samples / 128; // lowest bin shown on the log scale
        float fftYmin = (float) Math.log(fftMinLog);

        //  Spectrogram
        if (showFFT == true) {
            for (int x = 1; x <= samples / 2; x++) // skip DC component
            {
                if (linearFreq == true) {
                    // Linear mode writes one pixel per bin, highest bin at the top row.
                    b3.setPixel(sPos, (samples / 2) - x, colorMap[(int) a[x]]);
                } else {
                    if ((x >= fftMinLog) && (x < samples / 2)) {
                        // Log mode maps bin x to a height proportional to (ln x - ln fftMinLog) /
                        // (ln(samples/2) - ln fftMinLog). Example with 1024 samples: bin 64 lands
                        // at 256, half of the 512 rows, and each bin is drawn as a segment up to
                        // where the next bin starts.
                        float fftY = (float) (((Math.log(x) - fftYmin) / (Math.log(samples / 2) - fftYmin)) * samples / 2.0);
                        float fftY2 = (float) (((Math.log(x + 1) - fftYmin) / (Math.log(samples / 2) - fftYmin)) * samples / 2.0);
                        if (fftY2 < 1) {
                            fftY2 = 1;
                        }
                        if (fftY2 > samples / 2) {
                            fftY2 = samples / 2;
                        }
                        if (fftY < 1) {
                            fftY = 1;
                        }
                        if (fftY > samples / 2) {
                            fftY = samples / 2;
                        }
                        p.setColor(colorMap[(int) a[x]]);
                        c3.drawLine(sPos, (int) ((samples / 2) - fftY), sPos, (int) ((samples / 2) - fftY2), p);
                    }
                }
            }
            // Wraps the write column back to just right of the legend, so old columns are
            // overwritten in place rather than scrolled.
            if (++sPos == b3Width) {
                sPos = (b3Width / 50) + 1 + 1;
            }
            spectrogram.invalidate();
        }

        //  Oscilloscope
        if (showScope == true) {
            c1.drawColor(Color.BLACK);
            p.setColor(Color.RED);
            p.setStrokeWidth(1);
            p.setTextSize(c1.getHeight() / 10);
            path.reset();

            //  Detecting maximum
            for (int x = 0; x < samples; x++) {
                // Tracks the largest absolute sample for AGC, and separately the highest positive
                // peak for the trigger.
                if (data[x] < 0) {
                    if (data[x] < -max) {
                        max = -data[x];
                    }
                } else {
                    if (data[x] > max) {
                        max = data[x];
                    }
                }
                if (data[x] > maxUp) {
                    // The peak is only accepted where a full scope width of samples follows it, so
                    // data[x + start] below stays in bounds; when samples is at most 512 no index
                    // qualifies and the trace starts at 0.
                    if (x < samples - b1Width) {
                        maxPos = x;
                        maxUp = data[x];
                    }
                }
            }

            //  Draw oscilloscope
            start = maxPos; // set start at maximum
            // A floor of 1000 limits AGC gain so quiet noise is not stretched to full height.
            if (max < 1000) {
                max = 1000;
            }
            for (int x = 0; x < b1Width; x++) {
                pos = x + start;
                y = data[pos];
                if (AGC == true) {
                    if (source != 1) // if not Visualizer
                    {
                        // Integer gain from the peak. Example: max 4000 gives 32768/4000 = 8, so
                        // the loudest sample reaches about full scale.
                        y *= 32768 / max;
                    }
                }
                // Maps -32768..32767 onto the bitmap with 0 at mid-height and positive values
                // upward, then clamps to the visible rows.
                y = ((b1Height / 2) - (b1Height * y / 65536));
                if (y < 0) {
                    y = 0;
                }
                if (y >= b1Height) {
                    y = b1Height - 1;
                }
                if (x == 0) {
                    y1 = y;
                }
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                y1 = y;
            }
            path.setLastPoint(b1Width - 1, y1);
            p.setColor(Color.HSVToColor(new float[]{0, 0.5f, 1}));
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(1);
            p.setAntiAlias(true);
            c1.drawPath(path, p);
            scope.invalidate();
        }

        //  Spectrum
        if (showSpec == true) {
            p.setColor(Color.GREEN);
            p.setStrokeWidth(2);
            p.setStyle(Style.FILL);

            c2.drawColor(Color.BLACK);

            path.reset();
            for (int x = 1; x <= samples / 2; x++) // skip DC component
            {
                // Maps 0..255 onto the 128-pixel-high bitmap: 255 reaches row 0 at the top and 0
                // lands on row 127 at the bottom.
                float specY = b2Height - (int) (a[x] * b2Height / 256) - 1;
                float specX;

                if (linearFreq == true) {
                    // Linear mode puts bin x in column x-1, so the samples/2 bins exactly fill the
                    // samples/2-wide bitmap.
                    specX = x - 1;
                    if (x == 1) {
                        path.moveTo(specX, specY);
                    } else {
                        if (x == samples / 2) {
                            path.setLastPoint(specX, specY);
                        } else {
                            path.lineTo(specX, specY);
                        }
                    }
                } else {
                    if ((x >= fftMinLog) && (x <= samples / 2)) // skip 0Hz
                    {
                        // Same log mapping as the spectrogram, scaled to the spectrum width; the
                        // path starts at fftMinLog and ends at the top bin.
                        specX = (float) (((Math.log(x) - fftYmin) / (Math.log(samples / 2) - fftYmin)) * b2Width);
                        if (x == fftMinLog) {
                            path.moveTo(specX, specY);
                        } else {
                            if (x == samples / 2) {
                                path.setLastPoint(specX, specY);
                            } else {
                                path.lineTo(specX, specY);
                            }
                        }
                    }
                }
            }
            p.setColor(Color.HSVToColor(new float[]{120, 0.5f, 1}));
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(1);
            p.setAntiAlias(true);
            c2.drawPath(path, p);
            spectrum.invalidate();
        }
    }

    /**
     * For each of the 256 levels it picks a hue and saturation from the gradient setting and a
     * target luminance (x, or 0.8*x). Brightness, or if needed saturation, is then searched so the
     * colours grow in perceived brightness along the map.
     */
    private void calcColorMap() {
        for (int x = 0; x < 256; x++) {
            double l = 0, l2 = 0, target = 0;
            float[] hsv = new float[]{0, 0, 0};
            int col;

            if (gradient <= 1) {
                hsv[0] = 180;
                hsv[1] = 1 - (float) x / 256;
                hsv[2] = (float) x / 256;
                target = 1 * x;
            } else {
                if (gradient == 2) {
                    hsv[0] = -20 + x * 80f / 255;
                    hsv[1] = 0.8f;
                    hsv[2] = 1;
                    target = 0.8 * x;
                } else {
                    if (gradient == 3) {
                        hsv[0] = 240 - x * 180f / 255;
                        hsv[1] = 0.8f;
                        hsv[2] = x / 256;
                        target = 0.8 * x;
                    } else {
                        hsv[0] = 240 + x * 240f / 255;
                        hsv[0] = hsv[0] % 360;
                        hsv[1] = 0.8f;
                        if (hsv[1] > 1) {
                            hsv[1] = 1;
                        }
                        if (hsv[1] < 0) {
                            hsv[1] = 0;
                        }
                        hsv[2] = 0.5f;
                        if (hsv[2] > 1) {
                            hsv[2] = 1;
                        }
                        if (hsv[2] < 0) {
                            hsv[2] = 0;
                        }
                        target = 0.8 * x;
                    }
                }
            }
            float y;
            // Raises brightness in steps of 1/256 and stops as soon as the previous step was
            // closer to the target than the current one, then steps back to that closer value.
            for (y = 0; y <= 1; y += (float) (1.0 / 256)) {
                hsv[2] = y;
                col = Color.HSVToColor(hsv);
                l2 = getLuminance(col);
                if (Math.abs(target - l) < Math.abs(target - l2)) {
                    hsv[2] = y - (float) (1.0 / 256);
                    break;
                }
                l = l2;
            }

            // Reaching past 1 means even full brightness stayed below the target, so saturation is
            // lowered instead, which brightens the colour towards white.
            if (y > 1) // use saturation
            {
                // l carries over from the brightness search, so the comparison continues from the
                // full-brightness luminance.
                for (y = hsv[1]; y >= 0; y -= (float) (1.0 / 256)) {
                    hsv[1] = y;
                    col = Color.HSVToColor(hsv);
                    l2 = getLuminance(col);
                    if (Math.abs(target - l) < Math.abs(target - l2)) {
                        hsv[1] = (float) (1.0 / 256) + y;
                        break;
                    }
                    l = l2;
                }
            }
            colorMap[x] = Color.HSVToColor(hsv);
        }
    }

    /**
     * Returns a perceived brightness in 0..255 for a colour. Each channel is converted from sRGB
     * to linear light, the weighted root-mean-square is taken, the result is encoded back with the
     * sRGB curve, and it is then scaled and clamped.
     */
    private double getLuminance(int col) {
        double r = Color.red(col) / 255.0;
        double g = Color.green(col) / 255.0;
        double b = Color.blue(col) / 255.0;

        if (r <= 0.04045) r /= 12.92;
        else r = Math.pow((r + 0.055) / 1.055, 2.4);
        if (g <= 0.04045) g /= 12.92;
        else g = Math.pow((g + 0.055) / 1.055, 2.4);
        if (b <= 0.04045) b /= 12.92;
        else b = Math.pow((b + 0.055) / 1.055, 2.4);

        // The weights make green dominate and blue matter least, matching how bright each primary
        // looks.
        double l = Math.sqrt(0.241 * r * r + 0.691 * g * g + 0.068 * b * b);
        if (l <= 0.00313) l = 12.92 * l;
        else l = 1.055 * Math.pow(l, 1 / 2.4) - 0.055;
        l *= 255;

        if (l < 0) {
            l = 0;
        }
        if (l > 255) {
            l = 255;
        }

        return (l);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings are opened for a result so that onActivityResult runs init and applies any
        // changed preferences.
        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingsActivity, 0);
        } else {
            if (id == R.id.action_about) {
                new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.action_about) + " " +
                        getResources().getText(R.string.app_name)).setMessage(getResources().getText(R.string.app_ver) + " 1.10\n" +
                        getResources().getText(R.string.app_about)).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
            } else {
                if (id == R.id.action_privacy) {
                    new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.action_privacy)).setMessage(getResources().getText(R.string.app_privacy)).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    return super.onOptionsItemSelected(item);
                }
            }
        }
        return true;
    }

    /**
     * Runs init whatever the request or result code, so every return from the settings screen
     * rebuilds capture and bitmaps.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        init();
    }

    /**
     * Only the record-audio request is handled; a denied or empty result leaves the app idle until
     * init is triggered again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    init();
                }
                return;
            }
        }
    }
}
