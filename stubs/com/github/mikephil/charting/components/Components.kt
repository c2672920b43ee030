// Stand-in for MPAndroidChart's chart components, written from MainActivity's calls: they hold
// the settings that LineChart draws with.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var textSize = 10f
}

class Description : ComponentBase()

open class AxisBase : ComponentBase() {
    var gridColor = Color.GRAY
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var granularity = 1f
    var labelRotationAngle = 0f
    var valueFormatter: ValueFormatter? = null
}

class YAxis : AxisBase() {
    /** NaN leaves the lowest value of the data at the bottom. */
    var axisMinimum = Float.NaN
    var drawGridLines = true
        private set

    fun setDrawGridLines(enabled: Boolean) { drawGridLines = enabled }
}

class Legend : ComponentBase() {
    enum class LegendForm { SQUARE, LINE }

    var form = LegendForm.SQUARE
}
