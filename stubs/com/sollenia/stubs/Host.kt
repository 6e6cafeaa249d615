// The host's part for the start and the tests, on Robolectric: grants the app's permissions, pairs a
// stand-in ELM327 adapter, and adds the motion sensors that the phone would have.
package com.sollenia.stubs

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.sollenia.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

object Host {
    fun prepare(car: Elm327Car): BluetoothDevice {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*MainActivity.PERMISSIONS)
        StubLocationService.reset()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)) {
            sensors.addSensor(ShadowSensor.newInstance(type))
        }
        return car.pair()
    }
}
