/*
 * Room row for one logged fault code in dtc_logs; an id of 0 lets Room assign the key on insert.
 */
package com.sollenia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dtc_logs")
data class DTCLog(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,
    val dtcCode: String,
    val description: String,
    val cleared: Boolean = false,
    val clearedTimestamp: Long? = null
)
