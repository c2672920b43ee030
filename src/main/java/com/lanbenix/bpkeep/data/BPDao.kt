/*
 * Room access to bp_entries. The LiveData queries return readings newest first and emit again
 * whenever the table changes, while getAllEntriesSync returns them oldest first in a single read.
 */
package com.lanbenix.bpkeep.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BPDao {
    /**
     * REPLACE overwrites a row with the same id, and an id of 0 gets a generated key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: BPEntry)

    @Query("SELECT * FROM bp_entries ORDER BY timestamp DESC")
    fun getAllEntries(): LiveData<List<BPEntry>>

    @Query("SELECT * FROM bp_entries ORDER BY timestamp ASC")
    suspend fun getAllEntriesSync(): List<BPEntry>

    @Query("SELECT * FROM bp_entries WHERE timestamp >= :since ORDER BY timestamp DESC")
    fun getEntriesSince(since: Long): LiveData<List<BPEntry>>

    /**
     * This uses the default conflict strategy, so a duplicate id aborts the insert.
     */
    @Insert
    suspend fun insertAll(entries: List<BPEntry>)

    @Query("DELETE FROM bp_entries")
    suspend fun deleteAll()

    @Delete
    suspend fun delete(entry: BPEntry)
}
