/*
 * Manages one Bluetooth RFCOMM link to an ELM327-style adapter and exchanges text commands over
 * it. connect opens a socket through openSocket, keeps the socket and its streams in shared
 * fields, clears stale input, and publishes progress through the connectionState and errorMessage
 * flows. sendCommand writes a CR-terminated command, and readResponse polls the input until a '>'
 * prompt arrives, then strips status words and whitespace. connect must succeed before
 * sendCommand, or sendCommand throws "Not connected".
 */
package com.sollenia.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OBDConnection {
    companion object {
        private const val TAG = "OBDConnection"
        /**
         * This is the Serial Port Profile UUID. The first two socket attempts in openSocket look
         * it up through SDP.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        const val RESET_TIMEOUT_MS = 5000L
        /** Default per-command read timeout used when callers don't specify one. */
        const val DEFAULT_TIMEOUT_MS = 8000L
        /** Extended timeout for commands that take longer to answer. */
        const val PROTOCOL_TIMEOUT_MS = 20000L
    }

    /**
     * ERROR comes from a failed connect or from a non-timeout socket error in sendCommand.
     * DISCONNECTED is only set at start and by disconnect.
     */
    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, ERROR
    }

    /**
     * These three fields are set together by connect and cleared together by closeQuietly. Code
     * that reads or replaces them holds ioMutex.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * Serializes ALL socket I/O (connect, disconnect and sendCommand
     * reads/writes including drainInput flushes), so concurrent callers
     * can't consume each other's responses.
     */
    private val ioMutex = Mutex()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Returns an empty list when there is no adapter or when the lookup throws, for example on a
     * permission error.
     */
    suspend fun getPairedDevices(): List<BluetoothDevice> = withContext(Dispatchers.IO) {
        try {
            @Suppress("DEPRECATION")
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting paired devices", e)
            emptyList()
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun connect(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            try {
                _connectionState.value = ConnectionState.CONNECTING
                _errorMessage.value = null
                Log.d(TAG, "Connecting to ${device.name} (${device.address})")

                // Drops any earlier socket so reconnecting never leaves the old link open. An
                // active discovery scan slows RFCOMM connects, so it is cancelled first.
                closeQuietly()
                BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()

                val socket = openSocket(device)
                // Kept before connecting, so a failed connect closes it below.
                bluetoothSocket = socket
                socket.connect()

                inputStream = socket.inputStream
                outputStream = socket.outputStream
                if (inputStream == null || outputStream == null) {
                    throw IOException("Failed to get input/output streams")
                }
                // Drain anything the adapter pushed right after the socket opened.
                drainInput()
                // Send a CR to flush any pending state, then drain again.
                try {
                    outputStream?.write("\r".toByteArray())
                    outputStream?.flush()
                    // The 200 ms pause gives the adapter time to answer the CR before the second
                    // drain. Anything that arrives later is cleared by the drain at the start of
                    // sendCommand.
                    Thread.sleep(200)
                    drainInput()
                } catch (_: Exception) { /* best-effort */ }
                Log.d(TAG, "Bluetooth socket connected")
                _connectionState.value = ConnectionState.CONNECTED
                true
            } catch (e: Exception) {
                Log.e(TAG, "Connection failed", e)
                _errorMessage.value = "Connection failed: ${e.message}"
                _connectionState.value = ConnectionState.ERROR
                closeQuietly()
                false
            }
        }
    }

    /**
     * Try the SDP-declared insecure and secure sockets first, then fall
     * through to the hidden channel-1 createRfcommSocket fallback.
     */
    @SuppressLint("MissingPermission")
    private fun openSocket(device: BluetoothDevice): BluetoothSocket {
        // The attempts run in order and the first one that returns wins. The last attempt calls
        // createRfcommSocket by reflection on RFCOMM channel 1, with no SDP lookup.
        val attempts = listOf<() -> BluetoothSocket>(
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            {
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            }
        )
        var lastError: Exception? = null
        for (attempt in attempts) {
            try {
                return attempt()
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Socket create attempt failed: ${e.message}")
            }
        }
        // If all three attempts fail, the exception thrown is the one from the reflection attempt.
        throw lastError ?: IOException("Could not create RFCOMM socket")
    }

    /**
     * This sets DISCONNECTED even when no socket was open. It leaves errorMessage unchanged.
     */
    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            ioMutex.withLock {
                closeQuietly()
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        }
    }

    /**
     * Send an ELM327 command and read the response up to the `>` prompt
     * terminator. The mutex serialises write+read so a parallel caller
     * can't see (or drop) another caller's response.
     */
    suspend fun sendCommand(command: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS): String =
        withContext(Dispatchers.IO) {
            ioMutex.withLock {
                // These checks sit outside the try, so a missing connection throws without
                // changing the state to ERROR.
                val outStream = outputStream ?: throw IOException("Not connected")
                val inStream = inputStream ?: throw IOException("Not connected")
                val socket = bluetoothSocket
                if (socket == null || !socket.isConnected) {
                    throw IOException("Socket closed")
                }
                try {
                    // Clear anything the previous command left in the buffer.
                    drainInput()
                    // Only the trimmed text is sent. For example, " 010C " goes out as the bytes
                    // "010C\r", while the log shows the untrimmed command.
                    val trimmed = command.trim()
                    Log.d(TAG, "Sending: $command")
                    outStream.write((trimmed + "\r").toByteArray(Charsets.US_ASCII))
                    outStream.flush()
                    val response = readResponse(inStream, timeoutMs)
                    Log.d(TAG, "Received: $response")
                    response
                } catch (e: IOException) {
                    // A timeout keeps the socket open and yields an empty
                    // response; other socket errors still propagate.
                    if (e.message?.contains("timeout", ignoreCase = true) == true) {
                        Log.w(TAG, "Timeout for $command — keeping socket")
                        ""
                    } else {
                        Log.e(TAG, "Socket error sending $command", e)
                        _connectionState.value = ConnectionState.ERROR
                        _errorMessage.value = "Communication error: ${e.message}"
                        throw e
                    }
                }
            }
        }

    private fun drainInput() {
        val inStream = inputStream ?: return
        try {
            // Non-blocking drain — only consume what's already buffered.
            while (inStream.available() > 0) {
                inStream.read()
            }
        } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * Polls available() instead of blocking on read, so the elapsed-time check runs at least every
     * 15 ms. A read happens only when bytes are already buffered.
     */
    private fun readResponse(inStream: InputStream, timeoutMs: Long): String {
        val buffer = StringBuilder()
        val tempBuffer = ByteArray(1024)
        val start = System.currentTimeMillis()

        while (System.currentTimeMillis() - start <= timeoutMs) {
            if (inStream.available() > 0) {
                val n = inStream.read(tempBuffer)
                if (n > 0) {
                    buffer.append(String(tempBuffer, 0, n, Charsets.US_ASCII))
                    if (buffer.contains('>')) break
                }
            } else {
                Thread.sleep(15)
            }
        }

        // The message contains "timeout" so that sendCommand treats it as a soft failure rather
        // than a socket error.
        if (buffer.none { it == '>' }) {
            throw IOException("Response timeout")
        }

        // Example: "SEARCHING...\r41 0C 1A F8\r\r>" loses "SEARCHING..." and '>', its CRs become
        // spaces, and collapsing and trimming give "41 0C 1A F8". The dotted forms are removed
        // before the bare words so no dots are left behind.
        return buffer.toString()
            .replace("SEARCHING...", "", ignoreCase = true)
            .replace("SEARCHING", "", ignoreCase = true)
            .replace("BUS INIT...", "", ignoreCase = true)
            .replace("BUS INIT", "", ignoreCase = true)
            .replace(">", "")
            .replace("\r", " ")
            .replace("\n", " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Each close is caught on its own so one failure does not skip the others. Nulling the fields
     * makes the next sendCommand throw "Not connected". This method takes no lock; its callers
     * already hold ioMutex.
     */
    private fun closeQuietly() {
        try { inputStream?.close() } catch (_: Exception) {}
        try { outputStream?.close() } catch (_: Exception) {}
        try { bluetoothSocket?.close() } catch (_: Exception) {}
        inputStream = null
        outputStream = null
        bluetoothSocket = null
    }

    /**
     * Needs both the published state and the live socket. A link dropped by the remote side can
     * read false here while the state still says CONNECTED.
     */
    fun isConnected(): Boolean =
        _connectionState.value == ConnectionState.CONNECTED &&
        bluetoothSocket?.isConnected == true
}
