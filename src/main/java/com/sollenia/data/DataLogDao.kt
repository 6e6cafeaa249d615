/*
 * Room DAO for data_logs, where inserts and deletes suspend and each Flow reader re-emits whenever
 * the table changes.
 */
package com.sollenia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DataLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(dataLog: DataLog)

    @Query("SELECT * FROM data_logs ORDER BY timestamp DESC LIMIT :limit")
    fun getRecentLogs(limit: Int = 100): Flow<List<DataLog>>

    /**
     * BETWEEN includes both ends, and with no ORDER BY the row order is left to SQLite.
     */
    @Query("SELECT * FROM data_logs WHERE timestamp BETWEEN :startTime AND :endTime")
    fun getLogsBetween(startTime: Long, endTime: Long): Flow<List<DataLog>>

    @Query("SELECT * FROM data_logs ORDER BY timestamp DESC")
    fun getAllLogs(): Flow<List<DataLog>>

    /**
     * The comparison is strict, so a row stamped exactly at beforeTime is kept.
     */
    @Query("DELETE FROM data_logs WHERE timestamp < :beforeTime")
    suspend fun deleteOldLogs(beforeTime: Long)

    @Query("DELETE FROM data_logs")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM data_logs")
    suspend fun getCount(): Int
}
