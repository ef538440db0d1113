/*
 * Checks the storage module's round trip: setItem resolves true, getItem gives the value back,
 * removeItem resolves true and a later getItem resolves null.
 */
package com.alrara.mictranslation

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStorageModuleTest {
    private val context = EventCapturingContext(RuntimeEnvironment.getApplication())
    private val storage = AudioRecordPackage().createNativeModules(context)
        .single { it.name == "NativeLocalStorage" } as LocalStorageModule

    @Test
    fun keepsTheChatHistoryUntilItIsRemoved() {
        assertEquals(true, outcomeOf { storage.setItem("history", "Hello", it) })
        assertEquals("Hello", outcomeOf { storage.getItem("history", it) })
        // The value must also sit under the same key in the app_chat_history SharedPreferences
        // file, so it is read from outside the module.
        assertEquals(
            "Hello",
            context.getSharedPreferences("app_chat_history", Context.MODE_PRIVATE).getString("history", null)
        )

        assertEquals(true, outcomeOf { storage.removeItem("history", it) })
        assertNull(outcomeOf { storage.getItem("history", it) })
    }
}
