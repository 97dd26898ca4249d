/*
 * Exposes "Performance" to React Native and resolves a boolean saying whether the device passes
 * all three hardware checks.
 */
package com.welnoria.app.performance;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PerformanceModule extends ReactContextBaseJavaModule {

  private ReactApplicationContext reactContext;

  public PerformanceModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "Performance";
  }

  @ReactMethod
  public void isHighPerformingDevice(final Promise promise) {
    try {

      ActivityManager activityManager = (ActivityManager) this.reactContext.getSystemService(Context.ACTIVITY_SERVICE);
      boolean isLowRamDevice = activityManager.isLowRamDevice();
      boolean isHighPerforming = true;

      if (isLowRamDevice == true) {
        isHighPerforming  = false;
      }

      Runtime runtime = Runtime.getRuntime();
      int cores = runtime.availableProcessors();

      if (cores < 8) {
        isHighPerforming = false;
      }

      int memoryClass = activityManager.getMemoryClass(); // in MB

      if (memoryClass < 192 ) {
        isHighPerforming = false;
      }

      promise.resolve(isHighPerforming);
    } catch (Exception e) {
      promise.reject(e);
    }
  }


}
