/*
 * Records a rally drive by sampling the location tracker, the Bluetooth OBD readings and the
 * motion sensors once per second into a list of data points, and publishes live and summary
 * results through two state flows. startSession resets the accumulators, starts both sensor
 * sources and launches a background loop that calls recordDataPoint. stopSession cancels that
 * loop, stops the sensors and folds the list into final statistics. The session and the recording
 * flag are held both in currentSession and inside rallyState.
 */
package com.sollenia.rally

import android.content.Context
import android.location.Location
import android.util.Log
import com.sollenia.bluetooth.BluetoothManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages Rally mode sessions.
 * Coordinates data collection from:
 * - OBD-II (RPM, speed, etc.)
 * - GPS (location, bearing)
 * - Accelerometer (G-forces, airtime)
 */
class RallySessionManager(context: Context, private val bluetoothManager: BluetoothManager) {

    private val locationTracker = LocationTracker(context)
    private val motionSensorManager = MotionSensorManager(context)
    
    /**
     * The SupervisorJob keeps a failed child from cancelling the scope, so later sessions can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var recordingJob: Job? = null
    
    /**
     * A copy-on-write list lets the recording coroutine append while other threads copy or iterate
     * it in getSessionDataPoints and stopSession.
     */
    private val dataPoints = CopyOnWriteArrayList<RallyDataPoint>()
    /**
     * Metres summed between consecutive recorded fixes; only startSession resets it.
     */
    private var totalDistance = 0.0
    /**
     * Origin for the next distance step. It is null at session start, so the first fix adds no
     * distance.
     */
    private var lastLocation: Location? = null
    private var sessionStartLocation: Location? = null
    
    private val _rallyState = MutableStateFlow(RallyState())
    val rallyState: StateFlow<RallyState> = _rallyState
    
    private val _currentSession = MutableStateFlow<RallySession?>(null)
    val currentSession: StateFlow<RallySession?> = _currentSession

    companion object {
        private const val TAG = "RallySessionManager"
        /**
         * The delay runs after each recording step, so points are spaced one second plus the time
         * the step takes.
         */
        private const val DATA_INTERVAL_MS = 1000L // Record data every second
    }

    /**
     * Start a new rally session.
     */
    fun startSession(sessionName: String? = null) {
        // Without this guard a second start would launch a second loop and wipe the running
        // session's points.
        if (_rallyState.value.isRecording) {
            Log.w(TAG, "Session already recording")
            return
        }

        // The default name has minute resolution, so two sessions started within the same minute
        // get the same name.
        val name = sessionName ?: "Rally ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())}"
        
        val session = RallySession(
            startTime = System.currentTimeMillis(),
            name = name
        )
        
        _currentSession.value = session
        // Points are cleared here rather than on stop, so a finished session's points stay
        // readable through getSessionDataPoints until the next start.
        dataPoints.clear()
        totalDistance = 0.0
        sessionStartLocation = null
        lastLocation = null
        // Peaks are reset before the sensors start, so the previous session's maximum G-force and
        // airtime do not carry into this one.
        motionSensorManager.resetMaxGForce()
        motionSensorManager.resetAirtime()

        // Start sensors
        locationTracker.startTracking()
        motionSensorManager.start()

        // Start data recording
        recordingJob = scope.launch {
            // The loop ends when recordingJob is cancelled; delay is the point where that
            // cancellation takes effect.
            while (isActive) {
                recordDataPoint()
                delay(DATA_INTERVAL_MS)
            }
        }

        _rallyState.value = _rallyState.value.copy(
            isRecording = true,
            currentSession = session
        )
        
        Log.d(TAG, "Rally session started: $name")
    }

    /**
     * Stop the current session and finalize stats.
     */
    fun stopSession(): RallySession? {
        if (!_rallyState.value.isRecording) {
            Log.w(TAG, "No active session")
            return null
        }

        // cancel does not wait for the loop to finish. It only stops the loop at its next
        // suspension point.
        recordingJob?.cancel()
        locationTracker.stopTracking()
        motionSensorManager.stop()

        val session = _currentSession.value ?: return null
        // Duration is wall-clock milliseconds, e.g. a start at 1000 and an end at 61000 give
        // 60000. The speed stats use each point's GPS Location.speed in metres per second, and
        // they fall back to zero when no points were recorded.
        val endTime = System.currentTimeMillis()
        
        // Calculate final stats
        val finalSession = session.copy(
            endTime = endTime,
            distance = totalDistance,
            duration = endTime - session.startTime,
            maxSpeed = dataPoints.maxOfOrNull { it.speed }?.toDouble() ?: 0.0,
            maxGForce = dataPoints.maxOfOrNull { it.maxGForce } ?: 0f,
            totalAirtime = motionSensorManager.getTotalAirtime(),
            averageSpeed = if (dataPoints.isNotEmpty()) dataPoints.map { it.speed }.average() else 0.0,
            dataPoints = dataPoints.size
        )

        // Both flows receive finalSession, so observers of either one see the same summary.
        _currentSession.value = finalSession
        _rallyState.value = _rallyState.value.copy(
            isRecording = false,
            currentSession = finalSession
        )

        Log.d(TAG, "Rally session stopped: ${finalSession.name}, ${dataPoints.size} points, ${totalDistance}m")
        
        return finalSession
    }

    /**
     * Record a single data point combining all sources.
     */
    private fun recordDataPoint() {
        // Without a fix this tick records nothing and leaves lastLocation unchanged, so the next
        // distance step spans from the last fix that was recorded.
        val location = locationTracker.currentLocation.value ?: return
        
        // Calculate distance traveled
        lastLocation?.let {
            // For fixes A, B and C recorded 10 m apart, three ticks give 0, then 10, then 20 m in
            // total.
            val distance = locationTracker.calculateDistance(it, location)
            totalDistance += distance
        }
        lastLocation = location
        
        // Set start location
        if (sessionStartLocation == null) {
            // Set once per session, from the first fix recorded.
            sessionStartLocation = location
        }

        // Each value is read from the current value of its source's state flow without waiting, so
        // a value may be the last reading that source produced.
        val dataPoint = RallyDataPoint(
            timestamp = System.currentTimeMillis(),
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            speed = location.speed,
            bearing = location.bearing,
            accuracy = location.accuracy,
            rpm = bluetoothManager.rpm.value,
            obdSpeed = bluetoothManager.speed.value,
            coolantTemp = bluetoothManager.coolantTemp.value,
            engineLoad = bluetoothManager.engineLoad.value,
            throttlePosition = bluetoothManager.throttlePosition.value,
            fuelLevel = bluetoothManager.fuelLevel.value,
            voltage = bluetoothManager.voltage.value,
            oilTemp = bluetoothManager.batteryLife.value,
            timingAdvance = bluetoothManager.demandTorque.value,
            mafFlow = bluetoothManager.mafFlowRate.value,
            fuelRate = bluetoothManager.fuelRate.value,
            gForceX = motionSensorManager.gForceX.value,
            gForceY = motionSensorManager.gForceY.value,
            gForceZ = motionSensorManager.gForceZ.value,
            pitch = motionSensorManager.pitch.value,
            roll = motionSensorManager.roll.value,
            yaw = motionSensorManager.yaw.value,
            isAirborne = motionSensorManager.isAirborne.value,
            maxGForce = motionSensorManager.maxGForce.value
        )

        dataPoints.add(dataPoint)
        
        // Update state with current values
        _rallyState.update { it.copy(
            lastLocation = location,
            currentGForce = Triple(dataPoint.gForceX, dataPoint.gForceY, dataPoint.gForceZ),
            isAirborne = dataPoint.isAirborne,
            distanceTraveled = totalDistance
        ) }
    }

    /**
     * Get all recorded data points for the current session.
     */
    fun getSessionDataPoints(): List<RallyDataPoint> = dataPoints.toList()

    /**
     * Check if a session is currently recording.
     */
    fun isRecording(): Boolean = _rallyState.value.isRecording
}
