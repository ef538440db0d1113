/*
 * Checks the speech module against Robolectric's TextToSpeech shadow: each test takes the engine
 * the module built, fires its init listener by hand and idles the main looper to deliver the
 * engine's progress callbacks. A speak's promise settles only after those callbacks, true when the
 * utterance finishes and false when it is blank, unready, stopped, cut off, failed or made after
 * destroy. EventCapturingContext records onTtsStart, onTtsDone and onTtsError, each carrying the
 * utterance id.
 */
package com.alrara.mictranslation

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.ModuleHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TextToSpeechModuleTest {
    private val context = EventCapturingContext(RuntimeEnvironment.getApplication())
    private val speech = AudioRecordPackage().createNativeModules(context)
        .single { it.name == "NativeTextToSpeech" } as TextToSpeechModule
    /**
     * Read right after the module is built, so it is that module's engine; only the fallback test
     * fetches a newer one.
     */
    private val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /**
     * Returns the promise unsettled so a test can check isSettled or deliver callbacks before
     * awaiting.
     */
    private fun speak(text: String, languageCode: String) = SettledPromise().also { speech.speak(text, languageCode, it) }
    private fun deliverCallbacks() = shadowOf(Looper.getMainLooper()).idle()
    private fun eventNames() = context.events.map { it.first }

    @Test
    fun speaksInTheMappedLocaleAndResolvesTrueWhenDone() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Once init succeeds, the engine's rate parameter must be 115.
        assertEquals(115, ReflectionHelpers.getField<Bundle>(engine, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE))

        // A refused hi_IN is retried as the language alone.
        val refused = speak("Namaste", "hi")
        deliverCallbacks()
        assertEquals(true, refused.await())
        // No hi_IN availability is registered yet, so the engine ends on bare hi and the speak
        // still resolves true.
        assertEquals(Locale("hi"), shadowOf(engine).currentLanguage)

        ShadowTextToSpeech.addLanguageAvailability(Locale("hi", "IN"))
        // Drops the first speak's events so only the second's are compared.
        context.events.clear()
        val promise = speak("Namaste", "hi")
        // Still pending before callbacks run, because the promise waits for the engine's done
        // report, not for speak to return.
        assertFalse(promise.isSettled)
        deliverCallbacks()
        assertEquals(true, promise.await())
        assertEquals("Namaste", shadowOf(engine).lastSpokenText)
        assertEquals(Locale("hi", "IN"), shadowOf(engine).currentLanguage)
        assertEquals(listOf("onTtsStart", "onTtsDone"), eventNames())
        // Start and done carry the same payload, the utterance id as the error test shows.
        assertEquals(context.events[0].second, context.events[1].second)
    }

    @Test
    fun blankTextResolvesFalseAndSpeaksNothing() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(false, speak("  ", "en").await())
        // lastSpokenText stays null, so whitespace-only text never reaches the engine.
        assertNull(shadowOf(engine).lastSpokenText)
    }

    @Test
    fun aSpeakBeforeTheEngineIsReadyWaitsUpTo1500Ms() {
        val started = System.currentTimeMillis()
        // With no init at all the speak resolves false; 1400 leaves slack below the 1500 ms wait.
        assertEquals(false, speak("Hello", "en").await())
        assertTrue(System.currentTimeMillis() - started >= 1400)

        val promise = speak("Hello", "en")
        Thread.sleep(300)
        // Still pending 300 ms in, so a speak waits for init rather than failing at once.
        assertFalse(promise.isSettled)
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The waiting thread speaks, and the engine's callbacks come once it has.
        waitUntil { deliverCallbacks(); promise.isSettled }
        assertEquals(true, promise.await())
        assertEquals("Hello", shadowOf(engine).lastSpokenText)
    }

    @Test
    fun stopResolvesTrueAndSettlesAPendingSpeakWithFalse() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val pending = speak("Hello", "en")
        assertEquals(true, outcomeOf { speech.stop(it) })
        // The pending speak is never reported done, so stop itself settles it false.
        assertEquals(false, pending.await())
        assertTrue(shadowOf(engine).isStopped)
    }

    @Test
    fun anEngineErrorResolvesFalseWithOnTtsError() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val promise = speak("Hello", "en")
        // Runs only the first main-looper task, leaving one event whose payload is the utterance
        // id used for the injected error.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val utteranceId = context.events.single().second as String
        shadowOf(engine).utteranceProgressListener.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
        assertEquals(false, promise.await())
        // The failure must both resolve false and emit onTtsError with the failed utterance's id.
        assertEquals("onTtsError" to utteranceId, context.events.last())
    }

    @Test
    fun aSpeakThatCutsInResolvesTheInterruptedOneFalse() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val first = speak("Hello", "en")
        shadowOf(Looper.getMainLooper()).runOneTask()
        val second = speak("How are you?", "en")
        // The engine reports an utterance that QUEUE_FLUSH drops through onStop.
        shadowOf(engine).utteranceProgressListener.onStop(context.events.single().second as String, true)
        // onStop alone settles the first promise false, before any later callback runs.
        assertEquals(false, first.await())
        deliverCallbacks()
        // The interrupting speak still completes normally once its callbacks are delivered.
        assertEquals(true, second.await())
    }

    @Test
    fun anInitFailureFallsBackToTheDefaultEngine() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.ERROR)
        // An ERROR init makes the module build a second TextToSpeech, fetched here as the newest
        // instance.
        val fallback = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(fallback).onInitListener.onInit(TextToSpeech.SUCCESS)
        val promise = speak("Hello", "en")
        deliverCallbacks()
        assertEquals(true, promise.await())
        // The speak goes to the fallback engine, not the one that failed.
        assertEquals("Hello", shadowOf(fallback).lastSpokenText)
    }

    @Test
    fun destroyShutsTheEngineDown() {
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // React Native tears each module down through its holder.
        ModuleHolder(speech).destroy()
        assertTrue(shadowOf(engine).isShutdown)
        // After destroy a speak resolves false.
        assertEquals(false, speak("Hello", "en").await())
    }
}
