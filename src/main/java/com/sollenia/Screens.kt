/*
 * Shows the app's four tabs: a bottom bar picks a tab index, and that index chooses one screen,
 * each screen reading its state from MainViewModel's flows and calling the view model back on each
 * button. The dashboard lists paired devices until the link is CONNECTED, then shows live readings
 * and a logging toggle. The codes screen shows the stored codes from the last read and the logged
 * codes from the database. The history screen shows saved snapshots behind a confirm-to-delete
 * dialog, and the rally screen records a session, sums it up once it ends and draws its points on
 * a map.
 */
package com.sollenia

import android.annotation.SuppressLint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import com.sollenia.bluetooth.OBDConnection
import com.sollenia.data.DTCDescriptions
import com.sollenia.ui.ConnectDeviceAction
import com.sollenia.ui.ConnectionCard
import com.sollenia.ui.HistoryScreenTopBarActions
import com.sollenia.ui.HistoryStatsContent
import com.sollenia.ui.KeyOfItemAt
import com.sollenia.ui.MainViewModel
import com.sollenia.ui.MapViewComposable
import com.sollenia.ui.NullItemKey
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

/**
 * The list order is the tab index used by the when in AppScreens (0 dashboard, 1 codes, 2 history,
 * anything else rally), so reordering here needs the same change there.
 */
private val TABS = listOf(
    "Dashboard" to Icons.Default.Speed,
    "Codes" to Icons.Default.Warning,
    "History" to Icons.Default.History,
    "Rally" to Icons.Default.Map
)

/**
 * A new formatter on each call formats the time in the device's zone and locale, for example
 * "2024-03-05 14:07:09" for a time of that day.
 */
private fun formatTime(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))

@Composable
fun AppScreens(viewModel: MainViewModel) {
    // rememberSaveable keeps the chosen tab across activity recreation, and the app opens on index
    // 0, the dashboard.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(bottomBar = {
        NavigationBar {
            // Each Pair is destructured into its label and icon, and a tap stores the item's index
            // as the new tab.
            TABS.forEachIndexed { index, (label, icon) ->
                NavigationBarItem(
                    selected = tab == index,
                    onClick = { tab = index },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(label) }
                )
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            // Only the selected screen is composed, so leaving a tab drops its composition and
            // entering it again reruns its effects.
            when (tab) {
                0 -> DashboardScreen(viewModel)
                1 -> CodesScreen(viewModel)
                2 -> HistoryScreen(viewModel)
                else -> RallyScreen(viewModel)
            }
        }
    }
}

/**
 * Lint's permission check is silenced for this screen; the Bluetooth permissions are asked for by
 * MainActivity's start-up request.
 */
@SuppressLint("MissingPermission")
@Composable
fun DashboardScreen(viewModel: MainViewModel) {
    // These two stay State objects, not delegated values, because ConnectionCard is given the
    // State itself.
    val connectionState = viewModel.connectionState.collectAsState()
    val errorMessage = viewModel.errorMessage.collectAsState()
    val statusText by viewModel.statusText.collectAsState()
    val devices by viewModel.pairedDevices.collectAsState()
    val isLogging by viewModel.isLogging.collectAsState()
    // Keyed on Unit, so the device list reloads each time the dashboard enters composition, on top
    // of the reload MainActivity does after the permission result.
    LaunchedEffect(Unit) { viewModel.loadPairedDevices() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Card(Modifier.fillMaxWidth()) { ConnectionCard(connectionState, errorMessage) }
        statusText?.let { Text(it, Modifier.padding(vertical = 8.dp)) }
        // Disconnect is offered only in CONNECTED; any other state shows the paired devices so a
        // connection can be started.
        if (connectionState.value == OBDConnection.ConnectionState.CONNECTED) {
            Button(onClick = viewModel::disconnect) { Text("Disconnect") }
        } else {
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text("Paired devices", style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = viewModel::loadPairedDevices) { Text("Refresh") }
            }
            // Each row shows the device name, or "Unknown" when it is null, with its address, and
            // a tap runs ConnectDeviceAction for that device.
            for (device in devices) {
                Text(
                    "${device.name ?: "Unknown"} (${device.address})",
                    Modifier.fillMaxWidth().clickable(onClick = ConnectDeviceAction(viewModel, device)).padding(12.dp)
                )
            }
        }
        // The list has a fixed length and order, so each collectAsState call below keeps its place
        // in composition from one pass to the next.
        for ((label, flow, unit) in listOf(
            Triple("RPM", viewModel.rpm, "rpm"),
            Triple("Speed", viewModel.speed, "km/h"),
            Triple("Coolant", viewModel.coolantTemp, "°C"),
            Triple("Engine load", viewModel.engineLoad, "%"),
            Triple("Throttle", viewModel.throttlePosition, "%"),
            Triple("Fuel level", viewModel.fuelLevel, "%"),
            Triple("Voltage", viewModel.voltage, "V"),
            Triple("Battery life", viewModel.batteryLife, "%"),
            Triple("Demand torque", viewModel.demandTorque, "%"),
            Triple("Engine torque", viewModel.engineTorque, "%"),
            Triple("MAF", viewModel.mafFlowRate, "g/s"),
            Triple("Fuel rate", viewModel.fuelRate, "L/h")
        )) {
            // Each value is printed with one decimal, for example 3000 as "RPM: 3000.0 rpm";
            // String.format uses the default locale, so the decimal separator follows it.
            val value by flow.collectAsState()
            Text("$label: ${String.format("%.1f", value)} $unit", Modifier.padding(vertical = 2.dp))
        }
        // One button toggles logging, with both its action and its label taken from the same
        // isLogging value.
        Button(onClick = { if (isLogging) viewModel.stopLogging() else viewModel.startLogging() }) {
            Text(if (isLogging) "Stop logging" else "Start logging")
        }
    }
}

@Composable
fun CodesScreen(viewModel: MainViewModel) {
    // storedDTCs needs no initial value, while activeDTCs is collected with an empty list until
    // its flow first emits.
    val storedDTCs by viewModel.storedDTCs.collectAsState()
    val activeDTCs by viewModel.activeDTCs.collectAsState(emptyList())
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::readDTCs) { Text("Read codes") }
            Button(onClick = viewModel::clearDTCs) { Text("Clear codes") }
        }
        Text("Stored codes", style = MaterialTheme.typography.titleMedium)
        // Only the stored list gets an empty message; an empty logged list shows just its heading.
        if (storedDTCs.isEmpty()) Text("No codes read")
        // Each code is shown with its description, for example "P0301: Cylinder 1 Misfire
        // Detected".
        for (code in storedDTCs) Text("$code: ${DTCDescriptions.getDescription(code)}")
        Text("Logged codes", style = MaterialTheme.typography.titleMedium)
        // Logged codes show their code with the logged time, as "P0301 at 2024-03-05 14:07:09".
        for (log in activeDTCs) Text("${log.dtcCode} at ${formatTime(log.timestamp)}")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    // The logs stay a State so the top-bar actions and the stats card read the same collected
    // list.
    val dataLogs = viewModel.recentDataLogs.collectAsState(emptyList())
    // Plain remember, so an open confirm dialog is not restored after activity recreation.
    val showClearDialog = remember { mutableStateOf(false) }
    Column {
        TopAppBar(
            title = { Text("History") },
            actions = { with(HistoryScreenTopBarActions(showClearDialog, dataLogs)) { Content() } }
        )
        // HistoryStatsContent's result is invoked with the Card's column scope as its argument.
        Card(Modifier.fillMaxWidth().padding(16.dp)) { HistoryStatsContent(dataLogs)(this) }
        // One snapshot of the list serves both the item count and the indexing below, so the two
        // cannot disagree within a pass.
        val logs = dataLogs.value
        LazyColumn {
            items(logs.size, contentType = KeyOfItemAt(NullItemKey, logs)) { index ->
                val log = logs[index]
                // "%.0f" rounds to whole numbers, so an rpm of 2999.6 with a speed of 70 shows as
                // "3000 rpm  70 km/h", with two spaces between fields.
                Text(
                    "${formatTime(log.timestamp)}  ${String.format("%.0f", log.rpm)} rpm  " +
                        "${String.format("%.0f", log.speed)} km/h",
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
        }
    }
    // The dialog sits outside the Column and opens over the list; only Delete clears the logs,
    // while Cancel and dismissing just close it.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("Clear all logs?") },
            text = { Text("Every saved data log is deleted.") },
            confirmButton = {
                TextButton(onClick = { viewModel.clearDataLogs(); showClearDialog.value = false }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showClearDialog.value = false }) { Text("Cancel") } }
        )
    }
}

@Composable
fun RallyScreen(viewModel: MainViewModel) {
    val rallyState by viewModel.rallyState.collectAsState()
    val session by viewModel.currentSession.collectAsState()
    val gpxPath by viewModel.exportedGpxPath.collectAsState()
    var sessionName by rememberSaveable { mutableStateOf("") }
    // The mode is one of the two strings set by the chips below and is passed as-is to
    // MapViewComposable.
    var heatmapMode by rememberSaveable { mutableStateOf("speed") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // While recording, the screen shows live readings; otherwise it shows the start form and
        // the summary of the last finished session.
        if (rallyState.isRecording) {
            Button(onClick = viewModel::stopRallySession) { Text("Stop session") }
            // The three components are destructured and combined into a magnitude, for example
            // (0.6, 0.8, 0) gives sqrt(0.36 + 0.64) = 1.00 g.
            val (x, y, z) = rallyState.currentGForce
            Text("Distance: ${String.format("%.0f", rallyState.distanceTraveled)} m")
            Text("G-force: ${String.format("%.2f", sqrt(x * x + y * y + z * z))} g")
            Text(if (rallyState.isAirborne) "Airborne!" else "On the ground")
        } else {
            OutlinedTextField(sessionName, { sessionName = it }, label = { Text("Session name") })
            // A blank or whitespace-only name is passed as null instead of an empty string.
            Button(onClick = { viewModel.startRallySession(sessionName.ifBlank { null }) }) { Text("Start session") }
            // The summary shows only once the session has an end time, so a session still
            // recording never shows here.
            session?.takeIf { it.endTime != null }?.let {
                Text(it.name, style = MaterialTheme.typography.titleMedium)
                Text("Distance: ${String.format("%.0f", it.distance)} m")
                // Integer division drops the remainder, so 90500 ms shows as "90 s".
                Text("Duration: ${it.duration / 1000} s")
                // Speeds are multiplied by 3.6 from metres per second, so 20 m/s shows as "72.0
                // km/h".
                Text("Max speed: ${String.format("%.1f", it.maxSpeed * 3.6)} km/h")
                Text("Max g: ${String.format("%.2f", it.maxGForce)} g")
                // Dividing by 1000.0 keeps the fraction, so 1500 ms shows as "1.5 s".
                Text("Airtime: ${String.format("%.1f", it.totalAirtime / 1000.0)} s")
                Text("Average speed: ${String.format("%.1f", it.averageSpeed * 3.6)} km/h")
                Text("Points: ${it.dataPoints}")
                Button(onClick = viewModel::exportSessionGPX) { Text("Export GPX") }
            }
            // Only the file name of the saved path is shown, not its folders.
            gpxPath?.let { Text("Saved ${File(it).name}") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(heatmapMode == "speed", { heatmapMode = "speed" }, { Text("Speed") })
            FilterChip(heatmapMode == "gforce", { heatmapMode = "gforce" }, { Text("G-force") })
        }
        // The session points are fetched on each recomposition; the map gets a fixed 320 dp
        // height, and clipToBounds keeps its drawing inside that box.
        MapViewComposable(
            viewModel.getSessionDataPoints(),
            rallyState.lastLocation,
            rallyState.isRecording,
            heatmapMode,
            Modifier.fillMaxWidth().height(320.dp).clipToBounds()
        )
    }
}
