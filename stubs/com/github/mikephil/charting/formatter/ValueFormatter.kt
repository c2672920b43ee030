// Stand-in for MPAndroidChart's ValueFormatter, written from MainActivity's calls.
package com.github.mikephil.charting.formatter

/** Turns an axis value into the label that the chart draws. */
abstract class ValueFormatter {
    abstract fun getFormattedValue(value: Float): String
}
