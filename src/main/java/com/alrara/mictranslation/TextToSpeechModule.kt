/*
 * Speaks text with Android's TextToSpeech on behalf of JS. Each speak call gets a promise that
 * resolves true when its utterance finishes and false when the text is blank, the engine is not
 * ready, or the utterance errors or is interrupted. Building the module starts the engine; onInit
 * marks it ready, or retries with the default engine, and attaches the progress listener. Pending
 * promises sit in a concurrent map keyed by utterance id. The listener, stop and speak each remove
 * an entry before resolving it, so each promise is settled once. Progress is also sent to JS as
 * events.
 */
package com.alrara.mictranslation

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin native module bridging Android's built-in TTS Engine to JS.
 *
 * Prefers the Google TTS engine (com.google.android.tts) and falls back
 * to the system default engine.
 */
class TextToSpeechModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), TextToSpeech.OnInitListener {

    /**
     * Replaced on onInit's fallback path and set to null by invalidate.
     */
    private var tts: TextToSpeech? = null
    /**
     * Written from the engine's init callback and read on the JS thread and the polling thread, so
     * it is volatile.
     */
    @Volatile
    private var isInitialized = false
    
    // Pending speak promises keyed by utterance id
    private val activePromises = ConcurrentHashMap<String, Promise>()
    /**
     * Appended after the current time in milliseconds, so two speaks in the same millisecond still
     * get distinct ids, such as utt_<ms>_1 and utt_<ms>_2.
     */
    private val idCounter = AtomicLong(0)

    init {
        initTtsEngine()
    }

    private fun initTtsEngine() {
        // Uses the application context when there is one, else the React context itself.
        val appContext = reactContext.applicationContext ?: reactContext
        try {
            // Explicitly target the Google TTS engine
            tts = TextToSpeech(appContext, this, "com.google.android.tts")
        } catch (e: Exception) {
            // Fallback to system default engine if Google TTS is unavailable
            tts = TextToSpeech(appContext, this)
        }
    }

    override fun getName(): String {
        return "NativeTextToSpeech"
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            isInitialized = true
            try {
                // 1.0 is the engine's normal rate, so 1.15 speaks about 15% faster.
                tts?.setSpeechRate(1.15f)
                setupProgressListener()
            } catch (e: Exception) {}
        } else {
            // If explicit Google engine init failed, try default engine
            try {
                val fallbackContext = reactContext.applicationContext ?: reactContext
                // This retry gets its own lambda listener rather than this, so a second failure
                // sets the flag false instead of re-entering onInit.
                tts = TextToSpeech(fallbackContext) { fallbackStatus ->
                    if (fallbackStatus == TextToSpeech.SUCCESS) {
                        isInitialized = true
                        tts?.setSpeechRate(1.15f)
                        setupProgressListener()
                    } else {
                        isInitialized = false
                    }
                }
            } catch (e: Exception) {
                isInitialized = false
            }
        }
    }

    private fun setupProgressListener() {
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // A null id is sent as an empty string.
                sendEvent("onTtsStart", utteranceId ?: "")
            }

            override fun onDone(utteranceId: String?) {
                sendEvent("onTtsDone", utteranceId ?: "")
                if (utteranceId != null) {
                    // Removing before resolving means that whichever of onDone, onError, onStop or
                    // stop comes first settles the promise, and later callbacks find nothing to
                    // resolve.
                    activePromises.remove(utteranceId)?.resolve(true)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                sendEvent("onTtsError", utteranceId ?: "")
                if (utteranceId != null) {
                    activePromises.remove(utteranceId)?.resolve(false)
                }
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                sendEvent("onTtsError", utteranceId ?: "")
                if (utteranceId != null) {
                    activePromises.remove(utteranceId)?.resolve(false)
                }
            }

            // A later speak's QUEUE_FLUSH or stop interrupts an utterance without onDone.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                // Interrupted utterances send no event to JS; only their promise resolves false.
                if (utteranceId != null) {
                    activePromises.remove(utteranceId)?.resolve(false)
                }
            }
        })
    }

    @ReactMethod
    fun speak(text: String, languageCode: String, promise: Promise) {
        if (text.isBlank()) {
            promise.resolve(false)
            return
        }

        // A null engine also takes this path: after invalidate the flag is still true, so the loop
        // ends at once and the promise resolves false.
        if (!isInitialized || tts == null) {
            // Wait up to 1.5s synchronously on background thread if engine is starting up
            Thread {
                var retries = 0
                // Up to 15 checks, 100 ms apart, for a wait of about 1.5 s. The loop stops as soon
                // as onInit sets the flag.
                while (!isInitialized && retries < 15) {
                    try { Thread.sleep(100) } catch (e: Exception) {}
                    retries++
                }
                if (isInitialized && tts != null) {
                    speakInternal(text, languageCode, promise)
                } else {
                    promise.resolve(false)
                }
            }.start()
            return
        }

        speakInternal(text, languageCode, promise)
    }

    private fun speakInternal(text: String, languageCode: String, promise: Promise) {
        // Reads the field once, so the whole call uses one engine even if the field is replaced or
        // cleared meanwhile.
        val tts = this.tts
        if (tts == null) {
            promise.resolve(false)
            return
        }

        try {
            // Translate short language code (e.g. "en", "hi", "bn", "gu") to Locale
            val locale = when (languageCode.lowercase().trim()) {
                "en", "en-us", "en-in" -> Locale.US
                "hi", "hi-in" -> Locale("hi", "IN")
                "bn", "bn-in" -> Locale("bn", "IN")
                "gu", "gu-in" -> Locale("gu", "IN")
                "ta", "ta-in" -> Locale("ta", "IN")
                "te", "te-in" -> Locale("te", "IN")
                "mr", "mr-in" -> Locale("mr", "IN")
                "fr", "fr-fr" -> Locale.FRANCE
                "de", "de-de" -> Locale.GERMANY
                "es", "es-es" -> Locale("es", "ES")
                else -> Locale(languageCode)
            }

            val langResult = tts.setLanguage(locale)
            // LANG_MISSING_DATA and LANG_NOT_SUPPORTED are the failure codes. For example, "hi-in"
            // gives Locale("hi","IN"), and if that fails the retry uses just "hi".
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Fallback to language-only matching if region match fails (e.g., hi-in -> hi)
                tts.setLanguage(Locale(locale.language))
            }

            val utteranceId = "utt_${System.currentTimeMillis()}_${idCounter.incrementAndGet()}"
            // The promise is stored before speak, so a callback that fires quickly still finds it.
            activePromises[utteranceId] = promise

            // QUEUE_FLUSH drops any utterance that is playing or queued, and that utterance's
            // promise then resolves false through onStop.
            val result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            if (result == TextToSpeech.ERROR) {
                // An ERROR result starts no utterance, so the promise is settled here.
                activePromises.remove(utteranceId)?.resolve(false)
            }
        } catch (e: Exception) {
            // Exceptions resolve false rather than reject, like every other failure path of speak.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            // Stopping fires onStop for the current utterance. The sweep that follows resolves any
            // remaining pending promise false, and remove-then-resolve keeps each one from being
            // settled twice.
            tts?.stop()
            // Resolve all hanging promises
            activePromises.keys.forEach { id -> activePromises.remove(id)?.resolve(false) }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message)
        }
    }

    private fun sendEvent(eventName: String, params: String) {
        // When no React instance is active the event is dropped, not queued.
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(eventName, params)
        }
    }

    override fun invalidate() {
        super.invalidate()
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
            // ignore
        }
        // After this, speak sees a null engine and resolves false.
        tts = null
    }
}
