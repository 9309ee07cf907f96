// Stand-in for com.wang.avi:library (not served): a loading indicator that shows and hides. It
// draws a plain solid dot in place of the library's animations.
package com.wang.avi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF388E3C.toInt() }

    fun smoothToShow() {
        visibility = VISIBLE
    }

    fun smoothToHide() {
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
