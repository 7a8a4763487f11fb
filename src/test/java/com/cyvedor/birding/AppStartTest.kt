/*
 * Launches MainActivity through Launched, checks the theme, the main component name and the
 * constants of both native modules, then checks what a back press does at the current API level
 * and at API 30.
 */
package com.cyvedor.birding

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithThemeAndBothModules() {
    val app = Launched()
    assertEquals(R.style.AppTheme, shadowOf(app.activity).callGetThemeResId())
    assertEquals("main", app.host.mainComponentName)
    assertEquals(mapOf("configured" to true), app.js.constants("CyvedorAMap"))
    assertEquals(false, app.js.constants("CyvedorPush")["configured"])
  }

  @Test
  fun backFinishesOnCurrentSdkAndSendsTaskBackOn30() {
    val current = Launched().activity
    current.onBackPressed()
    assertTrue(current.isFinishing)

    val older = Launched().activity
    // SDK_INT is changed only around this one call, and the finally block writes 35 back even if
    // onBackPressed throws, so the rest of the run never sees 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      older.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertTrue(shadowOf(older).isTaskMovedToBack)
    assertFalse(older.isFinishing)
  }
}
