// Does React Native's part, run by Robolectric: hands the modules a React context, calls them as the app's JavaScript would and prints what comes back.
package com.alrara.mictranslation

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/**
 * Asserts nothing: it fails only when a call does not settle within 5 s, a lookup casts wrongly or
 * five chunks fail to arrive in 5 s.
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {

    @Test
    fun run() {
        // Each input can be replaced with a JVM system property of the same name; otherwise these
        // defaults apply.
        val key = System.getProperty("key", "chat_history")
        val value = System.getProperty("value", "Hello")
        val text = System.getProperty("text", "Hello, how are you?")
        val lang = System.getProperty("lang", "en")

        val context = EventCapturingContext(RuntimeEnvironment.getApplication()) { name, data ->
            val shown = if (name == "onAudioChunk") "${Base64.decode(data as String, Base64.NO_WRAP).size} bytes" else data
            println("event $name: $shown")
        }
        // Modules are keyed by their JavaScript name, so a renamed module gives null here and the
        // cast below throws.
        val modules = AudioRecordPackage().createNativeModules(context).associateBy { it.name }
        val storage = modules["NativeLocalStorage"] as LocalStorageModule
        val speech = modules["NativeTextToSpeech"] as TextToSpeechModule
        val recorder = modules["NativeAudioRecorder"] as AudioRecordModule

        // The engine reports on the main thread; running it settles each speak before its outcome is printed.
        fun call(label: String, method: (Promise) -> Unit) =
            println("$label -> ${outcomeOf { method(it); shadowOf(Looper.getMainLooper()).idle() }}")

        call("NativeLocalStorage.setItem(\"$key\", \"$value\")") { storage.setItem(key, value, it) }
        call("NativeLocalStorage.getItem(\"$key\")") { storage.getItem(key, it) }
        call("NativeLocalStorage.removeItem(\"$key\")") { storage.removeItem(key, it) }
        // Runs after removeItem, so it prints null.
        call("NativeLocalStorage.getItem(\"$key\")") { storage.getItem(key, it) }

        // The device's engine knows every locale and starts up.
        Locale.getAvailableLocales().forEach(ShadowTextToSpeech::addLanguageAvailability)
        // The module's engine is the newest TextToSpeech Robolectric built, so nothing may create
        // another between building the modules and this line.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init is reported by hand; without it a speak waits up to 1500 ms and resolves false.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        call("NativeTextToSpeech.speak(\"$text\", \"$lang\")") { speech.speak(text, lang, it) }
        println("the engine spoke \"${engine.lastSpokenText}\" in ${engine.currentLanguage}")
        // Blank text resolves false and nothing is spoken.
        call("NativeTextToSpeech.speak(\"\", \"$lang\")") { speech.speak("", lang, it) }
        call("NativeTextToSpeech.stop()") { speech.stop(it) }

        ShadowAudioRecord.setSource(ToneMicrophone)
        call("NativeAudioRecorder.start(16000, 1, 16)") { recorder.start(16000, 1, 16, it) }
        // Five chunks take about 500 ms at one per 100 ms read.
        waitUntil { context.events.count { it.first == "onAudioChunk" } >= 5 }
        call("NativeAudioRecorder.stop()") { recorder.stop(it) }
        // The count can exceed five, since chunks keep coming until stop resolves.
        println("onAudioChunk events: ${context.events.count { it.first == "onAudioChunk" }}")
    }
}
