/*
 * Sets up a fake camera with 1280x720 and 1920x1080 outputs and starts MainActivity, then hands
 * the TextureView listener a surface and drains the looper. It reads back the loaded page, the
 * labels of textView1 to textView6, and the preview's position, size, weight and session state.
 * Native graphics mode lets the decor view draw real pixels into the bitmap that becomes the PNG.
 */
package jp.gr.java_conf.chronocambrowser

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.TextureView
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.FileOutputStream

/**
 * Starts the app the way Android does, with Robolectric as the host: a camera with a flash, CAMERA
 * granted, MainActivity created, started and resumed, and the preview surface made available.
 * Prints what the screen holds and saves it as target/screen.png. Not a test: run by
 * `mvn -q test-compile exec:java`, and Surefire's name patterns skip it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // 1920x1080 is larger in both sides than 1280x720, so it is the size the preview takes.
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(Size(1280, 720)).addOutputSize(Size(1920, 1080)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        // Granting before the build keeps the activity from asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Android reports the preview surface through the TextureView's listener.
        val texture = activity.findViewById<TextureView>(R.id.texture_view)
        val surface = SurfaceTexture(false)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        // Drains the work the listener queued, so the session state printed below is final.
        shadowOf(Looper.getMainLooper()).idle()

        val page = activity.findViewById<ScrollView>(R.id.scroll2).getChildAt(0) as WebView
        println("STARTED ${activity.javaClass.name} page=${shadowOf(page).lastLoadedUrl}")
        val labels = listOf(R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
                R.id.textView5, R.id.textView6).map { activity.findViewById<TextView>(it).text }
        println("controls=$labels")
        val weight = (texture.layoutParams as LinearLayout.LayoutParams).weight
        // The position and size are those of the last layout pass.
        println("camera: preview at x=${texture.left} y=${texture.top} ${texture.width}x${texture.height}" +
                " (weight $weight), session ${if (activity.cameraCaptureSession != null) "running" else "none"}")

        val screen = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already have a
        // laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored. The relative path resolves against
        // the working directory, and a missing target folder makes FileOutputStream throw.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${screen.width}x${screen.height} saved to target/screen.png")
    }
}
