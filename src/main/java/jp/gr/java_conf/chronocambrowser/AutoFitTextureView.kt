/*
 * The ratio lives in two ints that only onMeasure reads, so setAspectRatio has to request a new
 * layout for a change to show. While either side is zero, the view takes the parent's full size.
 */
package jp.gr.java_conf.chronocambrowser

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that, once setAspectRatio is called, measures itself to that width:height ratio
 * inside the space its parent gives.
 */
class AutoFitTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    fun setAspectRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Cross-multiplying chooses the side that limits the view. Take a 1080x2000 space and a
        // ratio of 1080:1920: 1080*1920 = 2073600 is less than 2000*1080 = 2160000, so the width
        // stays 1080 and the height becomes 1080*1920/1080 = 1920.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else if (width * ratioHeight < height * ratioWidth) {
            // Integer division truncates here, so the computed side can come out one pixel short
            // of the exact ratio.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth)
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height)
        }
    }
}
