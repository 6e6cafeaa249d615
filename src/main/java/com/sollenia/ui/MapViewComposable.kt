/*
 * Shows an osmdroid map inside Compose with a marker for the current position and the recorded
 * route drawn as one polyline colored by a heatmap mode. The AndroidView factory creates the
 * MapView once and stores it in remembered state. The LaunchedEffect uses that stored view to
 * create the marker and polyline the first time they are needed, reuses them afterwards, and then
 * redraws the map. The effect reruns only when the point count or the location changes, so a
 * change to heatmapMode or isRecording alone does not recolor the route. The two color helpers map
 * a value's share of the route maximum to a fixed color band.
 */
package com.sollenia.ui

import android.graphics.Color
import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.sollenia.rally.RallyDataPoint
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Composable
fun MapViewComposable(
    dataPoints: List<RallyDataPoint>,
    currentLocation: Location?,
    isRecording: Boolean,
    heatmapMode: String = "speed",
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Held in state so the effect can reach the view built by the AndroidView factory; while it is
    // null the effect does nothing.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Created lazily and then reused, so each run moves the same overlay instead of adding a new
    // one.
    var currentMarker by remember { mutableStateOf<Marker?>(null) }
    var routePolyline by remember { mutableStateOf<Polyline?>(null) }

    LaunchedEffect(Unit) {
        Configuration.getInstance().apply {
            userAgentValue = "DefenderRallyTracker"
        }
    }

    // Keyed on the list size, not the list itself, so points that change while the count stays the
    // same do not trigger a rerun.
    LaunchedEffect(dataPoints.size, currentLocation) {
        mapView?.let { map ->
            if (currentLocation != null) {
                if (currentMarker == null) {
                    val marker = Marker(map).apply {
                        position = GeoPoint(currentLocation.latitude, currentLocation.longitude)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        title = "Current Position"
                    }
                    map.overlays.add(marker)
                    currentMarker = marker
                } else {
                    currentMarker?.position = GeoPoint(currentLocation.latitude, currentLocation.longitude)
                }

                // The map is centered at zoom 16 only while recording and before any points exist;
                // after that the camera is left where it is.
                if (isRecording && dataPoints.isEmpty()) {
                    map.controller.setCenter(GeoPoint(currentLocation.latitude, currentLocation.longitude))
                    map.controller.setZoom(16.0)
                }
            }

            if (dataPoints.isNotEmpty()) {
                if (routePolyline == null) {
                    val polyline = Polyline(map).apply {
                        width = 8f
                    }
                    map.overlays.add(polyline)
                    routePolyline = polyline
                }

                val geoPoints = dataPoints.map { GeoPoint(it.latitude, it.longitude) }
                routePolyline?.setPoints(geoPoints)

                // The whole route is colored by the latest point relative to the maximum
                val color = when (heatmapMode) {
                    "speed" -> {
                        // The 1f and 0f fallbacks only apply to an empty list, which the
                        // isNotEmpty check above already excludes.
                        val maxSpeed = dataPoints.maxOfOrNull { it.speed } ?: 1f
                        val speed = dataPoints.lastOrNull()?.speed ?: 0f
                        getSpeedColor(speed, maxSpeed)
                    }
                    "gforce" -> {
                        val maxG = dataPoints.maxOfOrNull { it.maxGForce } ?: 1f
                        val gforce = dataPoints.lastOrNull()?.maxGForce ?: 0f
                        getGForceColor(gforce, maxG)
                    }
                    else -> Color.BLUE
                }

                routePolyline?.color = color
            }

            // Requests a redraw so the moved marker and the new polyline points and color become
            // visible.
            map.invalidate()
        }
    }

    AndroidView(
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                controller.setZoom(15.0)
                // The starting center is read only when the view is created; later location
                // changes move the marker, not the camera, except in the recording case above.
                if (currentLocation != null) {
                    controller.setCenter(GeoPoint(currentLocation.latitude, currentLocation.longitude))
                } else {
                    controller.setCenter(GeoPoint(51.0, 4.0))
                }
            }.also { map -> mapView = map }
        },
        modifier = modifier
    ) { map ->
        // Overlays are updated in the LaunchedEffect above
    }
}

private fun getSpeedColor(speed: Float, maxSpeed: Float): Int {
    // maxOf(1f, maxSpeed) keeps the divisor at 1 or more, so a zero maximum cannot divide by zero;
    // for example, speed 15 with a maximum of 20 gives 0.75, which is orange.
    val ratio = (speed / maxOf(1f, maxSpeed)).coerceAtMost(1f)
    return when {
        ratio < 0.3f -> Color.rgb(0, 255, 0)
        ratio < 0.6f -> Color.rgb(255, 255, 0)
        ratio < 0.8f -> Color.rgb(255, 165, 0)
        else -> Color.rgb(255, 0, 0)
    }
}

private fun getGForceColor(gForce: Float, maxG: Float): Int {
    // The same divisor floor applies here, so a maximum below 1 counts as 1; with a maximum of
    // 0.5, a value of 0.5 gives a ratio of 0.5, which is yellow, not red.
    val ratio = (gForce / maxOf(1f, maxG)).coerceAtMost(1f)
    return when {
        ratio < 0.5f -> Color.rgb(0, 200, 255)
        ratio < 0.7f -> Color.rgb(255, 255, 0)
        ratio < 0.9f -> Color.rgb(255, 100, 0)
        else -> Color.rgb(255, 0, 0)
    }
}
