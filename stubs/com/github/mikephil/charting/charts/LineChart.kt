// Stand-in for MPAndroidChart's LineChart, written from MainActivity's calls: a still chart that
// draws the no-data text, or each set as a line in its colour scaled to the view, the x labels
// through the x axis's formatter, and the legend. Touch, drag and zoom are kept but not acted on.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val description = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val legend = Legend()
    var data: LineData? = null
    var isDragEnabled = true
    var isTouchEnabled = true
        private set
    var isScaleEnabled = true
        private set
    var isPinchZoomEnabled = false
        private set
    var noDataText = "No chart data available."
        private set
    private var noDataTextColor = Color.BLACK
    private var drawGridBackground = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTouchEnabled(enabled: Boolean) { isTouchEnabled = enabled }
    fun setScaleEnabled(enabled: Boolean) { isScaleEnabled = enabled }
    fun setPinchZoom(enabled: Boolean) { isPinchZoomEnabled = enabled }
    fun setDrawGridBackground(enabled: Boolean) { drawGridBackground = enabled }
    fun setNoDataText(text: String) { noDataText = text }
    fun setNoDataTextColor(color: Int) { noDataTextColor = color }

    fun clear() {
        data = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val sets = data?.dataSets.orEmpty()
        val points = sets.flatMap { it.entries }
        paint.textSize = xAxis.textSize * resources.displayMetrics.density
        if (points.isEmpty()) {
            paint.color = noDataTextColor
            canvas.drawText(noDataText, 16f, height / 2f, paint)
            return
        }
        val margin = 4 * paint.textSize
        val minX = points.minOf { it.x }
        val spanX = (points.maxOf { it.x } - minX).takeIf { it > 0 } ?: 1f
        val minY = axisLeft.axisMinimum.takeUnless { it.isNaN() } ?: points.minOf { it.y }
        val spanY = (points.maxOf { it.y } - minY).takeIf { it > 0 } ?: 1f
        fun px(x: Float) = margin + (x - minX) / spanX * (width - 2 * margin)
        fun py(y: Float) = height - margin - (y - minY) / spanY * (height - 2 * margin)

        if (axisLeft.drawGridLines) {
            paint.color = axisLeft.gridColor
            canvas.drawLine(margin, py(minY), width - margin, py(minY), paint)
        }
        // The description, the right axis and the grid background are never drawn here, while
        // MPAndroidChart draws them.
        for (set in sets) {
            paint.color = set.color
            paint.strokeWidth = set.lineWidth
            set.entries.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
            paint.color = set.circleColor
            set.entries.forEach { canvas.drawCircle(px(it.x), py(it.y), set.circleRadius, paint) }
        }
        paint.color = xAxis.textColor
        // Only the lowest and highest x get a label here, and granularity is ignored.
        // MPAndroidChart spaces labels along the whole axis.
        for (x in listOf(minX, minX + spanX)) {
            val label = xAxis.valueFormatter?.getFormattedValue(x) ?: x.toString()
            canvas.save()
            canvas.rotate(xAxis.labelRotationAngle, px(x), height - margin / 2)
            canvas.drawText(label, px(x) - margin / 2, height - margin / 2, paint)
            canvas.restore()
        }
        if (legend.isEnabled) {
            paint.textSize = legend.textSize
            var left = margin
            for (set in sets) {
                paint.color = set.color
                canvas.drawText(set.label, left, paint.textSize, paint)
                left += paint.measureText(set.label) + margin / 2
            }
        }
    }
}
