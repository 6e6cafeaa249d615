/*
 * Turns raw accelerometer and gyroscope events into StateFlows for per-axis G, peak total G,
 * rotation rates and an airborne flag, plus a running airtime total. start registers this listener
 * for whichever of the two sensors exist, and both feed onSensorChanged, which branches on sensor
 * type. Accelerometer events are converted to G, update the running peak, and drive a two-state
 * airborne machine. The landing edge of that machine adds the elapsed time to totalAirtime. The
 * peak and the airtime total persist across stop and start until their reset methods are called.
 */
package com.sollenia.rally

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.sqrt

/**
 * Motion Sensor Manager for tracking:
 * - G-Force (lateral, longitudinal)
 * - Pitch/Roll/Yaw
 * - Airtime detection (when accelerometer reads near zero G)
 */
class MotionSensorManager(context: Context) : SensorEventListener {
    
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    
    /**
     * Null on devices without the sensor; start skips it and the matching flows stay at 0.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    
    // G-Force values
    private val _gForceX = MutableStateFlow(0f)
    val gForceX: StateFlow<Float> = _gForceX
    
    private val _gForceY = MutableStateFlow(0f)
    val gForceY: StateFlow<Float> = _gForceY
    
    private val _gForceZ = MutableStateFlow(0f)
    val gForceZ: StateFlow<Float> = _gForceZ
    
    // Max G-Force
    private val _maxGForce = MutableStateFlow(0f)
    val maxGForce: StateFlow<Float> = _maxGForce
    
    // Gyroscope rotation rates (rad/s) around x, y, z
    private val _pitch = MutableStateFlow(0f)
    val pitch: StateFlow<Float> = _pitch
    
    private val _roll = MutableStateFlow(0f)
    val roll: StateFlow<Float> = _roll
    
    private val _yaw = MutableStateFlow(0f)
    val yaw: StateFlow<Float> = _yaw
    
    // Airtime detection
    private val _isAirborne = MutableStateFlow(false)
    val isAirborne: StateFlow<Boolean> = _isAirborne
    
    /**
     * Wall-clock time of the most recent takeoff; it only has meaning while isAirborne is true.
     */
    private var airtimeStartTime: Long = 0
    /**
     * Grows only on landings, so a flight still in progress is not yet included.
     */
    private var totalAirtime: Long = 0  // milliseconds
    
    fun start() {
        accelerometer?.let {
            // SENSOR_DELAY_GAME is the platform's rate meant for games, faster than the UI and
            // normal rates.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            Log.d(TAG, "Accelerometer started")
        }
        gyroscope?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            Log.d(TAG, "Gyroscope started")
        }
    }
    
    fun stop() {
        // A single call unregisters both sensors. isAirborne is left as it is, so if the device
        // stops mid-flight, the next landing after start measures from the original takeoff.
        sensorManager.unregisterListener(this)
        Log.d(TAG, "Motion sensors stopped")
    }
    
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Convert m/s^2 to G
                val gx = event.values[0] / GRAVITY
                // The readings include gravity, so a phone lying flat reads about (0, 0, 9.81) and
                // gives gz = 1 and a total of about 1 G.
                val gy = event.values[1] / GRAVITY
                val gz = event.values[2] / GRAVITY
                
                _gForceX.value = gx
                _gForceY.value = gy
                _gForceZ.value = gz
                
                // Calculate total G-Force
                val totalG = sqrt(gx * gx + gy * gy + gz * gz)
                
                // Update max G-Force
                if (totalG > _maxGForce.value) {
                    // The value only ever rises; readings of 1.2 then 0.9 leave it at 1.2 until
                    // resetMaxGForce is called.
                    _maxGForce.value = totalG
                }
                
                // Detect airtime
                val isNowAirborne = totalG < AIRBORNE_THRESHOLD
                
                // Acts only on edges, so repeated low readings do not restart the timer. At rest
                // the total is about 1.0, which is not airborne, while free fall reads near 0,
                // below 0.3.
                if (isNowAirborne && !_isAirborne.value) {
                    // Just went airborne
                    airtimeStartTime = System.currentTimeMillis()
                    _isAirborne.value = true
                    Log.d(TAG, "Airborne!")
                } else if (!isNowAirborne && _isAirborne.value) {
                    // Just landed
                    val airtimeDuration = System.currentTimeMillis() - airtimeStartTime
                    // For example, a takeoff at t = 1000 and a landing at t = 1450 add 450 ms.
                    totalAirtime += airtimeDuration
                    _isAirborne.value = false
                    Log.d(TAG, "Landed after ${airtimeDuration}ms")
                }
            }
            Sensor.TYPE_GYROSCOPE -> {
                // The axis rates are stored raw in rad/s and are not integrated over time.
                _pitch.value = event.values[0]
                _roll.value = event.values[1]
                _yaw.value = event.values[2]
            }
        }
    }
    
    /**
     * Changes in accuracy are ignored, and readings are used at any accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    
    fun resetMaxGForce() {
        _maxGForce.value = 0f
    }
    
    /**
     * Excludes a flight still in progress.
     */
    fun getTotalAirtime(): Long = totalAirtime
    
    fun resetAirtime() {
        // Leaves isAirborne and airtimeStartTime untouched, so a flight already underway is still
        // added when it lands.
        totalAirtime = 0
    }
    
    companion object {
        private const val TAG = "MotionSensorManager"
        private const val GRAVITY = 9.81f
        private const val AIRBORNE_THRESHOLD = 0.3f  // G forces below this = airborne
    }
}
