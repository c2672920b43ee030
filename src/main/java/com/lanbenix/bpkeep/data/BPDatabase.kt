/*
 * Builds the Room database on first request and caches it in INSTANCE, so every caller shares one
 * instance opened with the application context.
 */
package com.lanbenix.bpkeep.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [BPEntry::class], version = 2, exportSchema = false)
abstract class BPDatabase : RoomDatabase() {

    abstract fun bpDao(): BPDao

    companion object {
        @Volatile
        private var INSTANCE: BPDatabase? = null

        fun getDatabase(context: Context): BPDatabase =
            INSTANCE ?: synchronized(this) {
                Room.databaseBuilder(
                    context.applicationContext,
                    BPDatabase::class.java,
                    "bp_database"
                )
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
