/*
 * Registers the app's four native modules with React Native and adds no view managers. React
 * Native calls createNativeModules with its application context, and each module receives that
 * same context. JavaScript then reaches each module under the name its getName returns, such as
 * AntPlus.
 */
package com.welnoria.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.welnoria.app.antplus.AntPlusModule;
import com.welnoria.app.cv.breathing.CalculationModule;
import com.welnoria.app.imagepicker.ImagepickerModule;
import com.welnoria.app.performance.PerformanceModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's own native modules. */
public class WelnoriaPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(
        new AntPlusModule(reactContext),
        new CalculationModule(reactContext),
        new ImagepickerModule(reactContext),
        new PerformanceModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An empty list: this package adds no native views.
    return Collections.emptyList();
  }
}
