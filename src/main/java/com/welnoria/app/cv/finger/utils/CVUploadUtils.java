/*
 * Lazily builds and caches process-wide AWS objects for S3 uploads. A Cognito caching credentials
 * provider feeds a single S3 client, which backs two separately cached TransferUtility instances.
 * Each getter creates its object on the first call and returns that same instance afterwards, so
 * arguments passed on later calls have no effect. The class also holds a static table from display
 * rotation to degrees.
 */
package com.welnoria.app.cv.finger.utils;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Surface;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkConnectionType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class CVUploadUtils {

    private static final String TAG = "CVUtils";
    private static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
    private static AmazonS3Client sS3Client;
    private static CognitoCachingCredentialsProvider sCredProvider;
    private static TransferUtility sTransferUtilityMain;
    private static TransferUtility sTransferUtilitySecondary;

    /**
     * Maps Surface rotation constants to degrees, with each quarter turn of the display
     * subtracting 90 modulo 360: ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270
     * and ROTATION_270 gives 180.
     */
    public static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Gets an instance of a S3 Transfer Utility
     */

    public static TransferUtility getTransferUtilityMain(Context context, String s3BucketName) {
        // Only the first call's bucket name and context are used; a later call with another bucket
        // still returns the utility bound to the first one. The utility uses the thread pool size
        // below and WIFI as its connection type.
        if (sTransferUtilityMain == null) {
            sTransferUtilityMain = TransferUtility.builder()
                    .s3Client(getS3Client(context.getApplicationContext()))
                    .defaultBucket(s3BucketName)
                    .transferUtilityOptions(new TransferUtilityOptions(getDefaultThreadPoolSize(), TransferNetworkConnectionType.WIFI))
                    .context(context)
                    .build();

        }

        return sTransferUtilityMain;
    }


    /**
     * Built with the same settings as the main utility but cached in its own field, while sharing
     * the one cached S3 client.
     */
    public static TransferUtility getTransferUtilitySecondary(Context context, String s3BucketName) {
        if (sTransferUtilitySecondary == null) {
            sTransferUtilitySecondary = TransferUtility.builder()
                    .s3Client(getS3Client(context.getApplicationContext()))
                    .defaultBucket(s3BucketName)
                    .transferUtilityOptions(new TransferUtilityOptions(getDefaultThreadPoolSize(), TransferNetworkConnectionType.WIFI))
                    .context(context)
                    .build();

        }

        return sTransferUtilitySecondary;
    }



    private static int getDefaultThreadPoolSize() {
        // Two threads per core plus two: 8 cores give (8 + 1) * 2 = 18.
        return (Runtime.getRuntime().availableProcessors() + 1) * 2;
    }

    /**
     * Gets an instance of the S3 client
     *
     * @param context the application context
     * @return an S3 client
     */
    private static AmazonS3Client getS3Client(Context context) {
        // Created once in the same US_EAST_2 region as the credentials provider; later calls reuse
        // it whatever context they pass.
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()),
                    Region.getRegion(Regions.US_EAST_2));
        }
        return sS3Client;
    }

    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (sCredProvider == null) {
            sCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    IDENTITY_POOL_ID,
                    com.amazonaws.regions.Regions.US_EAST_2);
        }
        return sCredProvider;
    }

}
