/*
 * React Native module "RNTCVCalculation" that turns a recorded video into a respiration-rate
 * estimate. calculateRespirationRate reads the video's frame count and duration to get its fps and
 * starts a worker thread. The worker has OpticalFlow produce a 512-sample motion series and passes
 * it to BreathingRate, which emits the result. The promise resolves as soon as the thread starts;
 * progress and results arrive as device events through sendEvent. The two native FFT buffers are
 * static and shared by every instance and call, so the worker holds the class lock.
 */
package com.welnoria.app.cv.breathing;

import android.media.MediaMetadataRetriever;
import android.util.Pair;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class CalculationModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;

    private OpticalFlow opticalFlow;
    private BreathingRate breathingRate;

    public CalculationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // OpticalFlow's static Mats need OpenCV's native library.
        Loader.load(opencv_java.class);
        this.opticalFlow = new OpticalFlow(reactContext);
        this.breathingRate = new BreathingRate(reactContext);
    }

    /**
     * The same count sets the number of motion samples and the buffers' capacity in doubles, which
     * BreathingRate reads as 256 complex points.
     */
    private static final int frameCVCount = 512;
    private static DoublePointer signal = new DoublePointer(frameCVCount);
    private static DoublePointer result = new DoublePointer(frameCVCount);

   @ReactMethod
   public void calculateRespirationRate(String filePath,  String readingUUID, boolean
           stubbed,  Promise promise) {
        // Only the metadata read is covered here. Exceptions on the worker thread do not reach
        // this catch or the promise.
        try {
           if (filePath != null && !filePath.isEmpty()){
               File file = new File(filePath);
               Pair<Long, Float> videoMeta = getVideoMetaData(file);

              final float videoFPS = videoMeta.second;

               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       // One calculation at a time: the FFT buffers, FFTW's planner and
                       // OpticalFlow's frames are shared by every call.
                       synchronized (CalculationModule.class) {
                           // The step keeps roughly 10 samples a second. At 30 fps round(3.0)
                           // gives 3, at 25 fps round(2.5) gives 3, and at 4 fps round(0.4) gives
                           // 0, which max raises to 1.
                           int step = Math.max((int) Math.round((double) videoFPS / 10), 1);

                           // 2.6 is the divisor OpticalFlow uses to shrink each frame.
                           double[] motionData =  opticalFlow.calculateOpticalFlow(file, readingUUID,
                                   2.6d, step, frameCVCount, videoFPS);

                           breathingRate.calculateFFT(motionData, readingUUID, step, videoFPS,
                                   signal, result);
                       }
                   }
               }).start();

               // Resolving true means only that the job started. The estimate comes later as
               // EventResult.
               promise.resolve(true);
           }
       }
       catch (Exception e){
           promise.reject(e);
       }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNTCVCalculation";
    }

    /**
     * The method is static so OpticalFlow and BreathingRate can emit events with their own context
     * reference.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private Pair<Long, Float> getVideoMetaData(File recordedFile) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(recordedFile.getAbsolutePath());
            // If either metadata value is missing, parsing throws and the caller rejects the
            // promise.
            long frameCount = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            long duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // fps = frames / seconds: 900 frames over 30000 ms gives 30.
            float fps = (float) frameCount / ((float) duration / 1000f);
            // The pair carries the duration in milliseconds and the derived fps, and only fps is
            // used by the caller.
            return Pair.create(duration, fps);
        } finally {
            retriever.release();
        }
    }
}
