package com.sollenia.bluetooth

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.sollenia.elm327.ELM327Commands
import com.sollenia.elm327.OBDParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * High-level Bluetooth OBD manager that handles:
 * - Connection lifecycle
 * - ELM327 initialization
 * - Periodic data polling for the dashboard
 * - DTC reading and clearing
 *
 * Exposes all data as StateFlows.
 */
class BluetoothManager {

    private val connection = OBDConnection()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var dashboardJob: Job? = null

    // Connection state (forwarded from OBDConnection)
    val connectionState: StateFlow<OBDConnection.ConnectionState> = connection.connectionState
    val errorMessage: StateFlow<String?> = connection.errorMessage

    // Live dashboard data
    private val _rpm = MutableStateFlow(0.0)
    val rpm: StateFlow<Double> = _rpm

    private val _speed = MutableStateFlow(0.0)
    val speed: StateFlow<Double> = _speed

    private val _coolantTemp = MutableStateFlow(0.0)
    val coolantTemp: StateFlow<Double> = _coolantTemp

    private val _engineLoad = MutableStateFlow(0.0)
    val engineLoad: StateFlow<Double> = _engineLoad

    private val _throttlePosition = MutableStateFlow(0.0)
    val throttlePosition: StateFlow<Double> = _throttlePosition

    private val _fuelLevel = MutableStateFlow(0.0)
    val fuelLevel: StateFlow<Double> = _fuelLevel

    private val _voltage = MutableStateFlow(0.0)
    val voltage: StateFlow<Double> = _voltage

    private val _batteryLife = MutableStateFlow(0.0)
    val batteryLife: StateFlow<Double> = _batteryLife

    private val _demandTorque = MutableStateFlow(0.0)
    val demandTorque: StateFlow<Double> = _demandTorque

    private val _engineTorque = MutableStateFlow(0.0)
    val engineTorque: StateFlow<Double> = _engineTorque

    private val _mafFlowRate = MutableStateFlow(0.0)
    val mafFlowRate: StateFlow<Double> = _mafFlowRate

    private val _fuelRate = MutableStateFlow(0.0)
    val fuelRate: StateFlow<Double> = _fuelRate

    // Transient status message for the UI. Set during connect/handshake,
    // cleared on a successful handshake and on disconnect.
    private val _statusText = MutableStateFlow<String?>(null)
    val statusText: StateFlow<String?> = _statusText

    // Stored DTCs
    private val _storedDTCs = MutableStateFlow<List<String>>(emptyList())
    val storedDTCs: StateFlow<List<String>> = _storedDTCs

    /**
     * Get paired Bluetooth devices for device selection.
     */
    suspend fun getPairedDevices(): List<BluetoothDevice> {
        return connection.getPairedDevices()
    }

    /**
     * Connect to OBD device and initialize ELM327.
     */
    suspend fun connectAndInitialize(device: BluetoothDevice): Boolean {
        // A failed Bluetooth connect returns false before any AT command is sent, so the adapter
        // is never touched without a link.
        val connected = connection.connect(device)
        if (!connected) return false
        val autoReady = initializeELM327()
        if (!autoReady) {
            // Bluetooth is up, but the car isn't yet answering on its bus.
            _statusText.value = "Bluetooth hangt, maar de auto-bus is nog niet klaar. " +
                "Contactsleutel AAN laten en even wachten."
        }
        // This returns true even when the handshake reported a dead bus or threw. The link stays
        // open, and statusText carries the explanation for the user.
        return true
    }

    /**
     * Initialize the ELM327 adapter with standard AT commands.
     *
     * Setup goes first; then we let the adapter auto-detect the car's protocol
     * and verify it with a real "0100" (supported-PIDs) query. Result:
     *  - true  : "0100" answered or stayed empty -> dashboard can start
     *  - false : the car bus reported an error, or initialization failed
     */
    private suspend fun initializeELM327(): Boolean {
        try {
            Log.d(TAG, "Initializing ELM327...")
            _statusText.value = "Adapter initialiseren…"
            // The reset gets a longer 5000 ms timeout, and the 1500 ms pause lets the adapter
            // reboot before the setup commands arrive.
            connection.sendCommand("ATZ", OBDConnection.RESET_TIMEOUT_MS) // Reset
            delay(1500)

            // Essential setup
            for (cmd in listOf(
                "ATE0",      // Echo off
                "ATL0",      // Linefeeds off
                "ATS0",      // Spaces off
                "ATH0",      // Headers off
                "ATAT1",     // Adaptive timing
                "ATST32",    // Response timeout
                "ATSP0"      // Auto protocol
            )) {
                // Setup replies are only logged. A bad or empty answer to one AT command does not
                // stop the rest of the setup.
                val response = connection.sendCommand(cmd)
                Log.d(TAG, "$cmd -> $response")
                delay(120)
            }

            // Battery voltage
            val voltageResp = connection.sendCommand("ATRV")
            // If the voltage can't be parsed, the previous voltage value is kept rather than reset
            // to 0.
            OBDParser.parseVoltage(voltageResp)?.let { _voltage.value = it }
            Log.d(TAG, "Adapter voltage: $voltageResp")

            // Auto-detect the car's protocol and verify with a real query.
            // An empty answer does not abort the connection; the dashboard
            // tries anyway.
            _statusText.value = "Protocol zoeken op de OBD-bus…"
            // The first "0100" triggers the ATSP0 protocol search, which can take far longer than
            // a normal query, hence the 20000 ms timeout.
            val probe = connection.sendCommand("0100", timeoutMs = OBDConnection.PROTOCOL_TIMEOUT_MS)
            Log.d(TAG, "0100 -> $probe")
            // Uppercasing makes the error-marker match case-insensitive.
            val upper = probe.uppercase()
            val definitivelyDead = upper.contains("UNABLE") ||
                upper.contains("BUSERROR") ||
                upper.contains("CAN ERROR")
            // The error markers are checked before the blank test, so only a non-empty error reply
            // yields false.
            return when {
                definitivelyDead -> {
                    // The car isn't responding. Keep the link open
                    // but signal the caller so they can inform the user.
                    _statusText.value = "Adapter verbonden, auto antwoordt niet. " +
                        "Zet contactsleutel AAN (motor mag uit)."
                    false
                }
                // A blank reply counts as ready. The dashboard loop then retries the bus on its
                // own.
                probe.isBlank() -> {
                    // No answer at handshake: still report ready.
                    _statusText.value = "Adapter verbonden. Eerste bus-init duurde te lang — dashboard probeert verder."
                    true
                }
                else -> {
                    // The status text is cleared only when the car actually answered.
                    _statusText.value = null
                    Log.d(TAG, "ELM327 ready")
                    true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Initialization error", e)
            _statusText.value = "Init-fout: ${e.message}"
            return false
        }
    }

    /**
     * Start the dashboard data polling loop.
     * Reads PIDs continuously at a fixed interval.
     */
    fun startDashboardUpdates() {
        // Cancelling first keeps at most one polling loop running, so a second call replaces the
        // loop instead of doubling it.
        dashboardJob?.cancel()
        dashboardJob = scope.launch {
            // The loop also stops by itself when the link drops. In that case dashboardJob still
            // points at the finished job.
            while (isActive && connection.isConnected()) {
                try {
                    updateDashboardData()
                } catch (e: Exception) {
                    Log.e(TAG, "Dashboard update error", e)
                    // After a failed pass this 2000 ms adds to the normal cycle delay, giving 3500
                    // ms before the next pass.
                    delay(2000)
                }
                // The 1500 ms is counted after a whole pass, not as a fixed period. With N PIDs,
                // one pass takes the reply times plus N × 80 ms.
                delay(DASHBOARD_CYCLE_MS) // Update interval: 1.5 seconds
            }
        }
    }

    /**
     * Stop the dashboard polling loop.
     */
    fun stopDashboardUpdates() {
        dashboardJob?.cancel()
        dashboardJob = null
    }

    /**
     * Read all dashboard PIDs and update state flows.
     *
     * PIDs are not skipped based on value==0: for values like RPM or Speed,
     * 0 is a valid reading.
     */
    private suspend fun updateDashboardData() {
        // Voltage via ATRV
        val voltageResp = connection.sendCommand("ATRV")
        OBDParser.parseVoltage(voltageResp)?.let { _voltage.value = it }

        for (cmd in ELM327Commands.getDashboardCommands()) {
            // Checking before every PID lets a disconnect end the pass early instead of waiting
            // out the remaining timeouts.
            if (!connection.isConnected()) return
            try {
                // Allow up to 20 s per PID.
                val response = connection.sendCommand(cmd, timeoutMs = OBDConnection.PROTOCOL_TIMEOUT_MS)
                val data = OBDParser.parseResponse(cmd, response)

                if (data != null) {
                    // A null parse or an unlisted command name leaves the flow at its last value.
                    when (data.command) {
                        "RPM" -> _rpm.value = data.value
                        "Speed" -> _speed.value = data.value
                        "Coolant Temp" -> _coolantTemp.value = data.value
                        "Engine Load" -> _engineLoad.value = data.value
                        "Throttle" -> _throttlePosition.value = data.value
                        "Fuel Level" -> _fuelLevel.value = data.value
                        "Demand Torque" -> _demandTorque.value = data.value
                        "Engine Torque" -> _engineTorque.value = data.value
                        "MAF" -> _mafFlowRate.value = data.value
                        "Fuel Rate" -> _fuelRate.value = data.value
                        "Battery Life" -> _batteryLife.value = data.value
                    }
                }
            } catch (e: Exception) {
                // A failing PID is logged and the pass continues with the next one.
                Log.e(TAG, "Error reading $cmd", e)
            }
            delay(PID_GAP_MS) // Small delay between queries
        }
    }

    /**
     * Read Stored Diagnostic Trouble Codes.
     */
    suspend fun readStoredDTCs(): List<String> {
        return try {
            val response = connection.sendCommand("03", timeoutMs = OBDConnection.PROTOCOL_TIMEOUT_MS)
            val dtcs = OBDParser.parseDTCs(response)
            // The stored list is replaced only after a successful parse. On an exception the
            // caller gets an empty list, but the flow keeps its old codes.
            _storedDTCs.value = dtcs
            dtcs
        } catch (e: Exception) {
            Log.e(TAG, "Error reading DTCs", e)
            emptyList()
        }
    }

    /**
     * Clear all Diagnostic Trouble Codes (Mode 04).
     * WARNING: This will reset the check engine light.
     */
    suspend fun clearDTCs(): Boolean {
        return try {
            val response = connection.sendCommand("04")
            // Success requires a non-empty reply with no "ERROR" in any case.
            val success = response.isNotBlank() && !response.contains("ERROR", ignoreCase = true)
            if (success) {
                _storedDTCs.value = emptyList()
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing DTCs", e)
            false
        }
    }

    /**
     * Disconnect from OBD device.
     */
    suspend fun disconnect() {
        // Polling is stopped before the connection closes, so the loop doesn't keep sending
        // commands on a closing link.
        stopDashboardUpdates()
        connection.disconnect()
        _statusText.value = null
    }

    /**
     * Check if connected.
     */
    fun isConnected(): Boolean = connection.isConnected()

    /**
     * Poll the PIDs from ELM327Commands.getV8Commands(). Results are written into
     * the dashboard StateFlows, mapped per field.
     */
    suspend fun updateHybridData() {
        // This writes into the same flows as the dashboard pass, so whichever runs last sets the
        // shown value. Nothing in this class calls it.
        for (cmd in ELM327Commands.getV8Commands()) {
            if (!connection.isConnected()) return
            try {
                val response = connection.sendCommand(cmd, timeoutMs = OBDConnection.PROTOCOL_TIMEOUT_MS)
                val data = OBDParser.parseResponse(cmd, response)
                if (data != null) {
                    when (data.command) {
                        // Map V8 PIDs onto the dashboard fields.
                        "Intake Air Temp"  -> _coolantTemp.value = data.value
                        "Absolute Load"    -> _engineLoad.value = data.value
                        "MAF"              -> _mafFlowRate.value = data.value
                        "Timing Advance"   -> _demandTorque.value = data.value
                        "Oil Temp"         -> _batteryLife.value = data.value
                        "Barometric"       -> _engineTorque.value = data.value
                        "Fuel Rate"        -> _fuelRate.value = data.value
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading V8 PID $cmd", e)
            }
            delay(PID_GAP_MS)
        }
    }

    companion object {
        /**
         * The pause after each full dashboard pass.
         */
        private const val DASHBOARD_CYCLE_MS = 1500L
        /**
         * The pause between consecutive PID queries.
         */
        private const val PID_GAP_MS = 80L
        private const val TAG = "BluetoothManager"
    }
}
