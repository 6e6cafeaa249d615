/*
 * Room DAO for dtc_logs, where suspend calls write and each Flow query re-emits its newest-first
 * list whenever the table changes.
 */
package com.sollenia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DTCLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(dtcLog: DTCLog)

    /**
     * Behaves like insert with REPLACE: a row with an existing id overwrites that row, while an id
     * of 0 adds a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(dtcLog: DTCLog)

    @Query("SELECT * FROM dtc_logs ORDER BY timestamp DESC LIMIT :limit")
    fun getRecentDTCs(limit: Int = 50): Flow<List<DTCLog>>

    @Query("SELECT * FROM dtc_logs WHERE cleared = 0 ORDER BY timestamp DESC")
    fun getActiveDTCs(): Flow<List<DTCLog>>

    @Query("SELECT * FROM dtc_logs ORDER BY timestamp DESC")
    fun getAllDTCs(): Flow<List<DTCLog>>

    /**
     * Clears every open row with this code in one statement, so repeated logs of one code all get
     * the same clearedTimestamp.
     */
    @Query("UPDATE dtc_logs SET cleared = 1, clearedTimestamp = :clearedTime WHERE dtcCode = :code AND cleared = 0")
    suspend fun markCleared(code: String, clearedTime: Long)

    @Query("DELETE FROM dtc_logs")
    suspend fun deleteAll()
}
