/*
 * Checks that MainActivity's delegate asks React Native to render the component registered as
 * MyMobileApp.
 */
package com.alrara.mictranslation

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun rendersMyMobileApp() {
        assertEquals("MyMobileApp", MainActivity().reactActivityDelegate.mainComponentName)
    }
}
