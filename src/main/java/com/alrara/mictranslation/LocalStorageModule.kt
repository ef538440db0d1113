/*
 * Keeps string values under string keys in a private SharedPreferences file, "app_chat_history",
 * and gives JS promise-based set, get and remove calls. The preferences object is opened on first
 * use and then reused by all three calls.
 */
package com.alrara.mictranslation

import android.content.SharedPreferences

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Lightweight native helper module persisting App conversations
 * to standard Android SharedPreferences storage.
 */
class LocalStorageModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val prefs: SharedPreferences by lazy {
        reactContext.getSharedPreferences("app_chat_history", android.content.Context.MODE_PRIVATE)
    }

    override fun getName(): String {
        return "NativeLocalStorage"
    }

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) {
        try {
            // apply() writes to disk in the background, so the promise resolves once the change is
            // in memory, before it is on disk.
            prefs.edit().putString(key, value).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STORAGE_SET_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        try {
            // A key that was never set, or was removed, resolves to null rather than rejecting.
            val value = prefs.getString(key, null)
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject("STORAGE_GET_ERROR", e.message)
        }
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise) {
        try {
            // Removing a key that does not exist still resolves true.
            prefs.edit().remove(key).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STORAGE_REMOVE_ERROR", e.message)
        }
    }
}
