/*
 * Combines a WebView browser with a small live camera preview strip and a SQLite bookmark list in
 * one activity. onCreate restores the start page and the preview's layout slot (saved instance
 * state wins over SharedPreferences), builds the WebView inside a ScrollView, wires the icon-font
 * control panel and places the preview. The camera path runs onResume → openCamera →
 * setUpCameraOptions/getPreviewSize → configureTransform → onOpened → createCameraPreview, and
 * onPause closes the session and device again. Bookmarks live in table t_bio. openBookmark and
 * addUrlBookmark both reload the parallel list arrays from it, and the listener classes are handed
 * this activity, whose internal members such as tappedPosition, tName, tAddress and saveAsNewFile
 * are visible to them.
 */
package jp.gr.java_conf.chronocambrowser

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.kobakei.ratethisapp.RateThisApp

import java.io.IOException

class MainActivity: AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Writable handle opened once in onCreate and shared by openBookmark, addUrlBookmark and
     * saveAsNewFile.
     */
    internal lateinit var db: SQLiteDatabase
    /**
     * Row count from the latest t_bio query; it sizes the parallel arrays and bounds every loop
     * over them.
     */
    internal var bTblMembers: Int = 0
    /**
     * URL handed to the WebView: from preferences, from saved state, or from a tapped bookmark.
     */
    private var myPage:String? = null
    private lateinit var myScrollView: ScrollView
    private lateinit var myWebView: WebView
    /**
     * listNumber, listName and listAddress are parallel. The same index holds the number, name
     * and address of one t_bio row.
     */
    lateinit var listNumber: Array<String?>
    lateinit var listName: Array<String?>
    lateinit var listAddress: Array<String?>
    /**
     * tv1 to tv6 show icon-font glyphs and act as buttons: back, forward, scroll to top,
     * bookmarks, settings, and show/hide the panel.
     */
    private lateinit var tv1: TextView
    private lateinit var tv2: TextView
    private lateinit var tv3: TextView
    private lateinit var tv4: TextView
    private lateinit var tv5: TextView
    private lateinit var tv6: TextView
    /**
     * Toggled by tv6 and hidden whenever the bookmark list opens.
     */
    internal lateinit var controlPanel: LinearLayout
    /**
     * Position of the last tapped list row. It indexes listName and listAddress.
     */
    internal var tappedPosition = 0
    /**
     * A fresh dialog is built on each back key press.
     */
    private var adDialog: Dialog? = null
    /**
     * One AdView is created in onCreate and re-parented into each new ad dialog, so it must be
     * detached from its old parent first.
     */
    private lateinit var recView: AdView
    /**
     * saveAsNewFile inserts tName and tAddress as the new row's name and address; nothing in this
     * class assigns them.
     */
    internal var tName: String? = null
    internal var tAddress: String? = null
    /**
     * Set by setUpCameraOptions and read by configureTransform and createCameraPreview, so those
     * need it to be set first.
     */
    private lateinit var previewSize: Size
    /**
     * Set in onOpened and cleared on disconnect or error, so createCameraPreview sees the open
     * device.
     */
    private var cameraDevice: CameraDevice? = null
    internal var cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Starts as "0" but getPreviewSize overwrites it with the first id the camera manager lists.
     */
    internal var cameraId = "0"
    internal val cameraManager: CameraManager by lazy {
        getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * Built in onConfigured from previewRequestBuilder and repeated for the live preview.
     */
    internal lateinit var previewRequest: CaptureRequest
    private val logTag = "CowBro"
    internal var torchFlag = false
    internal val noTorch = "Not work!"
    /**
     * Layout slot 0 to 6 for the preview (see repositionCamera); saved in instance state and in
     * preferences in onDestroy.
     */
    private var cameraPos = 1
    /**
     * Custom view whose setAspectRatio receives the preview size from setUpCameraOptions.
     */
    private lateinit var textureView: AutoFitTextureView
    /**
     * Blank spacers above and below the preview; their layout weights decide where the preview
     * sits.
     */
    private lateinit var topView: View
    private lateinit var bottomView: View
    /**
     * Created in createCameraPreview; onConfigured adds the focus and flash fields before building
     * previewRequest.
     */
    internal lateinit var previewRequestBuilder : CaptureRequest.Builder

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        /* Start CAMERA2 REGION */
        textureView = findViewById(R.id.texture_view)
        topView = findViewById(R.id.topBlank)
        bottomView = findViewById(R.id.bottomBlank)
        /*  END CAMERA2 REGION  */

        val sp = getSharedPreferences("pref", Context.MODE_PRIVATE)
        myPage = sp.getString("myPage", "https://www.google.com/")
        this.cameraPos = sp.getInt("cameraPos", 1)
        // Saved state overrides preferences, so a recreated activity keeps its current page and
        // slot; an empty saved uri leaves the preference value in place.
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState)
            this.cameraPos = savedInstanceState.getInt("cameraPos", 1)
            val uri: String = savedInstanceState.getString("uri", "https://www.google.com/")
            if (uri != "") { myPage = uri }
        }

        /*----------  Ad REGION  ----------*/
        val adReq = AdRequest.Builder().build()
        recView = AdView(this)
        recView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        recView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        recView.setVisibility(AdView.VISIBLE)
        recView.loadAd(adReq)
        recView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        /*  END Ad REGION  */

        //評価メソッド
        val config = RateThisApp.Config(3, 15)
        RateThisApp.init(config)

        //データベースを使う準備をします。インスタンスmyHelperを生成します
        val myHelper = DatabaseHelper(this)

        // Opening the writable database runs DatabaseHelper.onCreate on first launch, which
        // creates t_bio and seeds two rows.
        db = myHelper.writableDatabase

        this.myScrollView = findViewById(R.id.scroll2)

        //Web起動
        this.myWebView = WebView(this)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.domStorageEnabled = true
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        // Both error callbacks are overridden: the request-based one forwards to the older one, so
        // either API path shows a single toast with the error description.
        myWebView.webViewClient = object: WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@MainActivity, description, Toast.LENGTH_SHORT).show()
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString())
            }
        }
        myScrollView.addView(myWebView)
        myWebView.loadUrl(myPage)

        //コントロールパネル構成
        this.controlPanel = findViewById(R.id.controlPanel)
        this.tv1 = findViewById(R.id.textView1)
        this.tv2 = findViewById(R.id.textView2)
        this.tv3 = findViewById(R.id.textView3)
        this.tv4 = findViewById(R.id.textView4)
        this.tv5 = findViewById(R.id.textView5)
        this.tv6 = findViewById(R.id.textView6)
        // The icon glyphs in the panel's text views need this asset font; without it they would
        // render in the default font.
        val font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont-v450.ttf")
        tv1.setTypeface(font)
        tv1.setOnClickListener { myWebView.goBack() }
        tv2.setTypeface(font)
        tv2.setOnClickListener { myWebView.goForward() }
        tv3.setTypeface(font)
        tv3.setOnClickListener { myScrollView.fullScroll(ScrollView.FOCUS_UP) }
        tv4.setTypeface(font)
        tv4.setOnClickListener { openBookmark() }
        tv5.setTypeface(font)
        // The settings listener gets the activity and the same font, so it can call back into
        // members such as repositionCamera.
        tv5.setOnClickListener(SettingsListClickListener(this, font))
        tv6.setTypeface(font)
        // Any state other than INVISIBLE, including GONE, is turned into INVISIBLE; only INVISIBLE
        // becomes VISIBLE.
        tv6.setOnClickListener {
            if (controlPanel.getVisibility() == View.INVISIBLE) {
                controlPanel.setVisibility(View.VISIBLE)
            } else {
                controlPanel.setVisibility(View.INVISIBLE)
            }
        }
        /* Start CAMERA2 REGION */
        repositionCamera(this.cameraPos)
        /*  END CAMERA2 REGION   */
    }

    /**
     * The current URL and slot are stored here and read back in onCreate when the activity is
     * recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("uri", myWebView.url.toString())
        outState.putInt("cameraPos", cameraPos)
    }

    /**
     * After a pause the surface usually still exists, so the camera opens at once; on first start
     * it waits for the surface listener.
     */
    override fun onResume() {
        super.onResume()
        /* Start CAMERA2 REGION */
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
        } else {
            textureView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                    openCamera(width, height)
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                    configureTransform(width, height)
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
                }
            })
        }
        /*  END CAMERA2 REGION   */
    }

    /**
     * Places the preview by giving the two spacers and the preview zero height with weights that
     * add up to 1.0, so the parent shares its height by weight. Slots 0 to 2 put the preview at
     * the top fifth, 3 to 5 at the bottom fifth, each with gravity START, CENTER or END. Slot 6
     * gives the preview weight 0 between two 0.5 spacers, which hides it. For example, which = 4
     * gives top 0.8, preview 0.2, bottom 0.0: the preview fills the lowest fifth, centred. Any
     * other value still updates cameraPos but leaves the layout unchanged.
     */
    internal fun repositionCamera(which: Int) {
        cameraPos = which
        when (which) {
            0 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.2f)
                alpHigh.gravity = Gravity.START
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.8f)
                /* END-REGION CAMERA2 */
            }
            1 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.2f)
                alpHigh.gravity = Gravity.CENTER
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.8f)
                /* END-REGION CAMERA2 */
            }
            2 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.2f)
                alpHigh.gravity = Gravity.END
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.8f)
                /* END-REGION CAMERA2 */
            }
            3 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.8f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.2f)
                alpHigh.gravity = Gravity.START
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                /* END-REGION CAMERA2 */
            }
            4 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.8f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.2f)
                alpHigh.gravity = Gravity.CENTER
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                /* END-REGION CAMERA2 */
            }
            5 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.8f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.2f)
                alpHigh.gravity = Gravity.END
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                /* END-REGION CAMERA2 */
            }
            6 -> {
                /* Start CAMERA2 REGION */
                topView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.5f)
                val alpHigh = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.0f)
                alpHigh.gravity = Gravity.CENTER
                textureView.layoutParams = alpHigh

                bottomView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        0.5f)
                /* END-REGION CAMERA2 */
            }
            else -> {
            }
        }
    }

    /**
     * Saving the slot here makes the next launch start with the same preview position; apply
     * writes it asynchronously.
     */
    override fun onDestroy() {
        super.onDestroy()
        //カメラ位置を保存する
        val sp = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("cameraPos", this.cameraPos)
        editor.apply()
    }

    /**
     * For back, super.onKeyDown is skipped, so its default back handling does not run; the
     * activity is left only through the dialog's close button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                showAdDialog()
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its buttons: close finishes the
     * activity, and cancel requests a fresh ad and dismisses the dialog. Its window is widened to
     * the full screen width before it is shown.
     */
    private fun showAdDialog() {
        val width = resources.displayMetrics.widthPixels
        adDialog = Dialog(this)
        adDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        adDialog!!.setContentView(R.layout.rec_dialog)
        adDialog!!.setCancelable(false)

        adDialog!!.findViewById<View>(R.id.closeButton).setOnClickListener { finish() }

        adDialog!!.findViewById<View>(R.id.cancelButton).setOnClickListener {
            val adReq = AdRequest.Builder().build()
            recView.loadAd(adReq)
            adDialog!!.dismiss()
        }

        val window = adDialog!!.getWindow()!!
        val layoutParam = window.attributes
        layoutParam.width = width
        window.attributes = layoutParam
        val layout = adDialog!!.findViewById<LinearLayout>(R.id.adHere)

        // A view can have only one parent, and recView may still belong to an earlier dialog's
        // layout; adding it without removing it first would throw.
        if (this.recView.parent != null) {
            (this.recView.parent as ViewGroup).removeView(this.recView)
        }

        layout.addView(this.recView)
        adDialog!!.show()
    }

    /* START CAMERA2 REGION */
    private fun openCamera(width: Int, height: Int) {
        //Permission Problem
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Without permission the camera is not opened. The permission dialog pauses the
            // activity, so onResume calls openCamera again when it closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestCameraPermission()
            }
            return
        }
        //set camera options including ID
        setUpCameraOptions()
        configureTransform(width, height)
        // A null handler delivers the state callbacks on the calling thread's looper, here the
        // main thread.
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                createCameraPreview()
            }

            override fun onDisconnected(camera: CameraDevice) {
                cameraDevice?.close()
                cameraDevice = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                cameraDevice?.close()
                cameraDevice = null
            }

        }, null)
    }

    /**
     * The chosen output sizes come in sensor (landscape) order, so in portrait the width and
     * height are swapped before they set the view's aspect ratio.
     */
    private fun setUpCameraOptions() {
        previewSize = getPreviewSize()
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // width and height
            textureView.setAspectRatio(previewSize.width, previewSize.height)
        } else {
            textureView.setAspectRatio(previewSize.height, previewSize.width)
        }
    }

    /**
     * Picks the first listed camera, storing its id in cameraId as a side effect, and returns its
     * largest SurfaceTexture output size. A size replaces the current pick only when both its
     * width and height are larger. For example, with 1920x1080, 1280x960 and 4000x3000, 1920x1080
     * is taken first, 1280x960 is skipped because it is narrower, and 4000x3000 wins. Size(1, 1)
     * is returned when the characteristics give no stream map or no sizes.
     */
    private fun getPreviewSize(): Size {
        val cameraIdList = cameraManager.cameraIdList
        cameraId = cameraIdList[0]
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        val streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // When something wrong, use these.
        val result = Size(1, 1)
        if (streamConfigurationMap != null) {
            val sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)
            if (sizes != null) {
                var biggest: Size? = null
                // get the biggest hetero
                for (aSize in sizes) {
                    Log.d(logTag, "w/h:" + aSize.width + "/" + aSize.height)
                    if (biggest == null || (aSize.height > biggest.height && aSize.width > biggest.width)) {
                        biggest = aSize
                    }
                }
                return biggest ?: sizes[0]
            }
        }
        return result
    }

    /**
     * Builds the preview request and session once the device is open; any exception, such as a
     * camera access error, is only logged, and the preview then stays blank.
     */
    private fun createCameraPreview() {
        try {
            val surface = textureView.surfaceTexture
            // The buffer is sized to the chosen preview size so the camera frames match what
            // setUpCameraOptions and configureTransform assumed.
            surface.setDefaultBufferSize(previewSize.width, previewSize.height)
            val previewSurface = Surface(surface)
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder.addTarget(previewSurface)
            // The builder targets the surface before the session exists. Its focus and flash
            // fields are filled in only once the session is configured.
            // The session callbacks are delivered on the main looper, the thread this runs on.
            cameraDevice?.createCaptureSession(listOf(previewSurface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    cameraCaptureSession = captureSession
                    //Auto Focus
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                    previewRequest = previewRequestBuilder.build()
                    cameraCaptureSession?.setRepeatingRequest(previewRequest, null, null)
                }

                // Nothing is done on failure, so no repeating request starts and the preview stays
                // empty.
                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                }
            }, Handler(mainLooper))
        } catch (e: Exception) {
            Log.d(logTag, e.toString())
        }
    }

    /**
     * Maps camera frames onto the view for the current display rotation. For 90 and 270 degrees,
     * the buffer rectangle (with width and height swapped) is centred on the view, the view is
     * mapped onto it, the result is scaled to cover the view, and it is turned by 90 × (rotation −
     * 2) degrees: -90 for ROTATION_90 and +90 for ROTATION_270. For 180 degrees it only rotates;
     * for 0 degrees the matrix stays the identity.
     */
    private fun configureTransform(width: Int, height: Int) {
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        val matrix = Matrix()
        val rotation = windowManager.defaultDisplay.rotation
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The larger ratio makes the frame cover the view. Example: a 1920x384 view with a
            // 1920x1080 preview gives max(384/1080 ≈ 0.36, 1920/1920 = 1) = 1.
            val scale = (height.toFloat() / previewSize.height).coerceAtLeast(
                    width.toFloat() / previewSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180f, centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Closing on pause frees the camera for other apps; onResume opens it again.
     */
    override fun onPause() {
        super.onPause()
        closeCamera()
    }

    private fun closeCamera() {
        cameraCaptureSession?.close()
        cameraDevice?.close()
    }
    /*  END CAMERA2 REGION  */

    internal fun openBookmark(){
        this.controlPanel.setVisibility(View.INVISIBLE)
        val c = db.rawQuery("SELECT number,name,address FROM t_bio;",null)
        bTblMembers = c.getCount()
        c.moveToFirst()
        listNumber = arrayOfNulls(bTblMembers)
        listName = arrayOfNulls(bTblMembers)
        listAddress = arrayOfNulls(bTblMembers)
        for (i in 0 until bTblMembers) {
            listNumber[i] = c.getString(0)
            listName[i] = c.getString(1)
            listAddress[i] = c.getString(2)
            c.moveToNext()
        }
        c.close()

        val layout = layoutInflater.inflate(R.layout.list_project, null)
        // The overlay must be added before the ListView is looked up, because findViewById
        // searches the activity's current views.
        addContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val list = ArrayList<ItemBean>()
        for ( i in 0 until bTblMembers){
            val ib = ItemBean()
            ib.name = listName[i]
            // Long addresses are cut for display: a 45-character URL shows its first 30 characters
            // followed by "..". listAddress keeps the full URL for loading.
            if(listAddress[i]!!.length > 30) {
                ib.address = listAddress[i]!!.substring(0,30) + ".."
            }else{
                ib.address = listAddress[i]
            }
            list.add(ib)
        }

        val adapter = ListAdapter3( applicationContext , list)
        val listView = findViewById<ListView>(R.id.listProject)
        listView.setAdapter(adapter)

        // The list position indexes listAddress directly, because the item list was built in the
        // same row order.
        listView.setOnItemClickListener { adapterView, view, i, l ->
            tappedPosition = i
            myPage = listAddress[tappedPosition]
            val v = findViewById<ViewGroup>(android.R.id.content)
            v.removeViewAt(1)
            myWebView.loadUrl(myPage)
        }
        //長押しした時の処理
        listView.setOnItemLongClickListener { adapterView, view, i, l ->
            tappedPosition = i
            bookmarkEdit()
            true
        }

        //閉じるボタンクリック
        val tv1 = layout.findViewById<TextView>(R.id.textView7)
        //追加ボタンクリック
        val tv2 = layout.findViewById<TextView>(R.id.textView8)
        //フォントを適用させる
        val font = Typeface.createFromAsset(assets,"fontawesome-webfont-v450.ttf")
        tv1.setTypeface(font)
        tv1.setOnClickListener {
            val v = findViewById<ViewGroup>(android.R.id.content)
            v.removeViewAt(1)
        }
        tv2.setTypeface(font)
        tv2.setOnClickListener {
            addUrlBookmark()
        }
    }

    //ブックマーク編集メニュー
    private fun bookmarkEdit(){
        val items = arrayOf<CharSequence>(getString(R.string.editString), getString(R.string.delete), getString(R.string.closeString))
        AlertDialog.Builder(this)
                .setTitle(listName[tappedPosition])
                .setCancelable(false)
                .setItems(items, BookmarkEditListener(this))
                .show()
    }

    //ブックマーク追加ボタンクリック
    private fun addUrlBookmark(){
        val c = db.rawQuery("SELECT number,name,address FROM t_bio;",null)
        bTblMembers = c.getCount()
        c.moveToFirst()
        listNumber = arrayOfNulls(bTblMembers)
        listName = arrayOfNulls(bTblMembers)
        listAddress = arrayOfNulls(bTblMembers)
        for (i in 0 until bTblMembers) {
            listNumber[i] = c.getString(0)
            listName[i] = c.getString(1)
            listAddress[i] = c.getString(2)
            c.moveToNext()
        }
        c.close()

        //登録名前/アドレスダイアログを開く
        val inflater = LayoutInflater.from(this)
        val layout = inflater.inflate(R.layout.input_bio_name, null)
        val name = layout.findViewById<EditText>(R.id.bio_newname)
        val address = layout.findViewById<EditText>(R.id.bio_newAddress)
        val pageTitle = myWebView.title
        // Titles longer than 30 characters are cut to their first 29; a 40-character title becomes
        // 29 characters.
        if(pageTitle.length > 30){
            name.setText(pageTitle.substring(0,29))
        }else{
            name.setText(pageTitle)
        }
        address.setText(myWebView.url)

        val alertDialogBuilder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.bookingString))
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setOnShowListener(AddUrlBookmarkShowListener(this, alertDialog, name, address))
        alertDialog.show()

    }

    //新規ファイルとして追加する。
    internal fun saveAsNewFile(){
        var myInt = 0
        //myNumberの最大値を取得
        val c = db.rawQuery("SELECT number,name FROM t_bio ORDER BY cast(number as integer);",null)
        c.moveToLast()
        myInt = Integer.parseInt(c.getString(0))
        myInt += 1
        c.close()

        // The insert runs in a transaction that is committed only if setTransactionSuccessful is
        // reached; an SQLiteException is printed and endTransaction then rolls it back.
        db.beginTransaction()
        try {
            val cV = ContentValues()
            cV.put("number",myInt)
            cV.put("name",tName)
            cV.put("address",tAddress)
            cV.put("reserve",0)
            cV.put("spare",0)
            db.insert("t_bio",null,cV)
            cV.clear()
            db.setTransactionSuccessful()
        } catch (e:SQLiteException){
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }

    }

    /* CameraPermission */
    fun requestCameraPermission() {
        // The rationale dialog is shown only after an earlier denial. OK asks again with request
        // code 200, and cancel finishes the activity.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage("Permission Here")
                    .setPositiveButton(android.R.string.ok, { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), 200)
                    })
                    .setNegativeButton(android.R.string.cancel, { _ , _ ->
                        finish()
                    })
                    .show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 200)
        }
    }

    /**
     * Creates the bookmark database file at version 1. onCreate runs only when the file is first
     * created: it builds t_bio and seeds bookmarks numbered 1 and 2, which gives saveAsNewFile a
     * maximum to count up from.
     */
    class DatabaseHelper(context: Context ):SQLiteOpenHelper(context,"camBrowser_ver1.db",null,1) {
        override fun onCreate(db:SQLiteDatabase){
            try {
                db.execSQL("CREATE TABLE t_bio (number integer primary key, name text not null, address text not null, reserve text not null, spare text not null);")
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("INSERT INTO \"t_bio\" VALUES(\"1\", \"Google\", \"https://www.google.com/\", \"0\", \"0\");")
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                db.execSQL("INSERT INTO \"t_bio\" VALUES(\"2\", \"YouTube\", \"https://www.youtube.com/\", \"0\", \"0\");")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
    /**
     * The resource id 0 is not used for rows, because getView inflates its own.
     */
    class ListAdapter3( context:Context , objects:List<ItemBean>) : ArrayAdapter<ItemBean>( context , 0 , objects ){
        /**
         * The inflater is fetched once in init and reused for every row that getView has to
         * inflate.
         */
        private val mInflater:LayoutInflater
        private lateinit var mTitleName: TextView
        private lateinit var mTitleAddress: TextView
        private lateinit var mTitleFont: TextView
        init {
            mInflater =context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) as LayoutInflater
        }

        /**
         * Reuses convertView when the ListView passes one and inflates list_row_project otherwise.
         * It then fills in the glyph font, the name and the display address from the ItemBean at
         * that position.
         */
        override fun getView( position:Int , convertView:View? , parent:ViewGroup ):View{
            var convertView = convertView
            val font = Typeface.createFromAsset(this.context.assets, "fontawesome-webfont-v450.ttf")
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.list_row_project,parent,false)
            }
            val item = getItem( position )
            if(item != null ) {
                //グリフ
                mTitleFont = convertView!!.findViewById<TextView>(R.id.textViewPro)
                mTitleFont.setTypeface(font)
                //名前
                mTitleName = convertView.findViewById<TextView>(R.id.projectNameText)
                mTitleName.text = item.name
                //アドレス
                mTitleAddress = convertView.findViewById<TextView>(R.id.projectAddressText)
                mTitleAddress.text = item.address
            }
            return convertView!!
        }
    }
    /**
     * Holds only the display strings for one list row; openBookmark has already shortened the
     * address.
     */
    class ItemBean{
        //IDある場合、ここに追加する
        var name:String? = ""
        var address:String? = ""
    }


}
