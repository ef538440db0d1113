/*
 * Checks what AudioRecordPackage hands React Native: three modules named NativeAudioRecorder,
 * NativeTextToSpeech and NativeLocalStorage in that order, and no view managers.
 */
package com.alrara.mictranslation

import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioRecordPackageTest {
    @Test
    fun registersTheThreeModulesOnTheGivenContext() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        val modules = AudioRecordPackage().createNativeModules(context)
        assertEquals(listOf("NativeAudioRecorder", "NativeTextToSpeech", "NativeLocalStorage"), modules.map { it.name })
        // Reads each module's reactContext field by reflection and compares by identity, so a copy
        // or wrapper of the context fails.
        modules.forEach { assertSame(context, ReflectionHelpers.getField(it, "reactContext")) }
        assertTrue(AudioRecordPackage().createViewManagers(context).isEmpty())
    }
}
