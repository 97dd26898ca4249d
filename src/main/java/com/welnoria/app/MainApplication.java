/*
 * Creates one ReactNativeHost per application instance and hands it to React Native through
 * getReactNativeHost.
 */
package com.welnoria.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.welnoria.app.cv.face.FaceCameraPackage;
import com.welnoria.app.cv.finger.FingerCameraPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, React Native loads the bundled JavaScript instead of reaching
      // a development server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The host loads exactly these three packages, in this order.
      return Arrays.asList(new WelnoriaPackage(), new FaceCameraPackage(), new FingerCameraPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
