/*
 * Shows stored blood-pressure readings as a three-line chart and as a list, both fed by the
 * entries LiveData of MainViewModel. It also lets the user filter by date range, open
 * AddEntryActivity to add or edit a reading, and move readings out to and in from CSV files.
 * onCreate wires the chart styling, the adapter and the filter buttons before it starts the
 * observer, so the first emission finds the chart and the adapter ready. The document pickers are
 * registered as fields, and their callbacks hand the chosen uri to doExport or doImport. Those two
 * methods do the file work on the IO dispatcher and report the outcome with toasts on the main
 * thread.
 */
package com.lanbenix.bpkeep

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.lanbenix.bpkeep.data.BPEntry
import com.lanbenix.bpkeep.databinding.ActivityMainBinding
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * viewModels() scopes the view model to this activity, so the chosen filter and the loaded
     * entries survive configuration changes such as rotation.
     */
    private val viewModel: MainViewModel by viewModels()
    private lateinit var adapter: BPEntryAdapter

    /**
     * Launchers must be registered before the activity is started, so they are created as fields.
     * A null uri means the picker was cancelled, and nothing happens.
     */
    private val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        uri?.let { doExport(it) }
    }

    /**
     * This follows the same pattern for choosing a file to read, and a cancelled picker again
     * gives null, which is ignored.
     */
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { doImport(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupChart()
        setupRecyclerView()
        setupFilterButtons()
        // The observer's callback uses both the chart and the lateinit adapter, so it must be
        // attached after their setup calls.
        observeData()

        binding.fab.setOnClickListener {
            startActivity(Intent(this, AddEntryActivity::class.java))
        }

        binding.btnExport.setOnClickListener {
            // The suggested name takes the current time in the yyyyMMdd_HHmm pattern, and the user
            // can still change it in the picker.
            val fmt = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
            val name = "bp_export_${fmt.format(Date())}.csv"
            exportLauncher.launch(name)
        }

        binding.btnImport.setOnClickListener {
            importLauncher.launch(arrayOf("text/csv", "text/comma-separated-values", "*/*"))
        }
    }

    /** Reads android.R.attr.textColorPrimary from the current theme. */
    private fun themeTextColor(): Int {
        val tv = TypedValue()
        // With resolveRefs set to true, theme references are followed, so resourceId names the
        // color resource that getColor reads next.
        theme.resolveAttribute(android.R.attr.textColorPrimary, tv, true)
        return ContextCompat.getColor(this, tv.resourceId)
    }

    private fun setupChart() {
        val textColor = themeTextColor()
        binding.chart.apply {
            description.isEnabled = false
            setTouchEnabled(true)
            isDragEnabled = true
            setScaleEnabled(true)
            setPinchZoom(true)
            setDrawGridBackground(false)
            setNoDataText("No readings yet. Tap + to add one.")
            setNoDataTextColor(textColor)

            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                granularity = 3600f // one hour in seconds
                labelRotationAngle = -45f
                this.textColor = textColor
                gridColor = Color.argb(60, 128, 128, 128)
                valueFormatter = object : ValueFormatter() {
                    private val fmt = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
                    // The x values are seconds since the epoch (see updateChart), so multiplying
                    // by 1000 turns them back into the milliseconds Date expects; for example,
                    // 3600f formats as one hour past the epoch in local time.
                    override fun getFormattedValue(value: Float) =
                        fmt.format(Date(value.toLong() * 1000))
                }
            }

            axisRight.isEnabled = false
            axisLeft.apply {
                // Only the lower bound is fixed; the upper bound is left to follow the data.
                axisMinimum = 40f
                this.textColor = textColor
                gridColor = Color.argb(60, 128, 128, 128)
                setDrawGridLines(true)
            }

            legend.apply {
                isEnabled = true
                form = Legend.LegendForm.LINE
                this.textColor = textColor
                textSize = 30f // legend label font size
            }
        }
    }

    private fun updateChart(entries: List<BPEntry>) {
        if (entries.isEmpty()) {
            // Clearing the chart instead of giving it empty data makes it show the no-data text
            // set in setupChart.
            binding.chart.clear()
            return
        }
        // Timestamps are in milliseconds and are divided by 1000 before the float conversion, so
        // the x unit matches the hour granularity and the label formatter; for example, 7200000 ms
        // becomes 7200f.
        val sysEntries = entries.map { Entry((it.timestamp / 1000).toFloat(), it.systolic.toFloat()) }
        val diaEntries = entries.map { Entry((it.timestamp / 1000).toFloat(), it.diastolic.toFloat()) }
        val pulseEntries = entries.map { Entry((it.timestamp / 1000).toFloat(), it.pulse.toFloat()) }

        // All three sets share the same x values, with one point per reading, in the order given,
        // which observeData makes ascending.
        val data = LineData(
            makeSet("Systolic",  Color.RED,  sysEntries),
            makeSet("Diastolic", Color.BLUE, diaEntries),
            makeSet("Pulse",     Color.rgb(0, 160, 0), pulseEntries)
        )
        binding.chart.data = data
        binding.chart.invalidate()
    }

    private fun makeSet(label: String, color: Int, entries: List<Entry>) =
        LineDataSet(entries, label).apply {
            this.color = color
            setCircleColor(color)
            circleRadius = 3f
            lineWidth = 2f
            // This hides the number label on each point, while the circles still mark every
            // reading.
            setDrawValues(false)
            mode = LineDataSet.Mode.LINEAR
        }

    private fun setupRecyclerView() {
        // The click callback copies the entry's id and all of its fields into extras, so
        // AddEntryActivity can open prefilled for that entry.
        adapter = BPEntryAdapter { entry ->
            val intent = Intent(this, AddEntryActivity::class.java).apply {
                putExtra(AddEntryActivity.EXTRA_ENTRY_ID, entry.id)
                putExtra(AddEntryActivity.EXTRA_TIMESTAMP, entry.timestamp)
                putExtra(AddEntryActivity.EXTRA_SYSTOLIC, entry.systolic)
                putExtra(AddEntryActivity.EXTRA_DIASTOLIC, entry.diastolic)
                putExtra(AddEntryActivity.EXTRA_PULSE, entry.pulse)
            }
            startActivity(intent)
        }
        binding.recyclerView.adapter = adapter
    }

    private fun setupFilterButtons() {
        binding.btnFilter7.setOnClickListener  { viewModel.setFilter(DateFilter.DAYS_7) }
        binding.btnFilter30.setOnClickListener { viewModel.setFilter(DateFilter.DAYS_30) }
        binding.btnFilterAll.setOnClickListener { viewModel.setFilter(DateFilter.ALL) }

        // Clicks only change the view model, and this observer then repaints the three buttons so
        // that only the one matching the current DateFilter gets the selected color.
        viewModel.filter.observe(this) { f ->
            val selected = getColor(R.color.filter_selected)
            val unselected = getColor(R.color.filter_unselected)
            binding.btnFilter7.setBackgroundColor(if (f == DateFilter.DAYS_7) selected else unselected)
            binding.btnFilter30.setBackgroundColor(if (f == DateFilter.DAYS_30) selected else unselected)
            binding.btnFilterAll.setBackgroundColor(if (f == DateFilter.ALL) selected else unselected)
        }
    }

    private fun observeData() {
        // Each emission replaces both the chart and the list, and because the sorting happens
        // here, neither order depends on the order in which the view model delivers entries.
        viewModel.entries.observe(this) { entries ->
            // A LineDataSet needs its entries in ascending x, so the chart gets an oldest-first
            // copy and the list a newest-first one.
            updateChart(entries.sortedBy { it.timestamp })
            adapter.submitList(entries.sortedByDescending { it.timestamp })
        }
    }

    private fun doExport(uri: Uri) {
        lifecycleScope.launch {
            try {
                // The entries are fetched before switching to IO, and the toast after withContext
                // runs back on the main thread.
                val entries = viewModel.getAllSync()
                withContext(Dispatchers.IO) {
                    // use closes the writer and the stream even if a write throws.
                    contentResolver.openOutputStream(uri)?.use { os ->
                        OutputStreamWriter(os).use { w ->
                            w.write("timestamp,date,systolic,diastolic,pulse\n")
                            val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            for (e in entries) {
                                // Each row holds the raw millisecond timestamp followed by a local
                                // readable date; import parses only the first column back, so the
                                // date column is for people reading the file.
                                w.write("${e.timestamp},${dateFmt.format(Date(e.timestamp))},${e.systolic},${e.diastolic},${e.pulse}\n")
                            }
                        }
                    }
                }
                Toast.makeText(this@MainActivity, "Exported ${entries.size} entries", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doImport(uri: Uri) {
        lifecycleScope.launch {
            try {
                // Rows are collected inside the IO block and inserted in a single insertAll call
                // afterwards, so a file with no usable rows changes nothing.
                val imported = mutableListOf<BPEntry>()
                withContext(Dispatchers.IO) {
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        BufferedReader(InputStreamReader(inputStream)).use { reader ->
                            reader.readLine() // skip CSV header
                            var line = reader.readLine()
                            while (line != null) {
                                // The line is split on every comma; lines with fewer than five
                                // fields are skipped, and any fields after the fifth are ignored.
                                val parts = line.split(",")
                                // Expected columns: timestamp, date, systolic, diastolic, pulse
                                if (parts.size >= 5) {
                                    val ts = parts[0].trim().toLongOrNull()
                                    val sys = parts[2].trim().toIntOrNull()
                                    val dia = parts[3].trim().toIntOrNull()
                                    val pls = parts[4].trim().toIntOrNull()
                                    // A row whose timestamp, systolic, diastolic or pulse field is
                                    // not numeric is dropped instead of failing the whole import;
                                    // the date field is never parsed, so its content does not
                                    // matter.
                                    if (ts != null && sys != null && dia != null && pls != null) {
                                        // No id is passed, so the BPEntry constructor's default
                                        // applies.
                                        imported.add(BPEntry(timestamp = ts, systolic = sys, diastolic = dia, pulse = pls))
                                    }
                                }
                                line = reader.readLine()
                            }
                        }
                    }
                }
                // An empty list covers an empty file, a file with no valid rows, and a null input
                // stream.
                if (imported.isNotEmpty()) {
                    viewModel.insertAll(imported)
                    Toast.makeText(this@MainActivity, "Imported ${imported.size} entries", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "No valid entries found in file", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Import failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
