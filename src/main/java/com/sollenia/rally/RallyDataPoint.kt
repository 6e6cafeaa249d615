/*
 * Holds one immutable sample that joins position, engine and motion readings in a single record;
 * its only behaviour is what a Kotlin data class generates, such as equality, copy and toString.
 */
package com.sollenia.rally

/**
 * Only isAirborne and maxGForce have defaults, false and 0f, so callers may leave out just those
 * two.
 */
data class RallyDataPoint(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val speed: Float,
    val bearing: Float,
    val accuracy: Float,
    val rpm: Double,
    val obdSpeed: Double,
    val coolantTemp: Double,
    val engineLoad: Double,
    val throttlePosition: Double,
    val fuelLevel: Double,
    val voltage: Double,
    val oilTemp: Double,
    val timingAdvance: Double,
    val mafFlow: Double,
    val fuelRate: Double,
    val gForceX: Float,
    val gForceY: Float,
    val gForceZ: Float,
    val pitch: Float,
    val roll: Float,
    val yaw: Float,
    val isAirborne: Boolean = false,
    val maxGForce: Float = 0f
)
