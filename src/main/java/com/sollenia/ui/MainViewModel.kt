/*
 * Connects a Bluetooth diagnostic link and the app database to the UI. It hands on the manager's
 * live readings and status flows as they are. It launches connection, trouble-code, logging and
 * rally work in viewModelScope, and writes rows through the database's DAOs. initRallyManager must
 * run before any rally member except getSessionDataPoints is used. Factory builds the view model
 * from the same two dependencies.
 */
package com.sollenia.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.sollenia.bluetooth.BluetoothManager
import com.sollenia.data.AppDatabase
import com.sollenia.data.DTCDescriptions
import com.sollenia.data.DTCLog
import com.sollenia.data.DataLog
import com.sollenia.rally.RallySessionManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val bluetoothManager: BluetoothManager,
    private val database: AppDatabase
) : ViewModel() {
    
    // Connection state
    val connectionState = bluetoothManager.connectionState
    val errorMessage = bluetoothManager.errorMessage
    val statusText = bluetoothManager.statusText
    
    // Live data
    val rpm = bluetoothManager.rpm
    val speed = bluetoothManager.speed
    val coolantTemp = bluetoothManager.coolantTemp
    val engineLoad = bluetoothManager.engineLoad
    val throttlePosition = bluetoothManager.throttlePosition
    val fuelLevel = bluetoothManager.fuelLevel
    val voltage = bluetoothManager.voltage
    val batteryLife = bluetoothManager.batteryLife
    val demandTorque = bluetoothManager.demandTorque
    val engineTorque = bluetoothManager.engineTorque
    val mafFlowRate = bluetoothManager.mafFlowRate
    val fuelRate = bluetoothManager.fuelRate
    val storedDTCs = bluetoothManager.storedDTCs
    
    // Rally Mode
    private lateinit var rallySessionManager: RallySessionManager
    /**
     * Stays null until initRallyManager sets it. The export path can only reach it after that
     * call, because reading currentSession first needs the initialized manager.
     */
    private var exportDir: File? = null

    private val _exportedGpxPath = MutableStateFlow<String?>(null)
    val exportedGpxPath: StateFlow<String?> = _exportedGpxPath
    
    /**
     * Calling this again replaces both the rally manager and the export folder. Later reads of
     * rallyState and currentSession then go to the new manager.
     */
    fun initRallyManager(context: Context) {
        rallySessionManager = RallySessionManager(context, bluetoothManager)
        exportDir = context.filesDir
    }
    
    /**
     * These getters throw UninitializedPropertyAccessException if read before initRallyManager.
     * Because they re-read the manager on every access, they follow a replaced manager.
     */
    val rallyState get() = rallySessionManager.rallyState
    val currentSession get() = rallySessionManager.currentSession
    
    fun startRallySession(name: String? = null) {
        viewModelScope.launch {
            rallySessionManager.startSession(name)
        }
    }
    
    fun stopRallySession() {
        viewModelScope.launch {
            rallySessionManager.stopSession()
        }
    }
    
    /**
     * Unlike the rally getters, this returns an empty list instead of throwing when no manager
     * exists yet.
     */
    fun getSessionDataPoints() = 
        if (::rallySessionManager.isInitialized) {
            rallySessionManager.getSessionDataPoints()
        } else {
            emptyList()
        }
    
    /**
     * Writes the session's points as a GPX 1.1 track into the app's files folder and publishes
     * the file's path in exportedGpxPath.
     */
    fun exportSessionGPX() {
        viewModelScope.launch {
            // With no current session, nothing is written and exportedGpxPath keeps its old value.
            val session = currentSession.value ?: return@launch
            // The formatter is made for each export and pinned to UTC. For example, timestamp 0
            // becomes 1970-01-01T00:00:00Z.
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // The & must be replaced first. Otherwise the & inside &lt; would become &amp;lt;. For
            // example, A<B & C becomes A&lt;B &amp; C.
            val name = session.name.replace("&", "&amp;").replace("<", "&lt;")
            val gpx = buildString {
                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                append("<gpx version=\"1.1\" creator=\"OBD Dashboard\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                append("<trk><name>$name</name><trkseg>\n")
                for (point in getSessionDataPoints()) {
                    // Locale.US keeps a dot as the decimal mark. For example, latitude 48.85
                    // prints as 48.8500000 and altitude 35 prints as 35.0.
                    append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele>",
                        point.latitude, point.longitude, point.altitude))
                    append("<time>${utc.format(Date(point.timestamp))}</time></trkpt>\n")
                }
                append("</trkseg></trk>\n</gpx>\n")
            }
            // The name comes only from the session's start time, so exporting the same session
            // again overwrites the earlier file.
            val file = File(exportDir, "rally_${session.startTime}.gpx")
            // The write runs on the IO dispatcher. The path below is published only after
            // writeText returns, so an observer never sees a path to a half-written file.
            withContext(Dispatchers.IO) { file.writeText(gpx) }
            _exportedGpxPath.value = file.absolutePath
        }
    }
    
    // Database
    val recentDataLogs: Flow<List<DataLog>> = database.dataLogDao().getRecentLogs(100)
    /**
     * clearDTCs reads one snapshot of this flow to decide which codes to mark cleared.
     */
    val activeDTCs: Flow<List<DTCLog>> = database.dtcLogDao().getActiveDTCs()
    
    private val _isLogging = MutableStateFlow(false)
    val isLogging: StateFlow<Boolean> = _isLogging
    
    private val _pairedDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val pairedDevices: StateFlow<List<BluetoothDevice>> = _pairedDevices
    
    // Error codes tracking
    private val _activeDtcLogs = MutableStateFlow<List<DTCLog>>(emptyList())
    val activeDtcLogs: StateFlow<List<DTCLog>> = _activeDtcLogs
    
    fun loadPairedDevices() {
        viewModelScope.launch {
            val devices = bluetoothManager.getPairedDevices()
            _pairedDevices.value = devices
        }
    }
    
    fun connectToDevice(device: BluetoothDevice) {
        viewModelScope.launch {
            // Dashboard updates start only when connection and initialization succeed. On failure,
            // nothing more happens here.
            val success = bluetoothManager.connectAndInitialize(device)
            if (success) {
                bluetoothManager.startDashboardUpdates()
            }
        }
    }
    
    fun disconnect() {
        viewModelScope.launch {
            bluetoothManager.stopDashboardUpdates()
            bluetoothManager.disconnect()
        }
    }
    
    fun readDTCs() {
        viewModelScope.launch {
            // Each code read is inserted as a new row with the current time. A code that is
            // already logged gets another row.
            bluetoothManager.readStoredDTCs().forEach { logDTC(it) }
        }
    }
    
    fun clearDTCs() {
        viewModelScope.launch {
            if (bluetoothManager.clearDTCs()) {
                // The car cleared every code, so each logged, uncleared code is marked cleared.
                val clearedTime = System.currentTimeMillis()
                // distinct collapses repeated rows. For example, with P0300 logged three times and
                // P0171 once, markCleared runs twice: once per code.
                activeDTCs.first().map { it.dtcCode }.distinct().forEach {
                    database.dtcLogDao().markCleared(it, clearedTime)
                }
            }
        }
    }
    
    fun startLogging() {
        // The flag is set before the launch, so the loop's first check passes. Each call launches
        // its own loop.
        _isLogging.value = true
        viewModelScope.launch {
            // stopLogging clears the flag, which ends this loop after its current pause.
            while (_isLogging.value) {
                logDataPoint()
                delay(LOGGING_INTERVAL_MS)
            }
        }
    }
    
    fun stopLogging() {
        // Flipping the flag ends the logging loop.
        _isLogging.value = false
    }
    
    /**
     * Takes the current value of seven readings at this moment. The torque, flow, fuel-rate and
     * battery-life readings are not stored.
     */
    private suspend fun logDataPoint() {
        val dataLog = DataLog(
            timestamp = System.currentTimeMillis(),
            rpm = rpm.value,
            speed = speed.value,
            coolantTemp = coolantTemp.value,
            engineLoad = engineLoad.value,
            throttlePosition = throttlePosition.value,
            fuelLevel = fuelLevel.value,
            voltage = voltage.value
        )
        database.dataLogDao().insert(dataLog)
    }
    
    private suspend fun logDTC(code: String) {
        // The text comes from the DTCDescriptions lookup and is stored with the code.
        val description = DTCDescriptions.getDescription(code)
        val dtcLog = DTCLog(
            timestamp = System.currentTimeMillis(),
            dtcCode = code,
            description = description
        )
        database.dtcLogDao().insert(dtcLog)
    }
    
    fun clearDataLogs() {
        viewModelScope.launch {
            database.dataLogDao().deleteAll()
        }
    }
    
    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled here, so the disconnect runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            bluetoothManager.disconnect()
        }
    }
    
    /**
     * Each loop pass also spends time on the insert. So a 60-second run stores slightly fewer than
     * 60 snapshots.
     */
    companion object {
        /**
         * The pause between two logged snapshots.
         */
        private const val LOGGING_INTERVAL_MS = 1000L
    }

    class Factory(
        private val bluetoothManager: BluetoothManager,
        private val database: AppDatabase
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom accepts a request for MainViewModel or one of its supertypes. Any
            // other class ends in the exception below.
            if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                return MainViewModel(bluetoothManager, database) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
