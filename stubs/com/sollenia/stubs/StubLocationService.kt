// Stand-in for the phone's location service (Google Play services' fused location provider), which
// these machines lack. ShadowLocationServices hands the app this client; the fixes that the start or
// a test gives reach the LocationCallbacks the app registered, on the looper it named.
package com.sollenia.stubs

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object StubLocationService {
    private val callbacks = mutableMapOf<LocationCallback, Looper>()
    private val executor = Executors.newSingleThreadExecutor()
    var lastLocation: Location? = null
        private set

    /** Only the calls the app makes are served; any other throws. */
    val client: FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
    ) { _, method, args ->
        when (method.name) {
            "requestLocationUpdates" -> {
                callbacks[args[1] as LocationCallback] = args[2] as Looper
                Tasks.forResult<Void>(null)
            }
            "removeLocationUpdates" -> {
                callbacks.remove(args[0])
                Tasks.forResult<Void>(null)
            }
            // Like the real service, the last location arrives later, from another thread.
            "getLastLocation" -> TaskCompletionSource<Location?>().also { source ->
                executor.execute { source.setResult(lastLocation) }
            }.task
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FusedLocationProviderClient

    /** A fix from the location service: it becomes the last location and reaches every callback. */
    fun deliver(latitude: Double, longitude: Double, speed: Float = 0f, altitude: Double = 0.0) {
        val location = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
            this.speed = speed
            this.altitude = altitude
            time = System.currentTimeMillis()
        }
        lastLocation = location
        for ((callback, looper) in callbacks.toList()) {
            Handler(looper).post { callback.onLocationResult(LocationResult.create(listOf(location))) }
        }
    }

    fun reset() {
        callbacks.clear()
        lastLocation = null
    }
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(@Suppress("UNUSED_PARAMETER") context: Context): FusedLocationProviderClient =
            StubLocationService.client
    }
}
