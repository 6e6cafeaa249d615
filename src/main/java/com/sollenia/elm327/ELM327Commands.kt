/*
 * Holds the command strings sent to an ELM327 adapter: AT setup commands, Mode 01 PID requests,
 * DTC modes and Mode 09 requests, plus three fixed lists built from them. OBDParser.parseResponse
 * matches a sent command, spaces removed, against these Mode01 values to pick its decoder, so
 * changing a value changes which decoder handles it.
 */
package com.sollenia.elm327

/**
 * Comandos ELM327 (standard OBD-II Mode 01)
 */
object ELM327Commands {
    
    // Comandos de sistema ELM327
    const val RESET = "ATZ"
    const val ECHO_OFF = "ATE0"
    const val LINEFEED_OFF = "ATL0"
    const val SPACES_OFF = "ATS0"
    /**
     * Headers must stay off because OBDParser.extractBytes reads data from the fifth hex
     * character, assuming replies start with 41 and the PID, as in "410C1AF8".
     */
    const val HEADERS_OFF = "ATH0"
    const val ADAPTIVE_TIMING = "ATAT1"
    const val SET_TIMEOUT = "ATST32"
    const val AUTO_PROTOCOL = "ATSP0"
    /**
     * The reply goes to OBDParser.parseVoltage, which turns "12.6V" into 12.6.
     */
    const val GET_VOLTAGE = "ATRV"
    const val GET_PROTOCOL = "ATDPN"
    
    // Comandos OBD-II Mode 01 (PIDs)
    object Mode01 {
        /**
         * Decoded as (A*256+B)/4: "41 0C 1A F8" gives (26*256+248)/4 = 1726 RPM.
         */
        const val ENGINE_RPM = "010C"
        const val VEHICLE_SPEED = "010D"
        const val COOLANT_TEMP = "0105"
        const val ENGINE_LOAD = "0104"
        const val THROTTLE_POSITION = "0111"
        const val MAF_FLOW_RATE = "0110"
        const val INTAKE_AIR_TEMP = "010F"
        const val FUEL_LEVEL = "012F"
        const val BAROMETRIC_PRESSURE = "0133"
        const val CONTROL_MODULE_VOLTAGE = "0142"
        const val ABSOLUTE_LOAD = "0143"
        const val ENGINE_OIL_TEMP = "015C"
        const val FUEL_RATE = "015E"
        const val FUEL_INJECTION_TIMING = "015D"
        const val TIMING_ADVANCE = "010E"
    }
    
    // DTC Commands
    const val GET_STORED_DTCS = "03"
    const val CLEAR_DTCS = "04"
    /**
     * parseDTCs drops a leading "43" or "47", then reads 4-character codes until "0000".
     */
    const val GET_PENDING_DTCS = "07"
    
    // Vehicle Info
    object Mode09 {
        const val VIN = "0902"
        const val CALIBRATION_ID = "0904"
    }
    
    // Standard init sequence for ELM327
    fun getInitSequence(): List<String> = listOf(
        RESET,
        ECHO_OFF,
        LINEFEED_OFF,
        SPACES_OFF,
        HEADERS_OFF,
        ADAPTIVE_TIMING,
        SET_TIMEOUT,
        AUTO_PROTOCOL
    )
    
    // Commands that should be queried continuously for dashboard
    fun getDashboardCommands(): List<String> = listOf(
        Mode01.ENGINE_RPM,
        Mode01.VEHICLE_SPEED,
        Mode01.COOLANT_TEMP,
        Mode01.ENGINE_LOAD,
        Mode01.THROTTLE_POSITION,
        Mode01.FUEL_LEVEL
    )
    
    // Extended commands for V8 vehicles
    fun getV8Commands(): List<String> = listOf(
        Mode01.INTAKE_AIR_TEMP,
        Mode01.MAF_FLOW_RATE,
        Mode01.ABSOLUTE_LOAD,
        Mode01.BAROMETRIC_PRESSURE,
        Mode01.ENGINE_OIL_TEMP,
        Mode01.FUEL_RATE,
        Mode01.TIMING_ADVANCE
    )
}
