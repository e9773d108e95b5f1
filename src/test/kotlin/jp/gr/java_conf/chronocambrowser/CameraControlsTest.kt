/*
 * Registers a Robolectric camera "0" with a chosen flash flag, builds MainActivity, and works the
 * controls overlay that textView5 opens. Results are read from the preview's layout weights, the
 * camera manager's torch state, the overlay count and toasts.
 */
package jp.gr.java_conf.chronocambrowser

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

/** Job 8 of shared/JOBS.md: the camera controls overlay (position, torch, close). */
@RunWith(RobolectricTestRunner::class)
class CameraControlsTest {
    /**
     * The shadow of this manager both takes the fake camera and reports its torch mode.
     */
    private val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)

    private fun start(flash: Boolean): MainActivity {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        // The camera is added before the activity is built, so it is already listed when the
        // activity starts.
        shadowOf(cameraManager).addCamera("0", chars)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Opens the controls with textView5 and taps [id] in them. */
    private fun control(a: MainActivity, id: Int) {
        a.findViewById<View>(R.id.textView5).performClick()
        a.findViewById<View>(id).performClick()
        // Drains the looper so the tap's effects have landed before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun overlays(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content).childCount - 1

    @Test
    fun controlsMoveCameraToggleTorchAndClose() {
        val a = start(flash = true)
        a.findViewById<View>(R.id.textView5).performClick()
        assertEquals(1, overlays(a))
        assertEquals(View.INVISIBLE, a.controlPanel.visibility)
        // textView9 closes the overlay and opens a dialog listing seven positions.
        a.findViewById<View>(R.id.textView9).performClick()
        assertEquals(0, overlays(a))
        val positions = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(7, positions.listView.adapter.count)
        // Item 3 gives the top blank 0.8 of the weight and the preview 0.2, leaving the bottom
        // blank nothing.
        shadowOf(positions).clickOnItem(3)
        val weights = listOf(R.id.topBlank, R.id.texture_view, R.id.bottomBlank)
                .map { (a.findViewById<View>(it).layoutParams as LinearLayout.LayoutParams).weight }
        assertEquals(listOf(0.8f, 0.2f, 0f), weights)

        // textView10 toggles the torch, on and then off, and each tap closes the overlay.
        control(a, R.id.textView10)
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        control(a, R.id.textView10)
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        assertEquals(0, overlays(a))

        // textView11 just closes the overlay.
        control(a, R.id.textView11)
        assertEquals(0, overlays(a))
    }

    @Test
    fun torchWithoutFlashShowsToast() {
        val a = start(flash = false)
        // With FLASH_INFO_AVAILABLE false, the torch tap only shows a toast.
        control(a, R.id.textView10)
        assertEquals("Not work!", ShadowToast.getTextOfLatestToast())
    }
}
