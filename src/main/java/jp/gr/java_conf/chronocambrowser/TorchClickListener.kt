/*
 * Toggles the camera torch after removing child 1 of the content frame. Above LOLLIPOP_MR1 it
 * calls CameraManager.setTorchMode; on lower levels it sets FLASH_MODE on the activity's preview
 * request builder, rebuilds previewRequest and reissues it as the repeating request when a capture
 * session exists. Both branches first read FLASH_INFO_AVAILABLE for cameraId and show the noTorch
 * toast when it is false. torchFlag flips only after the change completes without a
 * CameraAccessException.
 */
package jp.gr.java_conf.chronocambrowser

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

class TorchClickListener(
        private val controls: SettingsListClickListener
) : View.OnClickListener {

    override fun onClick(view: View) {
        controls.activity.findViewById<ViewGroup>(
                android.R.id.content).removeViewAt(1)
        // setTorchMode exists from API 23, the first level above LOLLIPOP_MR1; lower levels go
        // through the preview request instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            val characteristics = controls.activity.cameraManager.getCameraCharacteristics(
                    controls.activity.cameraId)
            // !! throws if the characteristics lack this key.
            val hasTorch = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!

            if (hasTorch) {
                try {
                    controls.activity.cameraManager.setTorchMode(controls.activity.cameraId, !controls.activity.torchFlag)
                    // torchFlag holds the state last set, and the next tap asks for the
                    // opposite. A failed change leaves it as it was.
                    controls.activity.torchFlag = !controls.activity.torchFlag
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }
            } else
                Toast.makeText(controls.activity, controls.activity.noTorch, Toast.LENGTH_SHORT).show()
        } else {
            val characteristics = controls.activity.cameraManager.getCameraCharacteristics(
                    controls.activity.cameraId)
            val hasTorch = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!

            if (hasTorch) {
                try {
                    // torchFlag true means the torch is on, so the request gets FLASH_MODE_OFF;
                    // otherwise it gets FLASH_MODE_TORCH.
                    if (controls.activity.torchFlag) controls.activity.previewRequestBuilder
                            .set(CaptureRequest.FLASH_MODE,
                                    CameraMetadata.FLASH_MODE_OFF)
                    else controls.activity.previewRequestBuilder
                            .set(CaptureRequest.FLASH_MODE,
                                    CameraMetadata.FLASH_MODE_TORCH)
                    // A builder change has no effect until a request is built from it, so
                    // previewRequest is rebuilt to carry the new flash mode.
                    controls.activity.previewRequest =
                            controls.activity.previewRequestBuilder.build()
                    // Without a session only previewRequest changes, yet torchFlag still flips
                    // below.
                    if (null != controls.activity.cameraCaptureSession) {
                        controls.activity.cameraCaptureSession!!.setRepeatingRequest(
                                controls.activity.previewRequest,
                                null, null)
                    }
                    // Reached only when the calls above did not throw, so a CameraAccessException
                    // leaves torchFlag unchanged.
                    controls.activity.torchFlag = !controls.activity.torchFlag
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }
            } else
                Toast.makeText(controls.activity, controls.activity.noTorch, Toast.LENGTH_SHORT).show()
        }
    }
}
