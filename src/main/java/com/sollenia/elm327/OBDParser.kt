package com.sollenia.elm327

/**
 * Parser para respuestas de ELM327
 * Formato típico: "41 0C 1A F8" -> RPM = ((0x1A * 256) + 0xF8) / 4
 */
object OBDParser {
    
    /**
     * command holds a display name such as "RPM", not the PID that was sent. raw keeps the cleaned
     * reply text.
     */
    data class OBDResponse(
        val command: String,
        val value: Double,
        val unit: String,
        val raw: String
    )
    
    /**
     * Returns null both for adapter errors and for PIDs with no parser. Whitespace is removed
     * first, so "NO DATA" is matched as "NODATA" and byte offsets count only hex digits.
     */
    fun parseResponse(command: String, response: String): OBDResponse? {
        // Limpiar respuesta
        val cleanResponse = response
            .replace("\\s".toRegex(), "")
            .uppercase()
        
        // Verificar si hay error
        if (cleanResponse.contains("NODATA") || 
            cleanResponse.contains("ERROR") ||
            cleanResponse.contains("?") ||
            cleanResponse.any { it !in "0123456789ABCDEF" } ||
            cleanResponse.isEmpty()) {
            // "?" is the adapter's reply to a command it could not understand. An empty reply has
            // no bytes to read, and neither has a status text such as "UNABLE TO CONNECT".
            return null
        }
        
        /**
         * Spaces are stripped from the command so "01 0C" still matches "010C".
         */
        return when (command.replace(" ", "")) {
            ELM327Commands.Mode01.ENGINE_RPM.replace(" ", "") -> parseRPM(cleanResponse)
            ELM327Commands.Mode01.VEHICLE_SPEED.replace(" ", "") -> parseSpeed(cleanResponse)
            ELM327Commands.Mode01.COOLANT_TEMP.replace(" ", "") -> parseCoolantTemp(cleanResponse)
            ELM327Commands.Mode01.ENGINE_LOAD.replace(" ", "") -> parseEngineLoad(cleanResponse)
            ELM327Commands.Mode01.THROTTLE_POSITION.replace(" ", "") -> parseThrottlePosition(cleanResponse)
            ELM327Commands.Mode01.FUEL_LEVEL.replace(" ", "") -> parseFuelLevel(cleanResponse)
            ELM327Commands.Mode01.INTAKE_AIR_TEMP.replace(" ", "") -> parseIntakeAirTemp(cleanResponse)
            ELM327Commands.Mode01.MAF_FLOW_RATE.replace(" ", "") -> parseMAFFlowRate(cleanResponse)
            ELM327Commands.Mode01.CONTROL_MODULE_VOLTAGE.replace(" ", "") -> parseControlModuleVoltage(cleanResponse)
            ELM327Commands.Mode01.ABSOLUTE_LOAD.replace(" ", "") -> parseAbsoluteLoad(cleanResponse)
            ELM327Commands.Mode01.ENGINE_OIL_TEMP.replace(" ", "") -> parseEngineOilTemp(cleanResponse)
            ELM327Commands.Mode01.FUEL_RATE.replace(" ", "") -> parseFuelRate(cleanResponse)
            ELM327Commands.Mode01.TIMING_ADVANCE.replace(" ", "") -> parseTimingAdvance(cleanResponse)
            ELM327Commands.Mode01.BAROMETRIC_PRESSURE.replace(" ", "") -> parseBarometricPressure(cleanResponse)
            else -> {
                // PIDs sin constante en ELM327Commands
                when(command.replace(" ", "")) {
                    "015B" -> parseHybridBatteryLife(cleanResponse)
                    "0161" -> parseDriverDemandTorque(cleanResponse)
                    "0162" -> parseActualEngineTorque(cleanResponse)
                    "0163" -> parseEngineReferenceTorque(cleanResponse)
                    "0147" -> parseThrottlePositionB(cleanResponse)
                    "0149" -> parseAcceleratorPedalD(cleanResponse)
                    "014A" -> parseAcceleratorPedalE(cleanResponse)
                    "014B" -> parseAcceleratorPedalF(cleanResponse)
                    else -> null
                }
            }
        }
    }
    
    private fun parseRPM(response: String): OBDResponse {
        // Formato: 41 0C XX XX
        val bytes = extractBytes(response, 2)
        // Example: "410C1AF8" gives bytes 26 and 248, so (26 * 256 + 248) / 4 = 1726.0 RPM.
        val rpm = ((bytes[0] * 256) + bytes[1]) / 4.0
        return OBDResponse("RPM", rpm, "RPM", response)
    }
    
    private fun parseSpeed(response: String): OBDResponse {
        // Formato: 41 0D XX
        val speed = extractBytes(response, 1)[0].toDouble()
        return OBDResponse("Speed", speed, "km/h", response)
    }
    
    private fun parseCoolantTemp(response: String): OBDResponse {
        // Formato: 41 05 XX, valor real = XX - 40
        val temp = extractBytes(response, 1)[0].toDouble() - 40
        return OBDResponse("Coolant Temp", temp, "°C", response)
    }
    
    private fun parseEngineLoad(response: String): OBDResponse {
        // Formato: 41 04 XX, valor = XX * 100 / 255
        val load = extractBytes(response, 1)[0].toDouble() * 100 / 255
        // Example: 255 gives 100%, and 128 gives about 50.2%.
        return OBDResponse("Engine Load", load, "%", response)
    }
    
    private fun parseThrottlePosition(response: String): OBDResponse {
        // Formato: 41 11 XX, valor = XX * 100 / 255
        val throttle = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Throttle", throttle, "%", response)
    }
    
    private fun parseFuelLevel(response: String): OBDResponse {
        // Formato: 41 2F XX, valor = XX * 100 / 255
        val fuel = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Fuel Level", fuel, "%", response)
    }
    
    private fun parseIntakeAirTemp(response: String): OBDResponse {
        // Formato: 41 0F XX, valor = XX - 40
        val temp = extractBytes(response, 1)[0].toDouble() - 40
        return OBDResponse("Intake Air Temp", temp, "°C", response)
    }
    
    private fun parseMAFFlowRate(response: String): OBDResponse {
        // Formato: 41 10 XX XX, valor = ((XX*256) + XX) / 100
        val bytes = extractBytes(response, 2)
        // Example: bytes 0x01 0xF4 = 500, giving 5.00 g/s.
        val maf = ((bytes[0] * 256) + bytes[1]) / 100.0
        return OBDResponse("MAF", maf, "g/s", response)
    }
    
    private fun parseControlModuleVoltage(response: String): OBDResponse {
        // Formato: 41 42 XX XX, valor = ((XX*256) + XX) / 1000
        val bytes = extractBytes(response, 2)
        // Example: bytes 0x30 0xD4 = 12500, giving 12.5 V.
        val voltage = ((bytes[0] * 256) + bytes[1]) / 1000.0
        return OBDResponse("Voltage", voltage, "V", response)
    }
    
    private fun parseEngineOilTemp(response: String): OBDResponse {
        // Formato: 41 5C XX, valor = XX - 40
        val temp = extractBytes(response, 1)[0].toDouble() - 40
        return OBDResponse("Oil Temp", temp, "°C", response)
    }
    
    private fun parseFuelRate(response: String): OBDResponse {
        // Formato: 41 5E XX XX, valor = ((XX*256) + XX) / 20
        val bytes = extractBytes(response, 2)
        // Example: bytes 0x00 0x64 = 100, giving 5.0 L/h.
        val rate = ((bytes[0] * 256) + bytes[1]) / 20.0
        return OBDResponse("Fuel Rate", rate, "L/h", response)
    }
    
    private fun parseTimingAdvance(response: String): OBDResponse {
        // Formato: 41 0E XX, valor = XX / 2 - 64
        val advance = extractBytes(response, 1)[0].toDouble() / 2 - 64
        // Example: byte 0x94 = 148 gives 148 / 2 - 64 = 10.0°. The range is -64 to 63.5.
        return OBDResponse("Timing Advance", advance, "°", response)
    }
    
    private fun parseBarometricPressure(response: String): OBDResponse {
        // Formato: 41 33 XX
        val pressure = extractBytes(response, 1)[0].toDouble()
        return OBDResponse("Barometric", pressure, "kPa", response)
    }
    
    /**
     * Reads count bytes after the first four hex digits, which assumes the reply starts with "41"
     * plus the PID and has no header. Callers index the result directly, so the reply must carry
     * at least count data bytes.
     */
    private fun extractBytes(response: String, count: Int): List<Int> {
        val bytes = mutableListOf<Int>()
        
        // Saltar los primeros 4 caracteres (41 + PID)
        var index = 4
        
        for (i in 0 until count) {
            // A short reply yields fewer than count bytes. The list is not padded.
            if (index + 2 <= response.length) {
                val hex = response.substring(index, index + 2)
                // toInt(16) throws NumberFormatException on any non-hex pair.
                bytes.add(hex.toInt(16))
                index += 2
            }
        }
        
        return bytes
    }
    
    /**
     * Parsear respuesta de DTCs (Diagnostic Trouble Codes)
     */
    fun parseDTCs(response: String): List<String> {
        val cleanResponse = response
            .replace("\\s".toRegex(), "")
            .uppercase()
        
        // A reply with no codes gives an empty list, not null.
        if (cleanResponse.contains("NODATA") || cleanResponse.isEmpty()) {
            return emptyList()
        }
        
        val dtcs = mutableListOf<String>()
        
        // Formato típico: 43 XX XX XX XX...
        // Cada DTC son 2 bytes
        var data = if (cleanResponse.startsWith("43") || cleanResponse.startsWith("47")) {
            // Drops the mode reply byte, 43 for stored and 47 for pending codes. Any other reply
            // is decoded from its first character.
            cleanResponse.substring(2)
        } else {
            cleanResponse
        }
        
        var i = 0
        // Codes are read in steps of 4 hex digits. A trailing run shorter than 4 is ignored.
        while (i + 4 <= data.length) {
            val dtcBytes = data.substring(i, i + 4)
            // "0000" marca el fin de la lista de códigos
            if (dtcBytes == "0000") break
            val dtc = decodeDTC(dtcBytes)
            if (dtc.isNotEmpty()) {
                dtcs.add(dtc)
            }
            i += 4
        }
        
        return dtcs
    }
    
    private fun decodeDTC(hex: String): String {
        if (hex.length != 4) return ""
        
        // The letter and first two digits come from bits of the first byte. The second byte is
        // copied as its two hex characters, already uppercased by the caller.
        val firstByte = hex.substring(0, 2).toInt(16)
        val secondByte = hex.substring(2, 4)
        
        // Determinar prefijo (P, C, B, U)
        val prefix = when ((firstByte and 0xC0) shr 6) {
            // Example: "0133" has first byte 0x01. Its top two bits are 0, giving P. Bits 5-4 give
            // 0 and the low nibble gives 1. Appending "33" gives "P0133".
            0 -> "P"
            1 -> "C"
            2 -> "B"
            3 -> "U"
            else -> "P"
        }
        
        val digit1 = (firstByte and 0x30) shr 4
        val digit2 = (firstByte and 0x0F).toString(16).uppercase()
        
        return "$prefix$digit1$digit2$secondByte"
    }
    
    /**
     * Parsear voltaje del ADC (ATRV)
     */
    fun parseVoltage(response: String): Double? {
        val cleaned = response
            .replace("\\s".toRegex(), "")
            .replace("V", "")
        
        // "12.5V" becomes 12.5. Any other leftover text returns null, and only an uppercase V is
        // removed.
        return cleaned.toDoubleOrNull()
    }

    private fun parseHybridBatteryLife(response: String): OBDResponse {
        // PID 5B: Hybrid/EV Battery Pack Remaining Life
        // Formato: 41 5B XX
        // Fórmula: XX * 100 / 255
        val life = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Battery Life", life, "%", response)
    }

    private fun parseDriverDemandTorque(response: String): OBDResponse {
        // PID 61: Driver's demand engine - percent torque
        // Formato: 41 61 XX - Byte A: Torque de demanda del conductor
        // Fórmula: XX - 125 (valor en %)
        val torque = extractBytes(response, 1)[0].toDouble() - 125
        // A byte of 125 means 0%, so the range is -125 to 130%.
        return OBDResponse("Demand Torque", torque, "%", response)
    }

    private fun parseActualEngineTorque(response: String): OBDResponse {
        // PID 62: Actual engine - percent torque
        // Formato: 41 62 XX - Byte A: Torque real del motor
        // Fórmula: XX - 125 (valor en %)
        val torque = extractBytes(response, 1)[0].toDouble() - 125
        return OBDResponse("Engine Torque", torque, "%", response)
    }

    private fun parseEngineReferenceTorque(response: String): OBDResponse {
        // PID 63: Engine reference torque
        // Formato: 41 63 XX XX - Bytes A-B: Torque de referencia del motor
        // Fórmula: (XX * 256) + XX (valor en Nm)
        val bytes = extractBytes(response, 2)
        // No scaling is applied: bytes 0x01 0x2C give 300 Nm.
        val torque = (bytes[0] * 256) + bytes[1]
        return OBDResponse("Reference Torque", torque.toDouble(), "Nm", response)
    }
    
    private fun parseThrottlePositionB(response: String): OBDResponse {
        // PID 47: Absolute throttle position B
        // Fórmula: XX * 100 / 255
        val throttle = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Throttle B", throttle, "%", response)
    }
    
    private fun parseAcceleratorPedalD(response: String): OBDResponse {
        // PID 49: Accelerator pedal position D
        val pedal = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Pedal Pos D", pedal, "%", response)
    }
    
    private fun parseAcceleratorPedalE(response: String): OBDResponse {
        // PID 4A: Accelerator pedal position E
        val pedal = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Pedal Pos E", pedal, "%", response)
    }

    private fun parseAcceleratorPedalF(response: String): OBDResponse {
        // PID 4B: Accelerator pedal position F
        val pedal = extractBytes(response, 1)[0].toDouble() * 100 / 255
        return OBDResponse("Pedal Pos F", pedal, "%", response)
    }

    private fun parseAbsoluteLoad(response: String): OBDResponse {
        // PID 43: Absolute load value
        // Formato: 41 43 XX XX
        // Fórmula: ((XX * 256) + XX) * 100 / 255
        val bytes = extractBytes(response, 2)
        // Two bytes let the value pass 100: 0x01 0x00 = 256 gives about 100.4%.
        val load = ((bytes[0] * 256) + bytes[1]) * 100.0 / 255
        return OBDResponse("Absolute Load", load, "%", response)
    }
}
