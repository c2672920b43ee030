// Stand-in for MPAndroidChart's line data, written from MainActivity's calls.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    enum class Mode { LINEAR }

    var color = Color.BLUE
    var circleColor = Color.BLUE
        private set
    var circleRadius = 4f
    var lineWidth = 1f
    /**
     * Never drawn in this stub, whereas MPAndroidChart draws point values when this is true.
     */
    var drawValues = true
        private set
    var mode = Mode.LINEAR

    fun setCircleColor(color: Int) { circleColor = color }
    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
}

class LineData(vararg sets: LineDataSet) {
    val dataSets: List<LineDataSet> = sets.toList()
}
