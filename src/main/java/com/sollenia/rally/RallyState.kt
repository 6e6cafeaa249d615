package com.sollenia.rally

import android.location.Location

/**
 * State for the Rally mode UI.
 */
data class RallyState(
    val isRecording: Boolean = false,
    val currentSession: RallySession? = null,
    val lastLocation: Location? = null,
    val currentGForce: Triple<Float, Float, Float> = Triple(0f, 0f, 0f),
    val isAirborne: Boolean = false,
    val distanceTraveled: Double = 0.0 // meters
)
