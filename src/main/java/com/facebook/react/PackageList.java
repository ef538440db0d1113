// Stands where React Native's Gradle plugin generates this class; with no third-party libraries, autolinking lists MainReactPackage alone.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hands React Native the packages to register; MainReactPackage is the only one.
 */
public class PackageList {
  public PackageList(Application application) {
  }

  public ArrayList<ReactPackage> getPackages() {
    // Each call builds a new mutable list and a new package, so callers may add their own packages
    // to it.
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
