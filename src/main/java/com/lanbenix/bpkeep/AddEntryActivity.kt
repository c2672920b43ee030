/*
 * Shows a form for one blood-pressure reading, either blank for a new entry or prefilled from
 * intent extras when an id is passed, and hands the result to MainViewModel. A single Calendar,
 * selectedCalendar, holds the reading's moment. onCreate seeds it from the extras and then from
 * saved state, the date and time pickers each overwrite part of it, and save or delete read it
 * back. Both pickers redraw the date label through updateDateTimeDisplay after changing it. Saving
 * validates the three numbers before building a BPEntry, and both saving and deleting finish the
 * activity.
 */
package com.lanbenix.bpkeep

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.lanbenix.bpkeep.data.BPEntry
import com.lanbenix.bpkeep.databinding.ActivityAddEntryBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class AddEntryActivity : AppCompatActivity() {

    /**
     * Keys shared with whichever caller starts this activity; EXTRA_TIMESTAMP also names the
     * saved-state value read back in onCreate.
     */
    companion object {
        const val EXTRA_ENTRY_ID = "entry_id"
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_SYSTOLIC = "systolic"
        const val EXTRA_DIASTOLIC = "diastolic"
        const val EXTRA_PULSE = "pulse"
    }

    private val viewModel: MainViewModel by viewModels()
    private lateinit var binding: ActivityAddEntryBinding

    /**
     * Starts at the current moment in the default time zone; the date picker changes only its
     * year, month and day, and the time picker only its hour, minute and second.
     */
    private var selectedCalendar: Calendar = Calendar.getInstance()
    private val displayFormat = SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault())

    // 0 means "new entry"; any other value means editing an existing entry
    private var editingId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra falls back to 0, which puts the screen in new-entry mode.
        editingId = intent.getLongExtra(EXTRA_ENTRY_ID, 0L)
        val isEditing = editingId != 0L

        if (isEditing) {
            supportActionBar?.title = "Edit Reading"
            selectedCalendar.timeInMillis =
                intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
            // Missing number extras default to 0 and show as the text "0".
            binding.etSystolic.setText(intent.getIntExtra(EXTRA_SYSTOLIC, 0).toString())
            binding.etDiastolic.setText(intent.getIntExtra(EXTRA_DIASTOLIC, 0).toString())
            binding.etPulse.setText(intent.getIntExtra(EXTRA_PULSE, 0).toString())
            binding.btnDelete.visibility = View.VISIBLE
        } else {
            supportActionBar?.title = "Add Reading"
        }
        // A date or time picked before the activity was recreated wins over the extras.
        savedInstanceState?.let { selectedCalendar.timeInMillis = it.getLong(EXTRA_TIMESTAMP) }

        updateDateTimeDisplay()

        binding.btnPickDate.setOnClickListener { showDatePicker() }
        binding.btnPickTime.setOnClickListener { showTimePicker() }
        binding.btnSave.setOnClickListener { saveEntry() }
        binding.btnDelete.setOnClickListener { confirmDelete() }
    }

    /**
     * Only the picked moment is written here; onCreate reads it back after the extras, so a
     * rotation keeps the chosen date and time.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(EXTRA_TIMESTAMP, selectedCalendar.timeInMillis)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun updateDateTimeDisplay() {
        binding.tvDateTime.text = displayFormat.format(selectedCalendar.time)
    }

    private fun showDatePicker() {
        // Worked example: at 01:00 local time in a zone two hours ahead of UTC, the instant is
        // 23:00 UTC on the previous day, so adding the 7,200,000 ms offset gives 01:00 UTC on the
        // local day the user sees.
        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Select date")
            // The picker reads its selection as a UTC day, so the local date is handed over as
            // the same wall-clock time in UTC.
            .setSelection(selectedCalendar.timeInMillis + selectedCalendar.timeZone.getOffset(selectedCalendar.timeInMillis))
            .build()

        picker.addOnPositiveButtonClickListener { utcTimestamp ->
            // MaterialDatePicker returns midnight UTC; read the date fields in UTC
            val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            picked.timeInMillis = utcTimestamp
            // Only the date fields are copied into the local calendar, so the hour and minute
            // chosen earlier stay as they were.
            selectedCalendar.set(Calendar.YEAR, picked.get(Calendar.YEAR))
            selectedCalendar.set(Calendar.MONTH, picked.get(Calendar.MONTH))
            selectedCalendar.set(Calendar.DAY_OF_MONTH, picked.get(Calendar.DAY_OF_MONTH))
            updateDateTimeDisplay()
        }

        picker.show(supportFragmentManager, "date_picker")
    }

    private fun showTimePicker() {
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(selectedCalendar.get(Calendar.HOUR_OF_DAY))
            .setMinute(selectedCalendar.get(Calendar.MINUTE))
            .setTitleText("Select time")
            .build()

        picker.addOnPositiveButtonClickListener {
            selectedCalendar.set(Calendar.HOUR_OF_DAY, picker.hour)
            selectedCalendar.set(Calendar.MINUTE, picker.minute)
            selectedCalendar.set(Calendar.SECOND, 0)
            updateDateTimeDisplay()
        }

        picker.show(supportFragmentManager, "time_picker")
    }

    private fun confirmDelete() {
        // Deletion goes through the view model with an entry that carries the edited id and the
        // current timestamp, and 0 for each reading; Cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Delete reading?")
            .setMessage("This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                viewModel.delete(
                    BPEntry(
                        id = editingId,
                        timestamp = selectedCalendar.timeInMillis,
                        systolic = 0,
                        diastolic = 0,
                        pulse = 0
                    )
                )
                finish()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun saveEntry() {
        // Blank or non-numeric text, such as "abc", becomes null through toIntOrNull and fails the
        // checks below just like an out-of-range value.
        val systolicText = binding.etSystolic.text?.toString()?.trim()
        val diastolicText = binding.etDiastolic.text?.toString()?.trim()
        val pulseText = binding.etPulse.text?.toString()?.trim()

        val systolic = systolicText?.toIntOrNull()
        val diastolic = diastolicText?.toIntOrNull()
        val pulse = pulseText?.toIntOrNull()

        // Fields are checked in order and the first failure returns, so one tap flags at most one
        // field; for example, a systolic of 45 is outside 50..300 and stops the save before
        // diastolic is looked at.
        if (systolic == null || systolic !in 50..300) {
            binding.tilSystolic.error = "Enter a valid systolic (50–300)"
            return
        }
        binding.tilSystolic.error = null

        if (diastolic == null || diastolic !in 30..200) {
            binding.tilDiastolic.error = "Enter a valid diastolic (30–200)"
            return
        }
        binding.tilDiastolic.error = null

        if (pulse == null || pulse !in 20..300) {
            binding.tilPulse.error = "Enter a valid pulse (20–300)"
            return
        }
        binding.tilPulse.error = null

        // All values are validated non-null above
        val entry = BPEntry(
            id = editingId,
            timestamp = selectedCalendar.timeInMillis,
            systolic = systolic,
            diastolic = diastolic,
            pulse = pulse
        )

        // The same insert call is made for new and edited entries; the id, either 0 or the edited
        // one, is passed through unchanged.
        viewModel.insert(entry)

        val message = if (editingId != 0L) "Reading updated" else "Reading saved"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }
}
