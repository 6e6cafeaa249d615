/*
 * Runs each user job end to end through MainActivity with an Elm327Car behind Host, checking both
 * what the screens show and what reaches the car, the sockets and the database. Each test sets the
 * car's values or codes first and then calls launch and connect from AppTestBase, because the
 * activity reads the car at start. Database checks go through a second Room instance on the app's
 * file, and the rally tests feed location fixes through StubLocationService and sensor events
 * through accelerate.
 */
package com.sollenia

import android.location.Location
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sollenia.bluetooth.BluetoothManager
import com.sollenia.elm327.ELM327Commands.Mode01
import com.sollenia.data.DataLog
import com.sollenia.rally.LocationTracker
import com.sollenia.rally.RallyDataPoint
import com.sollenia.stubs.Host
import com.sollenia.stubs.StubLocationService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test for each job in JOBS.md, run from MainActivity on the stand-ins. */
class JobsTest : AppTestBase() {

    @Test
    fun connectShowsConnectedAndExplainsACarWithItsIgnitionOff() {
        // Out of range, the attempt fails with a message and every socket opened for it is closed
        // again.
        car.inRange = false
        launch()
        click("OBDII", substring = true)
        waitForText("Connection failed: Adapter out of range", substring = true)
        assertTrue(car.sockets.isNotEmpty() && car.sockets.all { it.closed })
        car.inRange = true
        // With the ignition off the link still comes up, and the status text explains the unready
        // bus.
        car.ignitionOn = false
        connect()
        waitForText("auto-bus is nog niet klaar", substring = true)
        car.ignitionOn = true
        click("Disconnect")
        waitForText("Disconnected")
        // After a reconnect with the ignition on, the bus message has to disappear.
        connect()
        waitFor { !shows("auto-bus", substring = true) }
    }

    @Test
    fun disconnectClosesTheLink() {
        launch()
        connect()
        click("Disconnect")
        waitForText("Disconnected")
        assertTrue(shows("Paired devices"))
        connect()
        // Closing the activity inside the test has to close every socket the car handed out.
        close()
        waitFor { car.sockets.all { it.closed } }
    }

    @Test
    fun dashboardFollowsTheCar() {
        car.values[Mode01.ENGINE_RPM] = 3000.0
        launch()
        connect()
        waitForText("RPM: 3000.0 rpm")
        // Values changed after connecting must reach the dashboard through its ongoing reads.
        car.values[Mode01.ENGINE_RPM] = 1500.0
        car.values[Mode01.VEHICLE_SPEED] = 80.0
        car.voltage = 14.1
        waitFor { shows("RPM: 1500.0 rpm") && shows("Speed: 80.0 km/h") && shows("Voltage: 14.1 V") }
    }

    private fun readCodes() {
        car.storedCodes += listOf("P0301", "U0100")
        launch()
        connect()
        click("Codes")
        click("Read codes")
        waitForText("P0301: Cylinder 1 Misfire Detected")
        // The logged list shows each code as "<code> at <time>", so both codes must have been
        // written to the database.
        waitFor { shows("P0301 at", substring = true) && shows("U0100 at", substring = true) }
    }

    @Test
    fun readCodesListsAndLogsThem() {
        readCodes()
        assertTrue(shows("U0100: Lost Communication With ECM/PCM"))
        // Read from the app's database file through the second instance.
        val logged = runBlocking { database().dtcLogDao().getActiveDTCs().first() }
        assertEquals(setOf("P0301" to "Cylinder 1 Misfire Detected", "U0100" to "Lost Communication With ECM/PCM"),
            logged.map { it.dtcCode to it.description }.toSet())
    }

    @Test
    fun clearCodesEmptiesTheListAndMarksTheLoggedCodesCleared() {
        readCodes()
        click("Clear codes")
        waitFor { shows("No codes read") && !shows("P0301 at", substring = true) }
        assertTrue(car.storedCodes.isEmpty())
        val logs = runBlocking { database().dtcLogDao().getAllDTCs().first() }
        // Clearing keeps both rows and only marks them cleared with a time.
        assertEquals(2, logs.size)
        assertTrue(logs.all { it.cleared && it.clearedTimestamp != null })
    }

    @Test
    fun loggingSavesSnapshotsUntilStopped() {
        car.values[Mode01.ENGINE_RPM] = 2500.0
        launch()
        connect()
        waitForText("RPM: 2500.0 rpm")
        val dao = database().dataLogDao()
        click("Start logging")
        // At least two snapshots show that logging repeats, not just saves once.
        waitFor { runBlocking { dao.getCount() } >= 2 }
        click("Stop logging")
        // The first pause lets a save already under way finish; the count then has to stay the
        // same over 5 s more.
        pass(1500)
        val count = runBlocking { dao.getCount() }
        pass(5000)
        assertEquals(count, runBlocking { dao.getCount() })
        assertTrue(runBlocking { dao.getAllLogs().first() }.all { it.rpm == 2500.0 })
    }

    @Test
    fun historyShowsTheLogsAndDeletesThemAfterConfirming() {
        // Rows are inserted before launch, so the history screen shows them on its first read.
        val dao = database().dataLogDao()
        runBlocking {
            for ((rpm, speed) in listOf(2000.0 to 50.0, 3000.0 to 70.0)) {
                dao.insert(DataLog(timestamp = System.currentTimeMillis(), rpm = rpm, speed = speed, coolantTemp = 90.0,
                    engineLoad = 30.0, throttlePosition = 20.0, fuelLevel = 50.0, voltage = 14.0))
            }
        }
        launch()
        click("History")
        waitForText("Total Logs: 2")
        // 60.0 is the mean of the two speeds 50 and 70; the row text rounds 3000 rpm and 70 km/h
        // to whole numbers.
        assertTrue(shows("60.0 km/h", substring = true) && shows("3000 rpm  70 km/h", substring = true))
        compose.onNodeWithContentDescription("Clear All").performClick()
        click("Delete")
        waitForText("Total Logs: 0")
        assertEquals(0, runBlocking { dao.getCount() })
    }

    private fun recordSession(): List<RallyDataPoint> {
        launch()
        click("Rally")
        compose.onNodeWithText("Session name").performTextInput("Stage 1")
        click("Start session")
        waitForText("Stop session")
        // The first fix has to be recorded before the sensor event, so the point after it carries
        // the acceleration.
        StubLocationService.deliver(51.0, 4.0, speed = 10f, altitude = 12.0)
        waitFor { viewModel.getSessionDataPoints().isNotEmpty() }
        // 19.62 is twice 9.81, which the totals test expects to show as "Max g: 2.00 g".
        accelerate(0f, 0f, 19.62f)
        // 20 m/s here is the fix behind "Max speed: 72.0 km/h".
        StubLocationService.deliver(51.001, 4.0, speed = 20f, altitude = 15.0)
        waitFor { viewModel.getSessionDataPoints().any { it.latitude == 51.001 } }
        click("Stop session")
        waitForText("Export GPX")
        return viewModel.getSessionDataPoints()
    }

    @Test
    fun rallySessionTotalsFollowTheFixesAndSensors() {
        val points = recordSession()
        // The expected distance is computed the same way as the app's fix-to-fix segment.
        val distance = FloatArray(1).also { Location.distanceBetween(51.0, 4.0, 51.001, 4.0, it) }[0]
        assertTrue(shows("Stage 1"))
        assertTrue(shows("Distance: ${String.format("%.0f", distance)} m"))
        assertTrue(shows("Points: ${points.size}"))
        assertTrue(shows("Max g: 2.00 g"))
        assertTrue(shows("Max speed: 72.0 km/h"))
    }

    @Test
    fun exportWritesAGpxTrackOfTheSession() {
        val points = recordSession()
        click("Export GPX")
        waitForText("Saved rally_", substring = true)
        val gpx = File(viewModel.exportedGpxPath.value!!).readText()
        assertTrue(gpx.contains("<gpx version=\"1.1\"") && gpx.contains("<name>Stage 1</name>"))
        // Coordinates are written with seven decimals and the elevation with one.
        assertTrue(gpx.contains("<trkpt lat=\"51.0010000\" lon=\"4.0000000\"><ele>15.0</ele>"))
        // Every track point must have a lat, a lon, an elevation and a UTC time, and the count
        // must equal the session's points.
        val trackPoint = Regex("<trkpt lat=\"[\\d.]+\" lon=\"[\\d.]+\"><ele>[\\d.]+</ele><time>\\d{4}-\\d\\d-\\d\\dT[\\d:]{8}Z</time></trkpt>")
        assertEquals(points.size, trackPoint.findAll(gpx).count())
    }

    @Test
    fun updateHybridDataFillsTheFlowsFromTheV8Pids() = runBlocking {
        car.values.putAll(mapOf(Mode01.INTAKE_AIR_TEMP to 35.0, Mode01.MAF_FLOW_RATE to 12.5, Mode01.ABSOLUTE_LOAD to 40.0,
            Mode01.BAROMETRIC_PRESSURE to 101.0, Mode01.ENGINE_OIL_TEMP to 95.0, Mode01.FUEL_RATE to 7.5,
            Mode01.TIMING_ADVANCE to 10.0))
        val manager = BluetoothManager()
        assertTrue(manager.connectAndInitialize(Host.prepare(car)))
        manager.updateHybridData()
        assertEquals(35.0, manager.coolantTemp.value, 0.0)
        assertEquals(12.5, manager.mafFlowRate.value, 0.0)
        // Load is checked within 0.01 instead of exactly, unlike the other values.
        assertEquals(40.0, manager.engineLoad.value, 0.01)
        assertEquals(101.0, manager.engineTorque.value, 0.0)
        assertEquals(95.0, manager.batteryLife.value, 0.0)
        assertEquals(7.5, manager.fuelRate.value, 0.0)
        assertEquals(10.0, manager.demandTorque.value, 0.0)
        manager.disconnect()
    }

    @Test
    fun lastKnownLocationWaitsForTheLocationService() = runBlocking {
        Host.prepare(car)
        StubLocationService.deliver(50.85, 4.35)
        // The fix is delivered before the call, and getLastKnownLocation must return it.
        val location = LocationTracker(app).getLastKnownLocation()!!
        assertEquals(50.85, location.latitude, 0.0)
        assertEquals(4.35, location.longitude, 0.0)
    }
}
