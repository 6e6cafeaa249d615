/*
 * Shows a statistics card for the observed list of data logs: average and maximum speed, average
 * and maximum RPM, and how many logs there are. The class is itself a composable function that
 * takes a ColumnScope, so it can go wherever column content is expected, but it never uses that
 * scope. Because dataLogs.value is read inside invoke, the card is composed again and all figures
 * are recomputed whenever the list changes.
 */
package com.sollenia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollenia.data.DataLog

// Card content of the history screen: speed and RPM statistics over all logs.
class HistoryStatsContent(
    private val dataLogs: State<List<DataLog>>,
) : (@Composable (ColumnScope) -> Unit) {
    /**
     * The ColumnScope argument of the function type arrives here as scope.
     */
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .padding(16.dp),
        ) {
            Text(
                "Data Statistics",
                style = MaterialTheme.typography.titleLarge,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Each of the four figures scans the whole list again on every composition.
            val avgSpeed = dataLogs.value.map { it.speed }.average()
            // With no logs, maxOfOrNull returns null and the maximum falls back to 0.0, which
            // shows as "0 km/h".
            val maxSpeed = dataLogs.value.maxOfOrNull { it.speed } ?: 0.0
            val avgRPM = dataLogs.value.map { it.rpm }.average()
            val maxRPM = dataLogs.value.maxOfOrNull { it.rpm } ?: 0.0

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement
                    .SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // "%.1f" keeps one decimal, so 52.46 becomes "52.5 km/h". String.format uses the
                // default locale, so the decimal separator may be a comma.
                StatItem("Avg Speed", "${String.format("%.1f", avgSpeed)} km/h")
                // "%.0f" rounds half up to a whole number, so 87.6 shows as "88 km/h".
                StatItem("Max Speed", "${String.format("%.0f", maxSpeed)} km/h")
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement
                    .SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                StatItem("Avg RPM", String.format("%.0f", avgRPM))
                StatItem("Max RPM", String.format("%.0f", maxRPM))
            }

            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Total Logs: ${dataLogs.value.size}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
