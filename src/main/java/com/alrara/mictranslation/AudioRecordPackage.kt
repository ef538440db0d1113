/*
 * Hands React Native this app's three native modules (microphone capture, text-to-speech and
 * key-value storage), all built on the same application context, and no view managers.
 * MainApplication adds one instance of it to the autolinked package list.
 */
package com.alrara.mictranslation

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registration package to register native modules inside React Native engine.
 */
class AudioRecordPackage : ReactPackage {
    /**
     * Each call builds new module instances, so no module state is carried from one React context
     * to the next.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            AudioRecordModule(reactContext),
            TextToSpeechModule(reactContext),
            LocalStorageModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }
}
