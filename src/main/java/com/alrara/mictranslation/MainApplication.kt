/*
 * Starts React Native when the process starts. It supplies a ReactHost, built on first access,
 * whose packages are the autolinked ones plus AudioRecordPackage, so the custom modules are
 * reachable from JS.
 */
package com.alrara.mictranslation

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        applicationContext,
        PackageList(this).packages.apply {
          // Register custom native Android modules
          add(AudioRecordPackage())
        })
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
