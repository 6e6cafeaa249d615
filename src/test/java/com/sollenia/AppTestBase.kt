/*
 * Drives MainActivity under Robolectric the way a user would. launch prepares Host with the car
 * and then starts the activity, so the car must be set up before launch, and viewModel, connect
 * and the other screen actions only work after it. The base reads the running view model through
 * the activity and opens a second Room instance on the app's database file. It waits by advancing
 * the main looper while also sleeping, because some of the app's work runs on real threads.
 */
package com.sollenia

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollenia.data.AppDatabase
import com.sollenia.stubs.Elm327Car
import com.sollenia.stubs.Host
import com.sollenia.ui.MainViewModel
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

/** Starts MainActivity on the stand-ins and acts on its screens as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty compose rule, because the activity is started by ActivityScenario and not by the
     * rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Open so a subclass can give a car with its own replies before launch reads it.
     */
    open val car = Elm327Car()
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch() {
        Host.prepare(car)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() {
        // The scenario is null when a test never called launch.
        scenario?.close()
    }

    val viewModel: MainViewModel
        get() {
            // onActivity runs its block before returning, so model is set by the time it is
            // returned.
            lateinit var model: MainViewModel
            scenario!!.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
            return model
        }

    /**
     * A separate instance on the same file name sees the rows the app wrote; main-thread queries
     * are allowed because tests query from the test thread.
     */
    fun database(): AppDatabase =
        Room.databaseBuilder(app, AppDatabase::class.java, MainActivity.DATABASE_NAME).allowMainThreadQueries().build()

    /** Lets both the app's real threads and its main-looper delays run until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // Each round advances 100 ms of looper time and sleeps 20 ms, until the condition holds or
        // 30 s of real time have passed.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            pass(100)
        }
    }

    /** Lets this much main-looper time pass, and a fifth of it in real time. */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // For example pass(1500) advances the looper 1.5 s and sleeps 300 ms.
        Thread.sleep(millis / 5)
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        // A user scrolls to a button below the fold first.
        compose.onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun connect() {
        // Clicks the paired-device row whose text contains "OBDII".
        click("OBDII", substring = true)
        // The voltage comes with the handshake, after the adapter's setup.
        waitFor { shows("Connected") && shows("Voltage: ${String.format("%.1f", car.voltage)} V") }
    }

    fun accelerate(x: Float, y: Float, z: Float) {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // The event goes to every listener registered on the shadow SensorManager, stamped with
        // the current nanoTime.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
                .setValues(floatArrayOf(x, y, z)).setTimestamp(System.nanoTime()).build()
        )
    }
}
