/*
 * Checks the microphone module under Robolectric: each test takes the module from
 * AudioRecordPackage on an EventCapturingContext, feeds the shadow recorder ToneMicrophone and
 * watches the onAudioChunk events the context captures. start and stop are settled through
 * outcomeOf, so a resolve shows as its value and a reject as "reject CODE". The @After stop runs
 * after every test so no recording thread outlives it.
 */
package com.alrara.mictranslation

import android.util.Base64
import com.facebook.react.bridge.ModuleHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioRecordModuleTest {
    private val context = EventCapturingContext(RuntimeEnvironment.getApplication())
    /**
     * JUnit builds a new instance per test, so each test gets a fresh context and module.
     */
    private val recorder = AudioRecordPackage().createNativeModules(context)
        .single { it.name == "NativeAudioRecorder" } as AudioRecordModule

    private fun chunks() = context.events.filter { it.first == "onAudioChunk" }.map { it.second as String }
    private fun recordingThreads() = Thread.getAllStackTraces().keys.filter { it.name == "AudioRecordThread" }

    @Before
    fun feedTheMicrophone() = ShadowAudioRecord.setSource(ToneMicrophone)

    @After
    fun stopRecording() {
        outcomeOf { recorder.stop(it) }
    }

    @Test
    fun streamsTheMicrophoneAsBase64ChunksOf100Ms() {
        assertEquals(true, outcomeOf { recorder.start(16000, 1, 16, it) })
        waitUntil { chunks().size >= 3 }
        // At 16000 Hz, mono, 16-bit, 100 ms is 16000 × 2 × 0.1 = 3200 bytes; ToneMicrophone
        // returns the same bytes on every read, so every chunk must equal the encoding of
        // pcm(3200).
        chunks().forEach { assertEquals(Base64.encodeToString(ToneMicrophone.pcm(3200), Base64.NO_WRAP), it) }
    }

    @Test
    fun aSecondStartKeepsTheOneRecorder() {
        assertEquals(true, outcomeOf { recorder.start(16000, 1, 16, it) })
        assertEquals(true, outcomeOf { recorder.start(16000, 1, 16, it) })
        // The second start still resolves true, yet only one thread named AudioRecordThread may
        // exist.
        assertEquals(1, recordingThreads().size)
    }

    @Test
    fun stopEndsTheChunks() {
        outcomeOf { recorder.start(16000, 1, 16, it) }
        waitUntil { chunks().isNotEmpty() }
        assertEquals(true, outcomeOf { recorder.stop(it) })
        val count = chunks().size
        // Waits three chunk periods; any chunk sent after stop resolved would raise the count.
        Thread.sleep(300)
        assertEquals(count, chunks().size)
    }

    @Test
    fun tearingTheModuleDownReleasesTheMicrophone() {
        outcomeOf { recorder.start(16000, 1, 16, it) }
        waitUntil { chunks().isNotEmpty() }
        // ModuleHolder.destroy tears the module down the way React Native does.
        ModuleHolder(recorder).destroy()
        // Each join waits up to 2 s, so a thread that ends shortly after destroy still counts as
        // released.
        recordingThreads().forEach { it.join(2000) }
        assertEquals(emptyList<Thread>(), recordingThreads())
    }

    @Test
    fun aSampleRateThatAndroidRefusesRejects() {
        assertEquals("reject START_FAILED", outcomeOf { recorder.start(1, 1, 16, it) })
    }
}
