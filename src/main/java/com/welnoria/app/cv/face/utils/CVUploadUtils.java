/*
 * Lazily builds shared AWS S3 transfer helpers. Each TransferUtility getter creates its instance
 * on the first call and returns that same instance afterwards. Both use one shared AmazonS3Client,
 * which uses one shared Cognito caching credentials provider, all bound to the US East 2 region.
 * Both transfer helpers are limited to Wi-Fi and use a thread pool sized from the processor count.
 */
package com.welnoria.app.cv.face.utils;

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

    private static CognitoCachingCredentialsProvider sCredProvider;
    private static AmazonS3Client sS3Client;

    private static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";

    private static TransferUtility sTransferUtilityMain;
    private static TransferUtility sTransferUtilitySecondary;

    public static android.util.SparseIntArray ORIENTATIONS = new android.util.SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }



    /**
     * The bucketName and context only take effect on the first call. Later calls return the cached
     * instance even when given a different bucket.
     */
    public static TransferUtility getTransferUtilityMain(Context context, String bucketName) {
        if (sTransferUtilityMain == null) {
            sTransferUtilityMain = TransferUtility.builder()
                    .s3Client(getS3Client(context.getApplicationContext()))
                    .defaultBucket(bucketName)
                    .transferUtilityOptions(new TransferUtilityOptions(getDefaultThreadPoolSize(), TransferNetworkConnectionType.WIFI))
                    .context(context)
                    .build();
        }
        return sTransferUtilityMain;
    }

    /**
     * Uses the same lazy pattern as the main helper but is cached separately, so two default
     * buckets can coexist. Again, only the first call's bucket is used.
     */
    public static TransferUtility getTransferUtilitySecondary(Context context, String bucketName) {
        if(sTransferUtilitySecondary == null) {
            sTransferUtilitySecondary = TransferUtility.builder()
                    .s3Client(getS3Client(context.getApplicationContext()))
                    .defaultBucket(bucketName)
                    .transferUtilityOptions(new TransferUtilityOptions(getDefaultThreadPoolSize(), TransferNetworkConnectionType.WIFI))
                    .context(context)
                    .build();
        }
        return sTransferUtilitySecondary;
    }


    private static int getDefaultThreadPoolSize() {
        int cores = Runtime.getRuntime().availableProcessors();
        // With 4 cores this gives (4 + 1) * 2 = 10 threads.
        return (cores + 1) * 2;
    }


    /**
     * The client is shared by both transfer helpers, so its credentials and region apply to every
     * upload.
     */
    private static AmazonS3Client getS3Client(Context context) {

        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(CVUploadUtils.getCredProvider(context.getApplicationContext()), Region.getRegion(Regions.US_EAST_2));
        }

        return sS3Client;
    }




    /**
     * The provider is built with the application context, so the cached provider keeps no
     * reference to the caller's own context.
     */
    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (sCredProvider == null) {
            sCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    IDENTITY_POOL_ID,
                    Regions.US_EAST_2);
        }

        return sCredProvider;
    }
}
