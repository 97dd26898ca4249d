/*
 * Exposes "Imagepicker" to React Native. It launches the system camera and resolves the caller's
 * promise with the returned photo as a Base64 JPEG string. launchPhotoCamera stores the promise in
 * a field, and the listener registered in the constructor settles it when the camera activity
 * returns. Failures before launch reject at once with a code string.
 */
package com.welnoria.app.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;

public class ImagepickerModule extends ReactContextBaseJavaModule {
  /**
   * Marks this module's camera request, so the shared activity listener can tell its result apart
   * from others.
   */
  public static final int REQUEST_LAUNCH_IMAGE_CAPTURE = 57294;
  private ReadableMap options;
  /**
   * Written by each launchPhotoCamera call and read later by the activity listener when the camera
   * returns.
   */
  protected Promise promise;
  private ReactApplicationContext reactContext;

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)  {
      // No launch has happened yet, so there is nothing to settle.
      if (promise == null) {
        return;
      }
      switch (requestCode) {
        case REQUEST_LAUNCH_IMAGE_CAPTURE:
          if(resultCode==Activity.RESULT_OK) {
            // With no output location set on the intent, the camera app returns its image as a
            // Bitmap under the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG quality 80 on the 0–100 scale.
            photo.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            // 使用 Base64.encodeToString() 将图像字节数组转换为 Base64 字符串
            String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            promise.resolve(base64Image);
          } else {
            // Any result other than RESULT_OK, including a plain back press, is reported as
            // USER_CANCEL.
            promise.reject("USER_CANCEL", "USER_CANCEL");
          }
          break;
        default:
          // A result for any other request code answers another caller and leaves the pending
          // promise alone.
          break;
      }
    }
  };

  public ImagepickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Registered once, so results from every launch reach the same listener.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "Imagepicker";
  }
  @ReactMethod
  public void launchPhotoCamera(final ReadableMap options, final Promise promise) {
    try {
      this.options = options;
      this.promise = promise;

      if (!isCameraAvailable()) {
        promise.reject("CAMERA_NOT_AVAILABLE", "CAMERA_NOT_AVAILABLE");
        return;
      }

      final Activity activity = getCurrentActivity();

      if (activity == null) {
        promise.reject("CANT_FIND_CURRENT_ACTIVITY", "CANT_FIND_CURRENT_ACTIVITY");
        return;
      }

      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      // Null means no installed app handles ACTION_IMAGE_CAPTURE.
      if (intent.resolveActivity(this.reactContext.getPackageManager()) == null) {
        promise.reject("CANNOT_LAUNCH_CAMERA", "CANNOT_LAUNCH_CAMERA");
        return;
      }
      try {
        // The result arrives later through onActivityResult; this call only starts the camera.
        activity.startActivityForResult(intent, REQUEST_LAUNCH_IMAGE_CAPTURE);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
        promise.reject("CANNOT_LAUNCH_CAMERA", "CANNOT_LAUNCH_CAMERA");
      }
    } catch (Exception e) {
      // Any other exception during setup rejects the promise with that exception.
      promise.reject(e);
    }
  }

  /**
   * FEATURE_CAMERA covers a rear camera and FEATURE_CAMERA_ANY covers any camera, so a front-only
   * device still counts.
   */
  private boolean isCameraAvailable() {
    return reactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
            || reactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
  }
}
