/*
 * Room database over the data_logs and dtc_logs tables at schema version 1, exposing one DAO for
 * each.
 */
package com.sollenia.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [DataLog::class, DTCLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dataLogDao(): DataLogDao
    abstract fun dtcLogDao(): DTCLogDao
}
