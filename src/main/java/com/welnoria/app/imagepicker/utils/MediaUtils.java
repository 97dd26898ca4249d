/*
 * Creates an empty, uniquely named JPEG file and returns it, or null if creation fails. A
 * non-empty "path" in storageOptions picks a subfolder of the public Pictures directory. Otherwise
 * forceLocal chooses between the public Pictures directory and the app's own external Pictures
 * directory.
 */
package com.welnoria.app.imagepicker.utils;

import android.content.Context;
import android.os.Environment;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class MediaUtils {

    public static File createNewFile(Context reactContext, ReadableMap options, boolean forceLocal) {
        String mediaType = "image";
        // Produces a name like "image-<random UUID>.jpg", so repeated calls do not collide.
        String fileName = mediaType + "-" + UUID.randomUUID().toString() + ".jpg";
        File path = null;
        File file;

        // A configured subfolder takes precedence, and forceLocal is then ignored.
        if (ReadableMapUtils.hasAndNotNullReadableMap(options, "storageOptions") && ReadableMapUtils.hasAndNotEmptyString(options.getMap("storageOptions"), "path")) {
            path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), options.getMap("storageOptions").getString("path"));
        } else {
            if (!forceLocal) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else {
                path = reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
        }

        file = new File(path, fileName);
        try {
            // The result of mkdirs is not checked; only an IOException from createNewFile makes
            // the method return null.
            path.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }
}
