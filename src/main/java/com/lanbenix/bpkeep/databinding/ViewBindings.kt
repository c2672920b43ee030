/*
 * Each class inflates one layout in its companion inflate and looks up all of its listed views
 * once, in the private constructor, so every field is ready and non-null as soon as the binding
 * exists. A layout that lacks one of these ids, or has it on a view of another class, fails while
 * the binding is being built rather than when the view is first used. Callers keep the binding,
 * reach views through its fields, and show or attach root.
 */
package com.lanbenix.bpkeep.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanbenix.bpkeep.R

// The view bindings that Android's build would generate from the layouts: one field per view id.

class ActivityMainBinding private constructor(val root: View) {
    /**
     * findViewById gives null when the inflated layout has no view with this id, and !! turns that
     * into a NullPointerException during construction. A view of another class instead fails the
     * cast to the field's declared type.
     */
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)!!
    val chart: LineChart = root.findViewById(R.id.chart)!!
    val btnFilter7: Button = root.findViewById(R.id.btnFilter7)!!
    val btnFilter30: Button = root.findViewById(R.id.btnFilter30)!!
    val btnFilterAll: Button = root.findViewById(R.id.btnFilterAll)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    val fab: FloatingActionButton = root.findViewById(R.id.fab)!!
    val btnExport: Button = root.findViewById(R.id.btnExport)!!
    val btnImport: Button = root.findViewById(R.id.btnImport)!!

    companion object {
        /**
         * With no parent view, no LayoutParams are built from the root element's layout_
         * attributes and nothing is attached. The caller places root itself.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

class ActivityAddEntryBinding private constructor(val root: View) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)!!
    val tvDateTime: TextView = root.findViewById(R.id.tvDateTime)!!
    val btnPickDate: Button = root.findViewById(R.id.btnPickDate)!!
    val btnPickTime: Button = root.findViewById(R.id.btnPickTime)!!
    val tilSystolic: TextInputLayout = root.findViewById(R.id.tilSystolic)!!
    val etSystolic: TextInputEditText = root.findViewById(R.id.etSystolic)!!
    val tilDiastolic: TextInputLayout = root.findViewById(R.id.tilDiastolic)!!
    val etDiastolic: TextInputEditText = root.findViewById(R.id.etDiastolic)!!
    val tilPulse: TextInputLayout = root.findViewById(R.id.tilPulse)!!
    val etPulse: TextInputEditText = root.findViewById(R.id.etPulse)!!
    val btnSave: Button = root.findViewById(R.id.btnSave)!!
    val btnDelete: Button = root.findViewById(R.id.btnDelete)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityAddEntryBinding(inflater.inflate(R.layout.activity_add_entry, null, false))
    }
}

class ItemBpEntryBinding private constructor(val root: View) {
    val tvDate: TextView = root.findViewById(R.id.tvDate)!!
    val tvBp: TextView = root.findViewById(R.id.tvBp)!!
    val tvPulse: TextView = root.findViewById(R.id.tvPulse)!!

    companion object {
        /**
         * The parent is passed even when not attaching, so the row's root gets LayoutParams for
         * that parent from its layout_ attributes. Attaching is then done by hand with addView. If
         * parent is null, the row is inflated without params and nothing is attached, even when
         * attachToParent is true.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemBpEntryBinding(inflater.inflate(R.layout.item_bp_entry, parent, false))
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
