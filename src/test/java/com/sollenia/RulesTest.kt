/*
 * Checks the rules beneath the jobs one layer down, without the screens. The car's replies can be
 * overridden per command through the replies map, and handshake connects a fresh BluetoothManager
 * to it. The handshake test covers its three outcomes, the clear test which replies count as
 * success, and the rally test how distance and airtime are summed.
 */
package com.sollenia

import android.location.Location
import com.sollenia.bluetooth.BluetoothManager
import com.sollenia.rally.RallySessionManager
import com.sollenia.stubs.Elm327Car
import com.sollenia.stubs.Host
import com.sollenia.stubs.StubLocationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: the handshake's outcomes, the clear rule, and the rally sums. */
class RulesTest : AppTestBase() {
    /**
     * Commands found in this map get the given reply; any other command falls back to the car's
     * normal answer.
     */
    private val replies = mutableMapOf<String, String>()
    override val car = object : Elm327Car() {
        override fun answer(command: String) = replies[command] ?: super.answer(command)
    }

    /**
     * Each handshake builds a new manager and fails the test unless connecting succeeds.
     */
    private fun handshake() = BluetoothManager().also {
        runBlocking { assertTrue(it.connectAndInitialize(Host.prepare(car))) }
    }

    @Test
    fun handshakeKeepsTheLinkAndExplainsADeadBusOrABlankReply() = runBlocking {
        car.ignitionOn = false
        val deadBus = handshake()
        // A dead bus still leaves the link up, with the status text explaining it.
        assertTrue(deadBus.isConnected())
        assertEquals("Bluetooth hangt, maar de auto-bus is nog niet klaar. Contactsleutel AAN laten en even wachten.",
            deadBus.statusText.value)
        deadBus.disconnect()
        car.ignitionOn = true
        // A blank reply to 0100 gives a different status text while connecting still succeeds.
        replies["0100"] = ""
        val blank = handshake()
        assertEquals("Adapter verbonden. Eerste bus-init duurde te lang — dashboard probeert verder.", blank.statusText.value)
        blank.disconnect()
        replies.clear()
        val answered = handshake()
        // A normal reply leaves no status text and reads the voltage.
        assertNull(answered.statusText.value)
        assertEquals(12.6, answered.voltage.value, 0.0)
        answered.disconnect()
    }

    @Test
    fun clearSucceedsOnlyOnAReplyThatIsNeitherBlankNorAnError() = runBlocking {
        car.storedCodes += "P0420"
        val manager = handshake()
        // An error reply and a blank reply both count as failure and leave the read codes in
        // place.
        for (reply in listOf("CAN ERROR", "")) {
            replies["04"] = reply
            manager.readStoredDTCs()
            assertFalse(manager.clearDTCs())
            assertEquals(listOf("P0420"), manager.storedDTCs.value)
        }
        replies.clear()
        assertTrue(manager.clearDTCs())
        assertEquals(emptyList<String>(), manager.storedDTCs.value)
        manager.disconnect()
    }

    @Test
    fun rallyTotalsSumEverySegmentAndOnlyFinishedFlights() {
        Host.prepare(car)
        val manager = RallySessionManager(app, BluetoothManager())
        manager.startSession("Sums")
        val fixes = listOf(51.0 to 4.0, 51.001 to 4.0, 51.001 to 4.002)
        for ((latitude, longitude) in fixes) {
            StubLocationService.deliver(latitude, longitude)
            waitFor { manager.getSessionDataPoints().lastOrNull()?.let { it.latitude to it.longitude } == latitude to longitude }
        }
        // Two flights of 0 g for about 300 ms, each ended by a 9.81 reading; the last 0 g reading
        // never lands, so its 1000 ms must stay out of the airtime, keeping the total within 600
        // to 1500 ms.
        repeat(2) {
            accelerate(0f, 0f, 0f)
            Thread.sleep(300)
            accelerate(0f, 0f, 9.81f)
        }
        accelerate(0f, 0f, 0f)
        Thread.sleep(1000)
        val session = manager.stopSession()!!
        val segment = FloatArray(1)
        // Each consecutive pair of fixes is one segment, and the session distance must equal their
        // sum.
        val expected = fixes.zipWithNext().sumOf { (from, to) ->
            Location.distanceBetween(from.first, from.second, to.first, to.second, segment)
            segment[0].toDouble()
        }
        assertEquals(expected, session.distance, 0.01)
        assertTrue(session.totalAirtime in 600L..1500L)
        // The second session gets no sensor events, so its max g and airtime must both start again
        // at zero.
        manager.startSession("Second")
        StubLocationService.deliver(51.001, 4.002)
        waitFor { manager.getSessionDataPoints().isNotEmpty() }
        val second = manager.stopSession()!!
        assertEquals(0f, second.maxGForce, 0f)
        assertEquals(0L, second.totalAirtime)
    }
}
