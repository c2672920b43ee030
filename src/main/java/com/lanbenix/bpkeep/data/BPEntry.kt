/*
 * The date filters compare timestamp with System.currentTimeMillis offsets, so it holds epoch
 * milliseconds.
 */
package com.lanbenix.bpkeep.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bp_entries")
data class BPEntry(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,
    val systolic: Int,
    val diastolic: Int,
    val pulse: Int
)
