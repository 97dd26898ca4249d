/*
 * Turns a video into a series of vertical motion totals using dense optical flow.
 * calculateOpticalFlow skips the first three seconds and keeps every step-th frame. Each kept
 * frame is converted to grey, shrunk, rotated to portrait if wider than tall, and compared with
 * the previous kept frame by Farneback flow, whose x and y components are summed over the image.
 * It fills up to frameCVCount values, emits EventProgress as the index advances, and returns the
 * vertical series. The previous frame, the working frames and lastProgress are static and shared
 * by every call, which CalculationModule runs one at a time.
 */
package com.welnoria.app.cv.breathing;

import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;
import org.opencv.videoio.VideoCapture;

public class OpticalFlow {
    private ReactApplicationContext reactContext;
    private static final boolean VERBOSE = false;
    private static final String TAG = "CalculationModule";
    private static Mat previousFrame;
    private static Mat frame = new Mat();
    private static Mat optical = new Mat();
    private static double lastProgress = 0;
    private double[] verticalMovements;
    private double[] horizontalMovements;

    public OpticalFlow(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public double[] calculateOpticalFlow(File recordedFile,  String readingUUID, double resize,  int step,
                                         int frameCVCount, float videoFPS) {
        // This is the number of frames in three seconds: 90 at 30 fps.
        int fpsCountMinimum = (int) (videoFPS * 3);
        VideoCapture videoCapture = new VideoCapture(recordedFile.getAbsolutePath());

        verticalMovements = new double[frameCVCount];
        horizontalMovements = new double[frameCVCount];

        // Resetting means a new video is never compared with the last frame of the previous one.
        previousFrame = null;

        // Starting at -1 makes the first grabbed frame number 0.
        int frameStep = -1;
        int currentCVIndex = 0;

        while(videoCapture.isOpened()){
            ++frameStep;
            boolean status = videoCapture.grab();
            // Every frame is grabbed to move through the video, but only kept frames are decoded.
            // At 30 fps with step 3, frames 90, 93, 96 and so on are used.
            if (frameStep % step != 0 || frameStep < fpsCountMinimum) continue;

            // A failed grab or retrieve on a kept frame means the video ended, and any unfilled
            // slots stay 0.
            if (!videoCapture.retrieve(frame) || !status)
                break;
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2GRAY);
            // Dividing by 2.6 turns 1920x1080 into 738x415, with the sizes truncated.
            resize(frame, resize);

            if (frame.cols() > frame.rows()) {

                Core.transpose(frame, frame);
                // Transposing and then flipping around the x-axis rotates the frame 90 degrees
                // counter-clockwise.
                Core.flip(frame, frame, 0);
            }

            // The first kept frame only becomes the reference, so the first movement value comes
            // from the second kept frame.
            if (previousFrame == null) {
                previousFrame = new Mat();
                frame.copyTo(previousFrame);
                continue;
            }


            Pair<Double, Double> movements = getVerticalMovements(frame, previousFrame);

            // The y sum is stored as vertical movement and the x sum as horizontal.
            verticalMovements[currentCVIndex] = movements.second;
            horizontalMovements[currentCVIndex] = movements.first;

            // The loop stops once the last slot, index frameCVCount - 1, is written.
            if (currentCVIndex >= frameCVCount - 1)
                break;

            ++currentCVIndex;
            // A copy is needed because frame is overwritten by the next retrieve.
            frame.copyTo(previousFrame);

            // For example, index 256 of 512 gives 50.0.
            double currentProgress = currentCVIndex * 100d / frameCVCount;

            if (lastProgress != currentProgress) {
               WritableMap params = Arguments.createMap();
               params.putDouble("progress", currentProgress);
               params.putString("readingUUID", readingUUID);

               CalculationModule.sendEvent(reactContext, "EventProgress", params);
               lastProgress = currentProgress;
            }
        }

        videoCapture.release();
        return verticalMovements;
    }

    private Pair<Double, Double> getVerticalMovements(Mat currentFrame, Mat previousFrame) {
        // The arguments are pyramid scale 0.5, 3 levels, window 12, 3 iterations, polynomial size
        // 3, sigma 1.1 and no flags. The output is a two-channel map of per-pixel x and y
        // displacement.
        Video.calcOpticalFlowFarneback(previousFrame, currentFrame, optical,
                0.5, 3, 12, 3, 3, 1.1, 0);

        // Channel 0 sums the x displacements and channel 1 the y displacements, which become the
        // pair's first and second values.
        Scalar sum = Core.sumElems(optical);
        return Pair.create(sum.val[0], sum.val[1]);
    }

    private void resize(Mat image, double resize) {
        Size size = image.size();
        int newWidth = (int) (size.width / resize);
        int newHeight = (int) (size.height / resize);

        Imgproc.resize(image, image, new Size(newWidth, newHeight));
    }
}
