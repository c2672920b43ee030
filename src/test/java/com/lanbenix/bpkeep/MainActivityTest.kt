/*
 * Robolectric tests that drive MainActivity and AddEntryActivity through their views, against the
 * shared BPDatabase. Each test seeds readings through the DAO, launches and clicks the activities,
 * then checks both the stored rows and the list or chart. Results arrive from other threads, so
 * positive checks go through await, which idles the main looper and polls until the expected value
 * appears. Checks that nothing happened instead sleep briefly and then read the database directly.
 * An activity opened by a click is built from the Intent its opener recorded, because Robolectric
 * records startActivity calls instead of starting them.
 */
package com.lanbenix.bpkeep

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.textfield.TextInputLayout
import com.lanbenix.bpkeep.data.BPDatabase
import com.lanbenix.bpkeep.data.BPEntry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * This is a getter rather than a stored value, so every access calls getDatabase again with
     * the current test's application.
     */
    private val dao get() = BPDatabase.getDatabase(RuntimeEnvironment.getApplication()).bpDao()
    private fun stored() = runBlocking { dao.getAllEntriesSync() }
    private fun store(vararg entries: BPEntry) = runBlocking { dao.insertAll(entries.toList()) }
    /**
     * Subtracts whole days from the wall clock: daysAgo(2) is now minus 172,800,000 ms. The tests
     * use ages such as 2, 10 and 40 days, so each reading falls clearly inside or outside a 7- or
     * 30-day window.
     */
    private fun daysAgo(days: Long) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)

    /** BPDatabase.INSTANCE outlives the test's application: each test starts with no readings. */
    @After
    fun clearDatabase() = runBlocking { dao.deleteAll() }

    /**
     * Runs every task already due on the paused main looper, such as posted UI updates.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until Room's threads have delivered what [done] waits for. */
    private fun <T> await(done: () -> T?): T {
        // At most 500 rounds with about 10 ms of sleep each, so the wait gives up after roughly
        // five seconds plus the time spent idling.
        repeat(500) {
            idle()
            // A non-null result ends the wait and is returned, so done serves as both the
            // condition and the value. Callers use takeIf or ifEmpty { null } to turn a state that
            // is not yet reached into null.
            done()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * nextStartedActivity takes the latest recorded Intent from [from] and removes it from the
     * queue. The new activity is built with that Intent, so its extras reach it.
     */
    private fun openNext(from: Activity): AddEntryActivity =
        Robolectric.buildActivity(AddEntryActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    /**
     * Holds only for views whose background is a plain ColorDrawable. Any other drawable makes the
     * cast throw.
     */
    private fun Activity.background(id: Int) = (requireViewById<View>(id).background as ColorDrawable).color
    private fun Activity.list() = requireViewById<RecyclerView>(R.id.recyclerView)

    /** The texts of the list's rows: date, blood pressure, pulse. */
    private fun Activity.rows() = list().let { rv ->
        (0 until rv.childCount).map { i ->
            listOf(R.id.tvDate, R.id.tvBp, R.id.tvPulse).map { rv.getChildAt(i).requireViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Waits for the latest toast to have exactly this text. A latest toast with other text keeps
     * it waiting until the timeout.
     */
    private fun awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    @Test
    fun opensEmptyWithSevenDaysSelected() {
        val main = launch()
        val chart = main.requireViewById<LineChart>(R.id.chart)
        assertNull(chart.data)
        assertEquals("No readings yet. Tap + to add one.", chart.noDataText)
        assertEquals(main.getColor(R.color.filter_selected), main.background(R.id.btnFilter7))
        assertEquals(main.getColor(R.color.filter_unselected), main.background(R.id.btnFilter30))
        assertEquals(main.getColor(R.color.filter_unselected), main.background(R.id.btnFilterAll))
        assertEquals(0, main.list().adapter!!.itemCount)
    }

    @Test
    fun addsReadingFromFab() {
        val main = launch()
        main.click(R.id.fab)
        val add = openNext(main)
        assertEquals("Add Reading", add.supportActionBar!!.title)
        add.type(R.id.etSystolic, "120")
        add.type(R.id.etDiastolic, "80")
        add.type(R.id.etPulse, "72")
        add.click(R.id.btnSave)
        // The toast is read without waiting, so it must be shown by the click itself. The stored
        // row may come later, which is why the database is read through await.
        assertEquals("Reading saved", ShadowToast.getTextOfLatestToast())
        assertTrue(add.isFinishing)
        val entry = await { stored().singleOrNull() }
        assertEquals(listOf(120, 80, 72), listOf(entry.systolic, entry.diastolic, entry.pulse))
        // Formatted in the default time zone, like the list row. The two spaces between date and
        // time are part of the expected text.
        val date = SimpleDateFormat("MMM d, yyyy  HH:mm").format(Date(entry.timestamp))
        assertEquals(listOf(listOf(date, "120/80 mmHg", "72 bpm")), await { main.rows().ifEmpty { null } })
    }

    @Test
    fun refusesOutOfRangeOrEmptyValues() {
        val main = launch()
        main.click(R.id.fab)
        val add = openNext(main)
        val fields = listOf(R.id.tilSystolic, R.id.tilDiastolic, R.id.tilPulse)
        // systolic, diastolic, pulse, index of the field that must show the error
        for ((values, failing) in listOf(
            listOf("", "29", "19") to 0, listOf("49", "80", "72") to 0, listOf("301", "80", "72") to 0,
            listOf("50", "29", "72") to 1, listOf("300", "201", "72") to 1,
            listOf("120", "30", "19") to 2, listOf("120", "200", "301") to 2,
        )) {
            // Every round overwrites all three fields, so values from the previous round don't
            // carry over.
            listOf(R.id.etSystolic, R.id.etDiastolic, R.id.etPulse).zip(values).forEach { (id, v) -> add.type(id, v) }
            add.click(R.id.btnSave)
            // Only the failing field and the ones before it are checked; fields after it may or
            // may not show an error. For "", "29", "19", all three values are out of range, but
            // only systolic must carry an error.
            val errors = fields.map { add.requireViewById<TextInputLayout>(it).error }
            assertNotNull("$values", errors[failing])
            assertTrue("$values", errors.take(failing).all { it == null })
        }
        assertFalse(add.isFinishing)
        // A save that wrongly went through would be written off the main thread. The pause gives
        // it time to land before the empty database is asserted.
        Thread.sleep(100)
        assertEquals(emptyList<BPEntry>(), stored())
    }

    @Test
    fun setsDateInUtcAndTimeWithoutSeconds() {
        val zone = TimeZone.getDefault()
        // A fixed offset with no daylight saving, so local time is UTC minus five hours on every
        // date used here.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
        try {
            // 2026-03-10 02:30:45 UTC is 2026-03-09 21:30:45 here.
            store(BPEntry(timestamp = 1773109845000, systolic = 120, diastolic = 80, pulse = 72))
            val main = launch()
            // All is selected so the row appears however far the stored timestamp lies from the
            // current date.
            main.click(R.id.btnFilterAll)
            await { main.rows().ifEmpty { null } }
            main.list().getChildAt(0).performClick()
            // The controller is kept so that the activity can be recreated later in the test.
            val controller = Robolectric.buildActivity(AddEntryActivity::class.java, shadowOf(main).nextStartedActivity).setup()
            var edit = controller.get()
            /** Opens the date picker, taps the day starting at [utcDay] unless it is null, and confirms. */
            fun pickDate(utcDay: Long?): String {
                edit.click(R.id.btnPickDate)
                idle()
                val dialog = (edit.supportFragmentManager.findFragmentByTag("date_picker")
                    as com.google.android.material.datepicker.MaterialDatePicker<*>).requireDialog()
                if (utcDay != null) {
                    val grid = dialog.requireViewById<GridView>(com.google.android.material.R.id.month_grid)
                    // The grid's items are compared with utcDay as Long values. The item's index
                    // is found first, and the on-screen child is then reached by subtracting
                    // firstVisiblePosition.
                    val i = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == utcDay }
                    grid.performItemClick(grid.getChildAt(i - grid.firstVisiblePosition), i, 0)
                }
                dialog.requireViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
                return edit.requireViewById<TextView>(R.id.tvDateTime).text.toString()
            }
            // Confirming the preselected day keeps it.
            assertEquals("Mar 9, 2026  21:30", pickDate(null))
            // 2026-03-12 00:00 UTC, which is the 11th here.
            assertEquals("Mar 12, 2026  21:30", pickDate(1773273600000))

            edit.click(R.id.btnPickTime)
            idle()
            val timePicker = edit.supportFragmentManager.findFragmentByTag("time_picker")
                as com.google.android.material.timepicker.MaterialTimePicker
            // The time picker opens on the local time already shown, 21:30, not on the stored UTC
            // hour.
            assertEquals(listOf(21, 30), listOf(timePicker.hour, timePicker.minute))
            timePicker.requireView().requireViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
            // The picked date and time outlive the activity being recreated.
            edit = controller.recreate().get()
            assertEquals("Mar 12, 2026  21:30", edit.requireViewById<TextView>(R.id.tvDateTime).text.toString())
            edit.click(R.id.btnSave)
            // 2026-03-12 21:30:00 here is 2026-03-13 02:30:00 UTC.
            assertEquals(1773369000000, await { stored().singleOrNull()?.takeIf { it.timestamp != 1773109845000 } }.timestamp)
        } finally {
            // Restores the default zone even on failure, because the setting is JVM-wide and would
            // shift later tests.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun editsReadingInPlace() {
        store(BPEntry(timestamp = daysAgo(1), systolic = 120, diastolic = 80, pulse = 72))
        // Keeps the id the database assigned, to show later that the edit updates this row instead
        // of adding another.
        val id = stored().single().id
        val main = launch()
        await { main.rows().ifEmpty { null } }
        main.list().getChildAt(0).performClick()
        val edit = openNext(main)
        assertEquals("Edit Reading", edit.supportActionBar!!.title)
        assertEquals("120", edit.requireViewById<EditText>(R.id.etSystolic).text.toString())
        assertEquals(View.VISIBLE, edit.requireViewById<View>(R.id.btnDelete).visibility)
        edit.type(R.id.etSystolic, "135")
        edit.type(R.id.etPulse, "66")
        edit.click(R.id.btnSave)
        assertEquals("Reading updated", ShadowToast.getTextOfLatestToast())
        // Waiting for systolic 135 skips reads that still return the old values.
        val entry = await { stored().singleOrNull()?.takeIf { it.systolic == 135 } }
        assertEquals(id, entry.id)
        assertEquals(listOf(80, 66), listOf(entry.diastolic, entry.pulse))
        // drop(1) leaves out the date column, which the edit doesn't change.
        await { main.rows().singleOrNull()?.takeIf { it.drop(1) == listOf("135/80 mmHg", "66 bpm") } }
    }

    @Test
    fun deletesReadingOnlyWhenConfirmed() {
        store(BPEntry(timestamp = daysAgo(1), systolic = 120, diastolic = 80, pulse = 72))
        val main = launch()
        await { main.rows().ifEmpty { null } }
        main.list().getChildAt(0).performClick()
        val edit = openNext(main)
        edit.click(R.id.btnDelete)
        // getLatestDialog returns the most recently shown dialog, which here is the confirmation
        // opened by the delete button.
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete reading?", dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(edit.isFinishing)
        Thread.sleep(100)
        assertEquals(1, stored().size)

        edit.click(R.id.btnDelete)
        // A new dialog was shown by the second click, so it is fetched again before pressing its
        // positive button.
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(edit.isFinishing)
        await { stored().takeIf { it.isEmpty() } }
        // The list the main activity still shows must also empty, so it has to follow changes in
        // the database.
        await { main.rows().takeIf { it.isEmpty() } }
    }

    @Test
    fun filtersByPeriod() {
        // Readings 2, 10 and 40 days old: 7 days shows one, 30 days shows two, and All shows
        // three.
        store(*listOf(2L, 10L, 40L).map { BPEntry(timestamp = daysAgo(it), systolic = 120, diastolic = 80, pulse = 72) }.toTypedArray())
        val main = launch()
        // Going back to 7 days at the end checks that the wider filters don't stick.
        for ((button, count) in listOf(R.id.btnFilter7 to 1, R.id.btnFilter30 to 2, R.id.btnFilterAll to 3, R.id.btnFilter7 to 1)) {
            main.click(button)
            // The adapter count is waited on rather than rows(), because rows() counts only
            // laid-out children.
            await { main.list().adapter!!.itemCount.takeIf { it == count } }
            // The chart follows the filter too: the first data set has one point per reading in
            // range.
            assertEquals(count, main.requireViewById<LineChart>(R.id.chart).data!!.dataSets[0].entries.size)
            for (other in listOf(R.id.btnFilter7, R.id.btnFilter30, R.id.btnFilterAll)) {
                val color = if (other == button) R.color.filter_selected else R.color.filter_unselected
                assertEquals(main.getColor(color), main.background(other))
            }
        }
    }

    @Test
    fun chartsReadingsAndClearsForEmptyPeriod() {
        val older = BPEntry(timestamp = daysAgo(12), systolic = 130, diastolic = 85, pulse = 70)
        val newer = BPEntry(timestamp = daysAgo(10), systolic = 120, diastolic = 80, pulse = 65)
        store(older, newer)
        val main = launch()
        val chart = main.requireViewById<LineChart>(R.id.chart)
        main.click(R.id.btnFilter30)
        val sets = await { chart.data }.dataSets
        assertEquals(listOf("Systolic", "Diastolic", "Pulse"), sets.map { it.label })
        assertEquals(listOf(Color.RED, Color.BLUE, Color.rgb(0, 160, 0)), sets.map { it.color })
        // Oldest first: a line data set takes its entries in ascending x.
        val x = listOf(older, newer).map { (it.timestamp / 1000).toFloat() }
        // x is the timestamp in whole seconds as a Float. At this size a Float can only step by
        // 128 s, so both sides must compute x the same way.
        assertEquals(listOf(x, x, x), sets.map { set -> set.entries.map { it.x } })
        assertEquals(listOf(listOf(130f, 120f), listOf(85f, 80f), listOf(70f, 65f)), sets.map { set -> set.entries.map { it.y } })
        main.click(R.id.btnFilter7)
        // With no reading in the last seven days, the chart must end with data set to null, not
        // with empty sets.
        await { chart.takeIf { it.data == null } }
    }

    @Test
    fun exportsCsvOldestFirst() {
        val first = BPEntry(timestamp = daysAgo(3), systolic = 118, diastolic = 76, pulse = 70)
        val second = BPEntry(timestamp = daysAgo(1), systolic = 125, diastolic = 82, pulse = 75)
        // The readings are stored newest first, so the oldest-first output shows that the export
        // sorts them.
        store(second, first)
        val main = launch()
        main.click(R.id.btnExport)
        val request = shadowOf(main).nextStartedActivityForResult
        // The suggested file name must hold 8 digits, an underscore and 4 more digits.
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("bp_export_\\d{8}_\\d{4}\\.csv")))
        val file = File(main.filesDir, "export.csv")
        // A file: URI in filesDir is returned as the picked document, so the written text can be
        // read back from disk.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitToast("Exported 2 entries")
        // The CSV's date column is in local time and includes seconds, unlike the list rows.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        assertEquals(
            listOf("timestamp,date,systolic,diastolic,pulse") + listOf(first, second).map {
                "${it.timestamp},${date.format(Date(it.timestamp))},${it.systolic},${it.diastolic},${it.pulse}"
            },
            file.readLines()
        )

        main.click(R.id.btnExport)
        // The missing folder is never created, so writing there fails and a failure toast is
        // expected instead.
        val failing = Uri.fromFile(File(main.filesDir, "missing/export.csv"))
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(failing))
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Export failed: ") } }
    }

    @Test
    fun importsValidRowsOnly() {
        store(BPEntry(timestamp = daysAgo(5), systolic = 120, diastolic = 80, pulse = 72))
        val main = launch()
        fun import(vararg lines: String) {
            // Each import writes a new temporary file, so earlier imports can't affect it.
            val file = File.createTempFile("import", ".csv", main.filesDir).apply { writeText(lines.joinToString("\n")) }
            main.click(R.id.btnImport)
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        val ts = daysAgo(2)
        import("timestamp,date,systolic,diastolic,pulse", "$ts,today,130,85,68", "${ts + 1000},x, 140 ,90,70,extra",
            "$ts,short,130", "$ts,bad,13O,85,68")
        // Only two data rows count: the one at ts, and the one with spaces around 140 and an extra
        // column. The "short" row has too few columns, and the "bad" row has a letter O in its
        // systolic value.
        awaitToast("Imported 2 entries")
        val entries = await { stored().takeIf { it.size == 3 } }
        // drop(1) removes the seeded reading, which is five days old and is expected first.
        assertEquals(listOf(Triple(ts, 130, 68), Triple(ts + 1000, 140, 70)), entries.drop(1).map { Triple(it.timestamp, it.systolic, it.pulse) })
        // Three distinct ids: imported rows get ids of their own and don't overwrite the seeded
        // one.
        assertEquals(3, entries.map { it.id }.toSet().size)

        import("timestamp,date,systolic,diastolic,pulse", "$ts,bad,x,85,68")
        // A file whose only data row is invalid gives a different toast and must add nothing.
        awaitToast("No valid entries found in file")
        Thread.sleep(100)
        assertEquals(3, stored().size)
    }
}
