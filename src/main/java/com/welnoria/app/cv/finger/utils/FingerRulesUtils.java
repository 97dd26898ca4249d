/*
 * Judges Android camera frames for a fingertip over the lens by reading Bitmap pixels.
 * fingerBrightness and getPressureGentleness read only the middle row. The first returns a
 * weighted brightness with a pass flag; the second returns one red level. isPressureGentleResult
 * takes a list of readings, gets their successive gaps from diff, and tests the median of those
 * gaps. lensCoveredDetection averages the four border lines and counts how many are strongly red.
 * All methods are static and keep no state between calls.
 */
package com.welnoria.app.cv.finger.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 手指检测工具类
public class FingerRulesUtils {

    // 手指位置检测
    public static Pair<Boolean, List<Double>> fingerBrightness(Bitmap image){

        // The sampled row is chosen from the height, so centerY is a row index: a 480-pixel-tall
        // image samples row 240.
        int centerY = image.getHeight() / 2;
        double avgRed = 0.0;
        double avgGreen = 0.0;
        double avgBlue = 0.0;
        List<Double> brightness = new ArrayList<Double>();

        double weightedBrightness = 0.0;
        // 高度或宽度为0 默认值是0
        if(image.getWidth()==0||image.getHeight()==0){
            // Only avgRed is set here, but all three averages and weightedBrightness are already
            // 0, so an empty image returns [0.0, 0.0] with false.
            avgRed = 0.0;
        }else {
            // 像素点矩阵,中心线位置
            int[] pixels = new int[image.getWidth()];
            // Copies the single row at centerY into pixels, using the width as the stride.
            image.getPixels(pixels,0,image.getWidth(),0,centerY,image.getWidth(),1);
            //记录rgb总值
            double totalR = 0;
            double totalG = 0;
            double totalB = 0;
            //遍历
            for (int pixel : pixels){
                //red
                totalR += (pixel >> 16) & 0xff;
                //green
                totalG += (pixel >> 8) & 0xff;
                //blue
                totalB += (pixel >> 0) & 0xff;
                // 返回rgb的平均值
                avgRed = totalR/image.getWidth();
                // The averages are recomputed for every pixel; only the values after the last
                // pixel are kept. For example, 640 pixels whose red values sum to 64000 give
                // avgRed 100.0.
                avgGreen = totalG/image.getWidth();
                avgBlue = totalB/image.getWidth();
                // 加权亮度
                weightedBrightness = getWeightedBrightness(avgRed,avgGreen,avgBlue);

            }
        }

        // 返回亮度值 红色平均值

        brightness.add(weightedBrightness);
        brightness.add(avgRed);

        // The range is inclusive at both ends. Averages of (200,40,40) give a brightness of about
        // 104.2, which passes; 0 or 220 fails.
        if(weightedBrightness >= 50 && weightedBrightness <= 215) return new Pair<>(true, brightness);
        else return new Pair<>(false, brightness);
    }

    // 手指压力检测
    public static Double getPressureGentleness(Bitmap image){

        int centerY = image.getHeight() / 2;
        double avgRed = 0.0;

        if(image.getWidth()==0||image.getHeight()==0){
            avgRed = 0.0;
            return null;
        }else {
            // 获取红色像素点矩阵
            int[] pixels = new int[image.getWidth()];
            image.getPixels(pixels,0,image.getWidth(),0,centerY,image.getWidth(),1);

            double totalR = 0;

            for (int pixel : pixels){
                //线上所有像素点红色值之和
                totalR+=(pixel>>16)&0xff;

            }

            // The 1 is subtracted after the division, so a red sum of 25600 over width 256 gives
            // 100 - 1 = 99.
            avgRed = totalR/image.getWidth()-1;
            return avgRed;
        }
    }
    // 压力检测  是否有效
    public static Pair<Boolean,Double> isPressureGentleResult(List<Double> deviations){
        // A list of n readings gives n-1 gaps, so fewer than two readings reach the else branch
        // and count as valid with a median of 0.0.
        List<Double> difference = diff(deviations);
        if(difference.size()>0) {
            Double median = median(difference.toArray(new Double[difference.size()]));
            // Readings [1.0, 1.1, 1.3] give gaps of about [0.1, 0.2], a median of about 0.15, and
            // true.
            if(median>0.085){
                return new Pair<>(true,median);
            }
            else {
                return new Pair<>(false,median);
            }
        }else {
            return new Pair<>(true,0.0);
        }
    }
    //中位数
    public static Double median(Double[] deviaList){
        // 中位数计算
        Arrays.sort(deviaList);
        // An even length averages the two middle values: sorted [0.1, 0.2, 0.4, 0.5] gives
        // (0.4+0.2)/2 = 0.3.
        if(deviaList.length%2==0)return(deviaList[deviaList.length/2]+deviaList[deviaList.length/2-1])/2.0;
        else return deviaList[deviaList.length/2];
    }
    /**
     * Returns the absolute difference of each neighbouring pair in order. The list must hold no
     * null, because each element is unboxed.
     */
    public static List<Double>diff(List<Double> deviations){
        List<Double> result = new ArrayList<Double>();
        // null marks "no previous reading", so every reading after the first, -1 included,
        // produces a difference.
        Double previous = null;
        double current;

        for (Double deviation : deviations) {
            current = deviation;

            if (previous != null) {
                result.add(Math.abs(current - previous));
            }

            previous = current;
        }
        return result;
    }

    public static Pair<Boolean, List<LensPairs>> lensCoveredDetection(Bitmap image){
        // 对摄像头是否被遮挡或手指是否放到摄像头位置进行检测
        // Edges are named as the upload's lensTop/lensBottom/lensLeft/lensRight keys name them: the
        // image's left column is the top edge, its right column the bottom, its bottom row the left
        // and its top row the right.
        int[] topEdge = new int[]{0,0,0};
        int[] bottomEdge = new int[]{0,0,0};
        int[] leftEdge = new int[]{0,0,0};
        int[] rightEdge = new int[]{0,0,0};

        if(image.getWidth()!=0&&image.getHeight()!=0) {
            // 获取最大的宽高
            int larger = Math.max(image.getWidth(),image.getHeight());

            // The buffer is sized to the longer side so it can hold either a full row (width) or a
            // full column (height).
            int[] pixels = new int[larger];
            // 顶部像素
            image.getPixels(pixels,0,image.getWidth(),0,0,image.getWidth(),1);
            // The row reads fill only the first width slots. Any later slots stay 0 and add
            // nothing to the sums.
            for (int pixel : pixels) {
                rightEdge[0] += Color.red(pixel);
                rightEdge[1] += Color.green(pixel);
                rightEdge[2] += Color.blue(pixel);
            }
            // 底部像素
            image.getPixels(pixels,0,image.getWidth(),0,image.getHeight()-1,image.getWidth(),1);
            for (int pixel : pixels) {
                leftEdge[0] += Color.red(pixel);
                leftEdge[1] += Color.green(pixel);
                leftEdge[2] += Color.blue(pixel);
            }
            //顶部像素点RGB平均
            rightEdge[0] = rightEdge[0]/image.getWidth();
            // Integer division truncates: a top-row red sum of 25700 over width 256 gives
            // 25700/256 = 100.
            rightEdge[1] = rightEdge[1]/image.getWidth();
            rightEdge[2] = rightEdge[2]/image.getWidth();
            //底部像素点RGB平均
            leftEdge[0] = leftEdge[0]/image.getWidth();
            leftEdge[1] = leftEdge[1]/image.getWidth();
            leftEdge[2] = leftEdge[2]/image.getWidth();
            // 左侧像素，只累加本列读出的像素
            image.getPixels(pixels,0,1,0,0,1,image.getHeight());
            // Only the first height slots come from this column, so the loop stops at height
            // rather than the buffer length.
            for (int i = 0; i < image.getHeight(); i++) {
                int pixel = pixels[i];
                topEdge[0] += Color.red(pixel);
                topEdge[1] += Color.green(pixel);
                topEdge[2] += Color.blue(pixel);
            }
            // 右侧像素
            image.getPixels(pixels,0,1,image.getWidth()-1,0,1,image.getHeight());
            for (int i = 0; i < image.getHeight(); i++) {
                int pixel = pixels[i];
                bottomEdge[0] += Color.red(pixel);
                bottomEdge[1] += Color.green(pixel);
                bottomEdge[2] += Color.blue(pixel);
            }
            // 左侧像素RGB平均
            topEdge[0] = topEdge[0]/image.getHeight();
            topEdge[1] = topEdge[1]/image.getHeight();
            topEdge[2] = topEdge[2]/image.getHeight();
            // 右侧像素RGB平均
            bottomEdge[0] = bottomEdge[0]/image.getHeight();
            bottomEdge[1] = bottomEdge[1]/image.getHeight();
            bottomEdge[2] = bottomEdge[2]/image.getHeight();
        }

        //顶部
        double topRatio = (double)topEdge[1]/topEdge[0];
        //底部
        double bottomRatio = (double)bottomEdge[1]/bottomEdge[0];
        //左侧
        double leftRatio = (double)leftEdge[1]/leftEdge[0];
        //右侧
        double rightRatio = (double)rightEdge[1]/rightEdge[0];

        // The order top, bottom, left, right must match hasAllFingers and the output list.
        double[] ratios = new double[]{topRatio,bottomRatio,leftRatio,rightRatio};
        int ratioNumPass = 0;

        // 各边G/R比值处于0.5-0.75，每边加1
        for(int i = 0; i < 4; i++){
            // A finger edge needs G/R below 0.5, so an edge counted here can never also count as a
            // finger.
            if(ratios[i] >= 0.5 && ratios[i] <= 0.75) ratioNumPass += 1;
        }
        // 若top的红色平均值大于60，top的G/R比值小于0.5，top的B/R比值小于0.5，满足条件hasTopFinger为true，否则为false
        boolean hasTopFinger = topEdge[0] > 60 && topRatio < 0.5 && (double)topEdge[2]/topEdge[0] < 0.5;
        // Edge averages (150,60,30) pass: red 150 > 60, G/R 0.4 < 0.5 and B/R 0.2 < 0.5.
        boolean hasBottomFinger = bottomEdge[0] > 60 && bottomRatio < 0.5 && (double)bottomEdge[2]/bottomEdge[0] < 0.5;
        boolean hasLeftFinger =  leftEdge[0] > 60 && leftRatio < 0.5 && (double)leftEdge[2]/leftEdge[0] < 0.5;
        boolean hasRightFinger = rightEdge[0] > 60 && rightRatio < 0.5 && (double)rightEdge[2]/rightEdge[0] < 0.5;
        boolean[] hasAllFingers = new boolean[]{hasTopFinger,hasBottomFinger,hasLeftFinger,hasRightFinger};
        int hasFingerNum = 0;
        // 手指存在次数
        for(int i = 0; i < 4; i++){
            if(hasAllFingers[i]) hasFingerNum += 1;
        }
        //四边都满足条件，或三边满足且仅一边比值处于0.5-0.75时，返回true，代表手指检测有效
        boolean isValidLength;
        // In the three-finger case, the ratio rule forces the remaining edge to have G/R between
        // 0.5 and 0.75.
        if(hasFingerNum == 4||(hasFingerNum == 3 && ratioNumPass == 1)) isValidLength = true;
        else isValidLength = false;

        // 返回四个方位是否存在手指，若手指存在，则检测有效
        return new Pair<>(isValidLength, new ArrayList<LensPairs>(){{
            // Each entry holds an edge's truncated averages and its finger flag, in the order top,
            // bottom, left, right.
            add(new LensPairs(topEdge[0],topEdge[1],topEdge[2],hasTopFinger));
            add(new LensPairs(bottomEdge[0],bottomEdge[1],bottomEdge[2],hasBottomFinger));
            add(new LensPairs(leftEdge[0],leftEdge[1],leftEdge[2],hasLeftFinger));
            add(new LensPairs(rightEdge[0],rightEdge[1],rightEdge[2],hasRightFinger));
        }});
    }



    /**
     * Takes the square root of a weighted sum of squares: (200,40,40) gives sqrt(9640 + 1105.6 +
     * 108.8) ≈ 104.2.
     */
    private static Double getWeightedBrightness(double avgRed,double avgGreen,double avgBlue) {
        return Math.sqrt(
                Math.pow(avgRed,2.0) * 0.241 + Math.pow(avgGreen,2.0) * 0.691 + Math.pow(avgBlue,2) * 0.068
        );
    }
}
