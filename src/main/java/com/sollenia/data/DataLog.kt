package com.sollenia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row holds one snapshot, and every reading is a non-null column.
 */
@Entity(tableName = "data_logs")
data class DataLog(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,
    val rpm: Double,
    val speed: Double,
    val coolantTemp: Double,
    val engineLoad: Double,
    val throttlePosition: Double,
    val fuelLevel: Double,
    val voltage: Double
)
