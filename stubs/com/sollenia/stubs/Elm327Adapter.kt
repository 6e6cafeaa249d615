// Stand-in for a device these machines lack: a Bluetooth ELM327 OBD-II adapter plugged into a car.
// The adapter is paired through Robolectric's Bluetooth shadows; ShadowElm327Device hands the socket
// that the app opens to the car, which answers every command from its own state. ShadowElm327Socket
// refuses the link while the adapter is out of range and tells whether the app closed the socket.
package com.sollenia.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/**
 * The car behind the adapter. Mode 01 values are kept by their request ("010C" for RPM) in the
 * units OBDParser decodes; a PID that is absent here answers NO DATA.
 */
open class Elm327Car(
    var ignitionOn: Boolean = true,
    var voltage: Double = 12.6,
    val storedCodes: MutableList<String> = mutableListOf()
) {
    val values = mutableMapOf(
        "0104" to 20.0, "0105" to 90.0, "010C" to 800.0, "010D" to 0.0, "0111" to 15.0, "012F" to 60.0
    )
    /** An adapter out of range or powered off refuses every link. */
    var inRange = true
    /** The sockets that the app opened to this adapter. */
    val sockets = mutableListOf<ShadowElm327Socket>()
    private var echo = true
    private var spaces = true

    /** The reply to one command, without the prompt. */
    open fun answer(command: String): String {
        val cmd = command.replace(" ", "").uppercase()
        return when {
            cmd.isEmpty() -> ""
            cmd == "ATZ" -> { echo = true; spaces = true; "ELM327 v1.5" }
            cmd == "ATRV" -> String.format(java.util.Locale.US, "%.1fV", voltage)
            cmd.startsWith("ATE") -> { echo = cmd.endsWith("1"); "OK" }
            cmd.startsWith("ATS") && cmd.length == 4 -> { spaces = cmd.endsWith("1"); "OK" }
            cmd.startsWith("AT") -> "OK"
            !cmd.all { it in HEX } -> "?"
            !ignitionOn -> "UNABLE TO CONNECT"
            cmd == "03" -> frame(listOf(0x43) + (storedCodes + List((3 - storedCodes.size % 3) % 3) { "P0000" })
                .flatMap { encodeCode(it) })
            cmd == "04" -> { storedCodes.clear(); frame(listOf(0x44)) }
            cmd == "0100" -> frame(listOf(0x41, 0x00) + supportedPids())
            cmd.length == 4 && cmd.startsWith("01") -> encodePid(cmd) ?: "NO DATA"
            else -> "NO DATA"
        }
    }

    private fun frame(bytes: List<Int>) = bytes.joinToString(if (spaces) " " else "") { "%02X".format(it) }

    private fun encodeCode(code: String): List<Int> {
        val first = ("PCBU".indexOf(code[0]) shl 6) or (code[1].digitToInt(16) shl 4) or code[2].digitToInt(16)
        return listOf(first, code.substring(3).toInt(16))
    }

    /** Bit 31 of the 0100 bitmap stands for PID 01, bit 0 for PID 20. */
    private fun supportedPids(): List<Int> {
        var bits = 0L
        for (key in values.keys) {
            val pid = key.substring(2).toInt(16)
            if (pid in 1..0x20) bits = bits or (1L shl (32 - pid)) else bits = bits or 1L
        }
        return (3 downTo 0).map { ((bits shr (8 * it)) and 0xFF).toInt() }
    }

    private fun encodePid(cmd: String): String? {
        val value = values[cmd] ?: return null
        val (scale, offset, size) = SCALES[cmd] ?: return null
        val raw = ((value + offset) * scale).roundToInt()
        return frame(listOf(0x41, cmd.substring(2).toInt(16)) + (size - 1 downTo 0).map { (raw shr (8 * it)) and 0xFF })
    }

    /** Serves the app's socket from a thread that lives while the link is up. */
    fun serve(socket: BluetoothSocket) {
        val shadow = shadowOf(socket)
        val fromApp = shadow.outputStreamSink
        val toApp = shadow.inputStreamFeeder
        Thread {
            val line = StringBuilder()
            var wasConnected = false
            while (true) {
                if (socket.isConnected) wasConnected = true else if (wasConnected) break
                if (fromApp.available() == 0) { Thread.sleep(2); continue }
                val c = fromApp.read().toChar()
                if (c != '\r') { line.append(c); continue }
                val reply = answer(line.toString())
                val echoed = if (echo) "$line\r" else ""
                toApp.write("$echoed${if (reply.isEmpty()) "" else "$reply\r"}\r>".toByteArray(Charsets.US_ASCII))
                toApp.flush()
                line.clear()
            }
        }.apply { isDaemon = true; start() }
    }

    /** Pairs an adapter with this car; the app finds it among the bonded devices. */
    fun pair(name: String = "OBDII", address: String = "00:1D:A5:68:98:8B"): BluetoothDevice {
        @Suppress("DEPRECATION") val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        ShadowElm327Device.cars[address] = this
        return device
    }

    companion object {
        private const val HEX = "0123456789ABCDEF"
        /** Per PID: raw = (value + offset) * scale, in this many bytes. */
        private val SCALES = mapOf(
            "0104" to Triple(2.55, 0.0, 1), "0105" to Triple(1.0, 40.0, 1), "010C" to Triple(4.0, 0.0, 2),
            "010D" to Triple(1.0, 0.0, 1), "010E" to Triple(2.0, 64.0, 1), "010F" to Triple(1.0, 40.0, 1),
            "0110" to Triple(100.0, 0.0, 2), "0111" to Triple(2.55, 0.0, 1), "012F" to Triple(2.55, 0.0, 1),
            "0133" to Triple(1.0, 0.0, 1), "0143" to Triple(2.55, 0.0, 2), "015C" to Triple(1.0, 40.0, 1),
            "015E" to Triple(20.0, 0.0, 2)
        )
    }
}

/** Hands the socket that the app opens to the paired car (Robolectric leaves this call unshadowed). */
@Implements(BluetoothDevice::class)
class ShadowElm327Device : ShadowBluetoothDevice() {
    @org.robolectric.annotation.RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(@Suppress("UNUSED_PARAMETER") uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        cars[device.address]?.let { car ->
            car.sockets += Shadow.extract<ShadowElm327Socket>(socket).also { it.car = car }
            if (car.inRange) car.serve(socket)
        }
        return socket
    }

    companion object {
        val cars = mutableMapOf<String, Elm327Car>()
    }
}

/** The app's socket to a stand-in adapter. */
@Implements(BluetoothSocket::class)
class ShadowElm327Socket : ShadowBluetoothSocket() {
    var car: Elm327Car? = null
    @Volatile var closed = false

    @Implementation
    override fun connect() {
        if (car?.inRange == false) throw IOException("Adapter out of range")
        super.connect()
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }
}
