/*
 * Checks MainActivity's start, browse buttons, control panel, camera preview, Back key and saved
 * camera position under Robolectric. Camera tests first register camera "0", and optionally grant
 * CAMERA, before building the activity. surfaceAvailable then stands in for Android by calling the
 * TextureView's listener, and only after that do the tests look at the capture session or the
 * permission request. Layout checks read the weights of the top blank, preview and bottom blank.
 */
package jp.gr.java_conf.chronocambrowser

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/** Jobs 1-3 and 9-11 of shared/JOBS.md: start, browse, panel, camera preview, Back key, saved position. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file where the activity keeps myPage and cameraPos; the tests write
     * and read it directly.
     */
    private val prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun webView(a: MainActivity) = a.findViewById<ScrollView>(R.id.scroll2).getChildAt(0) as WebView
    private fun params(a: MainActivity) = listOf(R.id.topBlank, R.id.texture_view, R.id.bottomBlank)
            .map { a.findViewById<View>(it).layoutParams as LinearLayout.LayoutParams }
    private fun weights(a: MainActivity) = params(a).map { it.weight }

    /** Adds camera "0" with the given output sizes (none: no stream configuration map). */
    private fun addCamera(vararg sizes: Size) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        // With no sizes, no stream configuration map is set at all, which is the case the square
        // preview test needs.
        if (sizes.isNotEmpty()) {
            val map = StreamConfigurationMapBuilder.newBuilder()
            sizes.forEach { map.addOutputSize(it) }
            shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
    }

    /** Makes the preview surface available through the TextureView's listener, as Android does. */
    private fun surfaceAvailable(a: MainActivity): TextureView {
        val texture = a.findViewById<TextureView>(R.id.texture_view)
        // The boolean constructor makes a texture detached from any GL context, which is enough to
        // hand to the view.
        val surface = SurfaceTexture(false)
        texture.setSurfaceTexture(surface)
        // Setting the texture does not notify the listener, so the listener is called by hand with
        // the view's current size.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        // Runs whatever the listener queued before the caller asserts.
        idle()
        return texture
    }

    @Test
    fun startLoadsStoredPageAndCameraPosition() {
        // With no stored preferences, the start page is Google and the weights are 0, 0.2 and 0.8,
        // which puts the preview at the bottom.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://www.google.com/", shadowOf(webView(first)).lastLoadedUrl)
        assertEquals(listOf(0f, 0.2f, 0.8f), weights(first))

        // commit writes synchronously, so the next activity reads these values on start.
        prefs.edit().putString("myPage", "https://example.org/").putInt("cameraPos", 5).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://example.org/", shadowOf(webView(a)).lastLoadedUrl)
        // Stored position 5 gives weights of 0.8, 0.2 and 0, with END gravity on the preview.
        assertEquals(listOf(0.8f, 0.2f, 0f), weights(a))
        assertEquals(Gravity.END, params(a)[1].gravity)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.controlPanel).visibility)
    }

    @Test
    fun browseButtonsAndLoadError() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(webView(a))
        // Two entries make b the current page, so textView1 goes back to a and textView2 forward
        // to b.
        web.pushEntryToHistory("https://example.org/a")
        web.pushEntryToHistory("https://example.org/b")
        a.findViewById<View>(R.id.textView1).performClick()
        assertEquals("https://example.org/a", webView(a).originalUrl)
        a.findViewById<View>(R.id.textView2).performClick()
        assertEquals("https://example.org/b", webView(a).originalUrl)

        val scroll = a.findViewById<ScrollView>(R.id.scroll2)
        // the host's WebView has no height, so the page's scroll position is set directly
        ReflectionHelpers.setField(scroll, "mScrollY", 700)
        // With smooth scrolling off, textView3's return to the top happens at once instead of
        // through an animation.
        scroll.isSmoothScrollingEnabled = false
        a.findViewById<View>(R.id.textView3).performClick()
        idle()
        assertEquals(0, scroll.scrollY)

        // The request is built by hand because the page never really loads here.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://no.such.host/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The client's error handler is called directly, and it shows the error's description as a
        // toast.
        web.webViewClient.onReceivedError(webView(a), request, error)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun panelButtonHidesAndShowsControlPanel() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toggle = a.findViewById<View>(R.id.textView6)
        // textView6 hides the panel but stays shown itself, so a second tap brings the panel back.
        toggle.performClick()
        assertEquals(View.INVISIBLE, a.controlPanel.visibility)
        assertTrue(toggle.isShown)
        toggle.performClick()
        assertEquals(View.VISIBLE, a.controlPanel.visibility)
    }

    @Test
    fun previewOpensFirstCameraWithLargestSize() {
        // a size is taken only when larger in both sides, so 1440x1440 does not replace 1920x1080
        addCamera(Size(640, 480), Size(1920, 1080), Size(1440, 1440))
        // With CAMERA granted before the build, the preview goes ahead without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texture = surfaceAvailable(a)
        assertNotNull(a.cameraCaptureSession)
        // At least one output target has been added to the preview request.
        assertTrue(a.previewRequest.targets.isNotEmpty())
        // portrait: the view takes the 1920x1080 preview as 1080:1920
        assertEquals(1080f / 1920f, texture.width.toFloat() / texture.height, 0.02f)
    }

    @Test
    fun previewWithoutSizesIsSquare() {
        // no stream configuration map: a 1x1 preview size
        addCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val square = surfaceAvailable(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals(square.height, square.width)
    }

    @Test
    fun previewWithoutPermissionRequestsCamera() {
        addCamera(Size(1920, 1080))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        surfaceAvailable(a)
        // Without the grant, the activity asks for CAMERA with request code 200 and opens no
        // session.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(200, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertNull(a.cameraCaptureSession)
    }

    @Test
    fun previewAfterDenialExplainsThenRequestsCamera() {
        addCamera(Size(1920, 1080))
        // When a rationale is wanted, the activity shows an explanation first and only requests
        // after its positive button.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        surfaceAvailable(a)
        assertNull(shadowOf(a).lastRequestedPermission)
        // The cast to the AppCompat AlertDialog gives access to getButton.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(200, shadowOf(a).lastRequestedPermission.requestCode)
    }

    private fun back(a: MainActivity) {
        // Both halves of the key press are sent, as a device would send them.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun backKeyOpensAdDialog() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        back(a)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(a.isFinishing)
        // The dialog places an AdView in adHere. cancelButton closes the dialog and keeps the
        // activity, and closeButton finishes it.
        assertTrue(dialog.findViewById<LinearLayout>(R.id.adHere).getChildAt(0) is AdView)
        dialog.findViewById<View>(R.id.cancelButton).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(a.isFinishing)

        back(a)
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again.findViewById<LinearLayout>(R.id.adHere).getChildAt(0) is AdView)
        again.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun cameraPositionSurvives() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().repositionCamera(3)
        // After pause, stop and destroy, cameraPos holds 3, and a new activity lays out position 3
        // as 0.8, 0.2, 0.
        controller.pause().stop().destroy()
        assertEquals(3, prefs.getInt("cameraPos", -1))
        assertEquals(listOf(0.8f, 0.2f, 0f), weights(Robolectric.buildActivity(MainActivity::class.java).setup().get()))

        // a re-creation restores the saved state over the stored preference
        val next = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Position 6 splits the space 0.5 and 0.5 between the two blanks and gives the preview no
        // weight.
        next.get().repositionCamera(6)
        next.recreate()
        assertEquals(listOf(0.5f, 0f, 0.5f), weights(next.get()))

        // an empty saved uri keeps the stored page
        prefs.edit().putString("myPage", "https://example.org/").commit()
        // An empty uri falls back to myPage, and position 0 gives START gravity.
        val state = Bundle().apply { putString("uri", ""); putInt("cameraPos", 0) }
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertEquals("https://example.org/", shadowOf(webView(restored)).lastLoadedUrl)
        assertEquals(Gravity.START, params(restored)[1].gravity)
    }
}
