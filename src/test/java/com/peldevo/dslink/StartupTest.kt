/*
 * Checks what the main screen does at start-up. On the very first start it opens the edition
 * screen. On later starts it restores the stored settings into its controls.
 */
package com.peldevo.dslink

import android.graphics.Color
import com.peldevo.dslink.utils_1.SpUtils
import kotlinx.android.synthetic.main.main_activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Before
    fun setUp() = resetDevices()

    @Test
    fun firstStartAsksForTheEditionOnce() {
        // The first build records that the app has started, so a second build in the same test
        // starts no other screen.
        val first = Robolectric.buildActivity(UsbSerialPortActivity::class.java).setup().get()
        assertEquals(SwitchEditionActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        val later = Robolectric.buildActivity(UsbSerialPortActivity::class.java).setup().get()
        assertNull(shadowOf(later).nextStartedActivity)
    }

    @Test
    fun laterStartRestoresStoredSettings() {
        SpUtils.putInt(app, "contrast", 7)
        SpUtils.putInt(app, "speed", 3)
        SpUtils.putInt(app, "mode", 3)
        SpUtils.putInt(app, "frontLight", 2)
        val a = mainScreen().get()
        // Seek bars count from 0 where stored values count from 1, so contrast 7 gives progress 6
        // and speed 3 gives progress 2, while the labels show the stored value.
        assertEquals(6, a.sbContrast.progress)
        assertEquals("7", a.tvContrast.text.toString())
        assertEquals(2, a.sbSpeed.progress)
        assertEquals("3", a.tvSpeed.text.toString())
        // The selected mode and front-light option turn white and the unselected ones dark grey;
        // mode 3 selects graphic mode and front light 2 selects warm.
        assertEquals(Color.WHITE, a.tvGraphicMode.currentTextColor)
        assertEquals(Color.parseColor("#FF333333"), a.tvTextMode.currentTextColor)
        assertEquals(Color.WHITE, a.tvFrontLightModeWarm.currentTextColor)
        assertEquals(Color.parseColor("#FF333333"), a.tvFrontLightModeClose.currentTextColor)
    }
}
