/*
 * Maps diagnostic trouble code strings to fixed English descriptions through a single in-memory
 * lookup table. The table is built once, when the object is first used, and never changes
 * afterwards; callers pass a code and get back its text or a fallback.
 */
package com.sollenia.data

object DTCDescriptions {
    /**
     * Keys must match exactly, including case, because lookup is a plain map get, so "p0300" or "
     * P0300" with a leading space finds no entry. Only the listed codes resolve, and the C and B
     * groups hold a single entry each.
     */
    private val descriptions = mapOf(
        // P0 - Powertrain Codes
        "P0000" to "No fault",
        "P0100" to "Mass Air Flow Circuit Malfunction",
        "P0101" to "Mass Air Flow Circuit Range/Performance",
        "P0102" to "Mass Air Flow Circuit Low",
        "P0103" to "Mass Air Flow Circuit High",
        "P0116" to "Engine Coolant Temperature Circuit Range/Performance",
        "P0117" to "Engine Coolant Temperature Circuit Low",
        "P0118" to "Engine Coolant Temperature Circuit High",
        "P0171" to "System Too Lean (Bank 1)",
        "P0172" to "System Too Rich (Bank 1)",
        "P0174" to "System Too Lean (Bank 2)",
        "P0175" to "System Too Rich (Bank 2)",
        "P0300" to "Random/Multiple Cylinder Misfire Detected",
        "P0301" to "Cylinder 1 Misfire Detected",
        "P0302" to "Cylinder 2 Misfire Detected",
        "P0303" to "Cylinder 3 Misfire Detected",
        "P0304" to "Cylinder 4 Misfire Detected",
        "P0305" to "Cylinder 5 Misfire Detected",
        "P0306" to "Cylinder 6 Misfire Detected",
        "P0420" to "Catalyst System Efficiency Below Threshold (Bank 1)",
        "P0430" to "Catalyst System Efficiency Below Threshold (Bank 2)",
        "P0440" to "Evaporative Emission Control System Malfunction",
        "P0442" to "Evaporative Emission Control System Leak Detected (Small Leak)",
        "P0455" to "Evaporative Emission Control System Leak Detected (Large Leak)",
        "P0500" to "Vehicle Speed Sensor Malfunction",
        "P0505" to "Idle Control System Malfunction",
        "P0700" to "Transmission Control System Malfunction",
        "P0715" to "Input/Turbine Speed Sensor Circuit Malfunction",
        "P0720" to "Output Speed Sensor Circuit Malfunction",
        "P0740" to "Torque Converter Clutch Circuit Malfunction",
        
        // C0 - Chassis Codes
        "C0000" to "No fault",
        
        // B0 - Body Codes
        "B0000" to "No fault",
        
        // U0 - Network Codes
        "U0000" to "No fault",
        "U0100" to "Lost Communication With ECM/PCM",
        "U0101" to "Lost Communication With TCM",
        "U0155" to "Lost Communication With Instrument Panel Control Module"
    )
    
    fun getDescription(code: String): String {
        // Never returns null: any key missing from the map yields the fixed fallback text, so
        // "P0301" gives the cylinder 1 text while "P0307" gives "Unknown fault code".
        return descriptions[code] ?: "Unknown fault code"
    }
}
