/*
 * Estimates a breathing rate from a motion signal with an FFT and reports it to JavaScript.
 * calculateFFT centres the samples on their mean in place and runs an FFTW forward transform over
 * caller-owned native buffers. It then builds bin magnitudes and bin frequencies from the sampling
 * rate and takes the strongest bin between 0 and 0.75 Hz. sendResult emits that rate as
 * EventResult together with the centred samples.
 */
package com.welnoria.app.cv.breathing;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import j$.util.stream.DoubleStream;

import org.bytedeco.fftw.global.fftw3;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.Loader;

public class BreathingRate {
    private ReactApplicationContext reactContext;

    public BreathingRate(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    static final int REAL = 0;
    static final int IMAG = 1;

    public void calculateFFT(double[] motionData,  String readingUUID, int step, float videoFPS,
                             DoublePointer signal, DoublePointer result) {
        // The transform is complex, so consecutive samples fill one complex point's real and
        // imaginary parts. For example, 512 samples give n = 256.
        int n = motionData.length / 2;

        // normalize overwrites the caller's array, so readingData in the result holds the centred
        // values.
        motionData = normalize(motionData);

        Loader.load(fftw3.class);

        // 30 / 3 gives 10.0 and 25 / 3 gives 8.33.
        double samplingRate = (double) videoFPS / step;

        // The plan is made before the data is copied in, because FFTW_ESTIMATE does not overwrite
        // the arrays while planning.
        fftw3.fftw_plan plan = fftw3.fftw_plan_dft_1d(n, signal, result, fftw3.FFTW_FORWARD, fftw3.FFTW_ESTIMATE);

        // Copy the data into the signal array
        signal.put(motionData);

        // Execute the FFT
        fftw3.fftw_execute(plan);

        // Calculate the magnitudes of the results
        double[] magnitudes = getMagnitudes(result, n, samplingRate);

        // frequencies holds n/2 entries, and only the first n/2 magnitudes are filled, so the loop
        // below indexes both safely.
        double[] frequencies = getFrequencies(n, samplingRate);

        // Clean up
        fftw3.fftw_destroy_plan(plan);
        // fftw_cleanup resets FFTW's global planner state, which the class lock in
        // CalculationModule keeps to one caller at a time.
        fftw3.fftw_cleanup();

        // Find the peak frequency
        int peakIndex = 0;
        // If no bin passes the band, peakIndex stays 0 and filteredFrequencies[0] is 0, so the
        // reported rate is 0.
        double maxPower = 0;

        // These arrays are sized n, but at most n/2 entries are written and the rest stay 0.
        double[] filteredFrequencies = new double[n];
        double[] filteredMagnitudes = new double[n];

        int currentIndex = 0;

        for (int i = 0; i < frequencies.length; i++) {
            // At 10 Hz with n = 256, bins are 0.039 Hz apart. The DC bin is excluded, bin 19
            // (0.742 Hz) is the last accepted, and bin 20 (0.781 Hz) is rejected.
            if (frequencies[i] > 0 && frequencies[i] < 0.75) {
                filteredFrequencies[currentIndex] = frequencies[i];
                filteredMagnitudes[currentIndex] = magnitudes[i];

                // The comparison is strict, so on a tie the lower-frequency bin wins.
                if (filteredMagnitudes[currentIndex] > maxPower) {
                    maxPower = filteredMagnitudes[currentIndex];
                    peakIndex = currentIndex;
                }
                currentIndex++;
            }
        }

        // For example, a peak at bin 5 of 256 at 10 Hz is 0.195 Hz. Times 60 that is 11.7, and
        // halved it is 5.86.
        double respirationRate = filteredFrequencies[peakIndex] * 60 / 2;

        sendResult(respirationRate, readingUUID, motionData);
    }

    private void sendResult(double rpm, String readingUUID, double[] readingData) {
        WritableMap params = Arguments.createMap();
        params.putDouble("rpm", rpm);
        params.putString("readingUUID", readingUUID);

        WritableArray array = new WritableNativeArray();
        for (int i = 0; i < readingData.length; i++) {
            array.pushDouble(readingData[i]);
        }

        params.putArray("readingData", array);
        CalculationModule.sendEvent(reactContext, "EventResult", params);
    }

    /**
     * The whole native buffer is copied out once, then read as interleaved real and imaginary
     * pairs.
     */
    static double[] getMagnitudes(DoublePointer output, int n, double samplingRate) {
        double[] out = new double[(int) output.capacity()];
        output.get(out);

        double[] magnitudes = new double[n];
        for (int i = 0; i < n / 2; i++) {
            // Compute the magnitude (sqrt(real^2 + imag^2))
            magnitudes[i] = Math.sqrt(out[i * 2 + REAL] * out[i * 2 + REAL] +
                    out[i * 2 + IMAG] * out[i * 2 + IMAG]);
        }
        return magnitudes;
    }

    /**
     * average() is empty for a zero-length array, so getAsDouble throws there.
     */
    private double[] normalize(double[] values) {
        double mean = DoubleStream.of(values).average().getAsDouble();

        int j = 0;
        for (int i = 0; i < values.length; i++) {
            values[j] = (values[i] - mean);
            j++;
        }

        return values;
    }

    static double[] getFrequencies(int n, double samplingRate) {
        // Create an array of frequencies corresponding to the FFT results
        double[] frequencies = new double[n / 2];
        for (int i = 0; i < frequencies.length; i++) {
            // Bin i lies at i * fs / n. With fs = 10 and n = 256, bin 10 is 0.39 Hz.
            frequencies[i] = (samplingRate / n) * i; // Bin frequency in Hz
        }
        return frequencies;
    }
}
