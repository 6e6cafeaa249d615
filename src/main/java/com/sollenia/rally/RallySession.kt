/*
 * Holds an immutable summary of one session, with its totals and peaks.
 */
package com.sollenia.rally

/**
 * Only startTime and name must be given; endTime stays null unless passed.
 */
data class RallySession(
    val id: Long = 0,
    val startTime: Long,
    val endTime: Long? = null,
    val name: String,
    val distance: Double = 0.0,
    val duration: Long = 0,
    val maxSpeed: Double = 0.0,
    val maxGForce: Float = 0f,
    val totalAirtime: Long = 0,
    val averageSpeed: Double = 0.0,
    val dataPoints: Int = 0
)
