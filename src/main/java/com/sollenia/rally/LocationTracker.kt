/*
 * Wraps the fused location provider so callers can start and stop high-accuracy updates and watch
 * the newest fix through a StateFlow. startTracking checks fine-location permission and then
 * registers one callback, which writes each result into currentLocation on the main looper.
 * stopTracking removes that same callback and clears isTracking. getLastKnownLocation is a
 * separate one-shot suspend query that does not touch either flow, and calculateDistance delegates
 * to Location.distanceTo.
 */
package com.sollenia.rally

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/**
 * GPS Location Tracker
 * Uses FusedLocationProviderClient
 */
class LocationTracker(private val context: Context) {
    
    /**
     * Created once at construction and shared by the streaming path and the one-shot query.
     */
    private val fusedLocationClient: FusedLocationProviderClient = 
        LocationServices.getFusedLocationProviderClient(context)
    
    /**
     * Holds null until the first fix arrives, and stopTracking never clears it, so the last
     * location stays visible after tracking ends.
     */
    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation
    
    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking
    
    /**
     * One callback instance serves both registration and removal, because removeLocationUpdates
     * only unregisters the exact object that was passed to requestLocationUpdates.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // lastLocation is the newest fix in the batch; when it is null nothing is written, so
            // the previous location stays.
            result.lastLocation?.let { location ->
                _currentLocation.value = location
                Log.d(TAG, "Location: ${location.latitude}, ${location.longitude}, " +
                        "speed: ${location.speed} m/s")
            }
        }
    }
    
    /**
     * Asks for about one update per second, accepts them as often as every 500 ms, and drops
     * updates until the device has moved at least 5 m.
     */
    private val locationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        UPDATE_INTERVAL_MS
    ).apply {
        setMinUpdateIntervalMillis(FASTEST_INTERVAL_MS)
        setMinUpdateDistanceMeters(MIN_DISTANCE_METERS)
    }.build()
    
    fun startTracking() {
        // Check permission
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Location permission not granted")
            // Returns without any signal beyond the log, and isTracking stays false, so callers
            // must watch that flow to notice the refusal.
            return
        }
        
        // Results are delivered on the main looper, so every write to currentLocation happens on
        // the main thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
        
        // Set right after the request rather than on the first fix, so it can be true before any
        // location has arrived.
        _isTracking.value = true
        Log.d(TAG, "GPS tracking started")
    }
    
    fun stopTracking() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // Cleared unconditionally, even if tracking was never started.
        _isTracking.value = false
        Log.d(TAG, "GPS tracking stopped")
    }
    
    /**
     * Get last known location
     */
    suspend fun getLastKnownLocation(): Location? {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Null here looks the same to the caller as a device with no cached location.
            return null
        }
        
        // Any exception while waiting for the result is logged and turned into null, the same outcome
        // as a missing permission.
        return try {
            // await suspends until the Play services task completes, and its result can itself be
            // null when no location is cached.
            fusedLocationClient.lastLocation.await()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting last location", e)
            null
        }
    }
    
    /**
     * Calculate distance between two points in meters
     */
    fun calculateDistance(from: Location, to: Location): Float {
        // The result is in meters, measured on the WGS84 ellipsoid.
        return from.distanceTo(to)
    }
    
    companion object {
        private const val TAG = "LocationTracker"
        private const val UPDATE_INTERVAL_MS = 1000L  // 1 second
        private const val FASTEST_INTERVAL_MS = 500L
        private const val MIN_DISTANCE_METERS = 5f    // Only update if moved 5m
    }
}
