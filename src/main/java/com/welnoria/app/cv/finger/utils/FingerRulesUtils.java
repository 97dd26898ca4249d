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

        // The sampled row is chosen from the height, so centerX is a row index: a 480-pixel-tall
        // image samples row 240.
        int a = image.getHeight();
        int centerX = a / 2;
        double avgRed = 0.0;
        double avgGreen = 0.0;
        double avgBlue = 0.0;
        List<Double> brightness = new ArrayList<Double>();

        // An empty bitmap leaves both values at 0.0, which falls outside the accepted band, so the
        // result is (false, [0.0, 0.0]).
        double variance = 0.0;
        // 高度或宽度为0 默认值是0
        if(image.getWidth()==0||image.getHeight()==0){
            avgRed = 0.0;
        }else {
            // 像素点矩阵,中心线位置
            int[] pixels = new int[image.getWidth()];
            image.getPixels(pixels,0,image.getWidth(),0,centerX,image.getWidth(),1);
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
                variance = getRedVariance(avgRed,avgGreen,avgBlue);

            }
        }

        // 返回亮度值 红色平均值

        brightness.add(variance);
        brightness.add(avgRed);

        // Weighted brightness is accepted only within 50 to 215 inclusive.
        if(variance >= 50 && variance <= 215) return new Pair<>(true, brightness);
        else return new Pair<>(false, brightness);
    }

    // 手指压力检测
    public static Double getPressureGentleness(Bitmap image){

        int a = image.getHeight();
        int centerX = a / 2;
        double avgRed = 0.0;

        if(image.getWidth()==0||image.getHeight()==0){
            avgRed = 0.0;
            // An empty bitmap gives null, so callers must check before unboxing.
            return null;
        }else {
            // 获取红色像素点矩阵
            int[] pixels = new int[image.getWidth()];
            image.getPixels(pixels,0,image.getWidth(),0,centerX,image.getWidth(),1);

            double totalR = 0;

            for (int pixel : pixels){
                //线上所有像素点红色值之和
                totalR+=(pixel>>16)&0xff;

            }

            // Division binds before the subtraction: a red sum of 12000 over width 100 gives 120 -
            // 1 = 119.
            avgRed = totalR/image.getWidth()-1;
            return avgRed;
        }
    }
    // 压力检测  是否有效
    public static Pair<Boolean,Double> isPressureGentleResult(List<Double> deviations){
        // There are fewer than two readings exactly when the list of differences is empty.
        List<Double> difference = diff(deviations);
        if(difference.size()>0) {
            Double median = median(difference.toArray(new Double[difference.size()]));
            // The median must be strictly greater than 0.085 to pass.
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
        // This sorts the caller's array in place, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        if(deviaList.length%2==0)return(deviaList[deviaList.length/2]+deviaList[deviaList.length/2-1])/2.0;
        else return deviaList[deviaList.length/2];
    }
    public static List<Double>diff(List<Double> deviations){
        List<Double> result = new ArrayList<Double>();
        // null marks "no previous reading", so every reading after the first, -1 included,
        // produces a difference.
        Double previous = null;
        double current;

        for (Double aDouble : deviations) {
            current = aDouble;

            if (previous != null) {
                result.add(Math.abs(current - previous));
            }

            previous = current;
        }
        return result;
    }

    public static Pair<Boolean, List<LensPairs>> lensCoveredDetection(Bitmap image){
        // 对摄像头是否被遮挡或手指是否放到摄像头位置进行检测
        int[] center = new int[]{0,0,0};
        int[] bottomEdg = new int[]{0,0,0};
        int[] leftEdg = new int[]{0,0,0};
        int[] rightEdg = new int[]{0,0,0};

        // With a zero dimension every sum stays 0, each ratio is 0/0 = NaN and every range test
        // fails, so the result is false.
        if(image.getWidth()!=0&&image.getHeight()!=0) {
            // 获取最大的宽高
            int larger = Math.max(image.getWidth(),image.getHeight());

            // The buffer can hold a full row or column. The rows are read first, while any slots
            // past width are still zero and add nothing to the sums.
            int[] pixels = new int[larger];
            // 顶部像素
            image.getPixels(pixels,0,image.getWidth(),0,0,image.getWidth(),1);
            for (int pixel : pixels) {
                rightEdg[0] += Color.red(pixel);
                rightEdg[1] += Color.green(pixel);
                rightEdg[2] += Color.blue(pixel);
            }
            // 底部像素
            image.getPixels(pixels,0,image.getWidth(),0,image.getHeight()-1,image.getWidth(),1);
            for (int pixel : pixels) {
                leftEdg[0] += Color.red(pixel);
                leftEdg[1] += Color.green(pixel);
                leftEdg[2] += Color.blue(pixel);
            }
            //顶部像素点RGB平均
            rightEdg[0] = rightEdg[0]/image.getWidth();
            // Integer division truncates: a top-row red sum of 25700 over width 256 gives
            // 25700/256 = 100.
            rightEdg[1] = rightEdg[1]/image.getWidth();
            rightEdg[2] = rightEdg[2]/image.getWidth();
            //底部像素点RGB平均
            leftEdg[0] = leftEdg[0]/image.getWidth();
            leftEdg[1] = leftEdg[1]/image.getWidth();
            leftEdg[2] = leftEdg[2]/image.getWidth();
            // 左侧像素，只累加本列读出的像素
            image.getPixels(pixels,0,1,0,0,1,image.getHeight());
            for (int i = 0; i < image.getHeight(); i++) {
                int pixel = pixels[i];
                center[0] += Color.red(pixel);
                center[1] += Color.green(pixel);
                center[2] += Color.blue(pixel);
            }
            // 右侧像素
            image.getPixels(pixels,0,1,image.getWidth()-1,0,1,image.getHeight());
            for (int i = 0; i < image.getHeight(); i++) {
                int pixel = pixels[i];
                bottomEdg[0] += Color.red(pixel);
                bottomEdg[1] += Color.green(pixel);
                bottomEdg[2] += Color.blue(pixel);
            }
            // 左侧像素RGB平均
            center[0] = center[0]/image.getHeight();
            center[1] = center[1]/image.getHeight();
            center[2] = center[2]/image.getHeight();
            // 右侧像素RGB平均
            bottomEdg[0] = bottomEdg[0]/image.getHeight();
            bottomEdg[1] = bottomEdg[1]/image.getHeight();
            bottomEdg[2] = bottomEdg[2]/image.getHeight();
        }

        //顶部
        double ratio1 = (double)center[1]/(double)center[0];
        //底部
        double ratio2 = (double)bottomEdg[1]/(double)bottomEdg[0];
        //左侧
        double ratio3 = (double)leftEdg[1]/(double)leftEdg[0];
        //右侧
        double ratio4 = (double)rightEdg[1]/(double)rightEdg[0];

        double[] ratios = new double[]{ratio1,ratio2,ratio3,ratio4};
        int ratioNumPass = 0;

        // 各边G/R比值处于0.5-0.75，每边加1
        for(int i = 0; i < 4; i++){
            // The G/R band is inclusive at both ends.
            if(ratios[i] >= 0.5 && ratios[i] <= 0.75) ratioNumPass += 1;
        }
        // 若top的红色平均值大于60，top的G/R比值小于0.5，top的B/R比值小于0.5，满足条件hasTop为true，否则为false
        boolean hasTop = center[0] > 60 && ratio1 < 0.5 && (double)center[2]/(double)center[0] < 0.5;
        boolean hasBottomFinger = bottomEdg[0] > 60 && ratio2 < 0.5 && (double)bottomEdg[2]/(double)bottomEdg[0] < 0.5;
        boolean hasLeftFinger =  leftEdg[0] > 60 && ratio3 < 0.5 && (double)leftEdg[2]/(double)leftEdg[0] < 0.5;
        boolean hasRightFinger = rightEdg[0] > 60 && ratio4 < 0.5 && (double)rightEdg[2]/(double)rightEdg[0] < 0.5;
        boolean[] hasAllFingers = new boolean[]{hasTop,hasBottomFinger,hasLeftFinger,hasRightFinger};
        int hasFingerNum = 0;
        // 手指存在次数
        for(int i = 0; i < 4; i++){
            if(hasAllFingers[i]) hasFingerNum += 1;
        }
        //四边都满足条件，或三边满足且仅一边比值处于0.5-0.75时，返回true，代表手指检测有效
        boolean isValidLength;
        // This passes when all four edges look covered, or three do and exactly one edge has G/R
        // in the band.
        if(hasFingerNum == 4||(hasFingerNum == 3 && ratioNumPass == 1)) isValidLength = true;
        else isValidLength = false;

        boolean fingerOnTop = hasTop;
        boolean fingerOnBottom = hasBottomFinger;
        boolean fingerOnLeft = hasLeftFinger;
        boolean fingerOnRight = hasRightFinger;
        // 返回四个方位是否存在手指，若手指存在，则检测有效
        return new Pair<>(isValidLength, new ArrayList<LensPairs>(){{
            // List order is left column, right column, bottom row, top row.
            add(new LensPairs(center[0],center[1],center[2],fingerOnTop));
            add(new LensPairs(bottomEdg[0],bottomEdg[1],bottomEdg[2],fingerOnBottom));
            add(new LensPairs(leftEdg[0],leftEdg[1],leftEdg[2],fingerOnLeft));
            add(new LensPairs(rightEdg[0],rightEdg[1],rightEdg[2],fingerOnRight));
        }});
    }



    private static Double getRedVariance(double avgRed,double avgGreen,double avgBlue) {
        return Math.sqrt(
                Math.pow(avgRed,2.0) * 0.241 + Math.pow(avgGreen,2.0) * 0.691 + Math.pow(avgBlue,2) * 0.068
        );
    }
}
