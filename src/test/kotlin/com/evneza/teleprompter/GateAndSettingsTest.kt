package com.evneza.teleprompter

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evneza.teleprompter.ComposeTestKit.idle
import com.evneza.teleprompter.ComposeTestKit.tap
import com.evneza.teleprompter.ComposeTestKit.texts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Consent, crash record and settings pages, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class GateAndSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun consentDeclineClosesAcceptStartsAndIsRemembered() {
        val first = start()
        assertTrue("同意并继续使用" in texts())
        tap("暂不使用")
        assertTrue(first.isFinishing)
        assertFalse(ConsentStore.accepted(app))

        val second = start()
        tap("同意并继续使用")
        assertTrue(ConsentStore.accepted(app))
        assertFalse("同意并继续使用" in texts(second.window.decorView))
        println(texts(second.window.decorView))
        second.finish()

        val third = start()
        assertFalse("同意并继续使用" in texts(third.window.decorView))
    }
}
