/*
 * Exposes stored blood pressure readings to the UI as LiveData filtered by a date window, and
 * passes writes on to the Room DAO. Changing the filter makes switchMap drop the old query and
 * observe a new one. Inserts and deletes run in viewModelScope, and their results reach observers
 * through Room's LiveData.
 */
package com.lanbenix.bpkeep

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.lanbenix.bpkeep.data.BPDao
import com.lanbenix.bpkeep.data.BPDatabase
import com.lanbenix.bpkeep.data.BPEntry
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val dao = BPDatabase.getDatabase(application).bpDao()

    private val _filter = MutableLiveData(DateFilter.DAYS_7)
    val filter: LiveData<DateFilter> = _filter

    /**
     * The cutoff is computed only when the filter changes. For example, a 7-day view set on day 10
     * keeps starting at day 3 until the filter is set again.
     */
    val entries: LiveData<List<BPEntry>> = _filter.switchMap { f ->
        when (f) {
            DateFilter.DAYS_7  -> dao.getEntriesSince(sinceMillis(7))
            DateFilter.DAYS_30 -> dao.getEntriesSince(sinceMillis(30))
            DateFilter.ALL     -> dao.getAllEntries()
        }
    }

    fun setFilter(f: DateFilter) { _filter.value = f }
    fun insert(entry: BPEntry) = viewModelScope.launch { dao.insert(entry) }
    /**
     * Returns readings oldest first, unlike the LiveData queries.
     */
    suspend fun getAllSync(): List<BPEntry> = dao.getAllEntriesSync()
    fun insertAll(entries: List<BPEntry>) = viewModelScope.launch { dao.insertAll(entries) }
    fun delete(entry: BPEntry) = viewModelScope.launch { dao.delete(entry) }

    private fun sinceMillis(days: Int): Long =
        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
}
