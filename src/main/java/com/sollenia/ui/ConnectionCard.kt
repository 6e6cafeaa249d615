/*
 * Draws a connection status card from two observed states: the connection state picks the
 * Bluetooth icon's tint and the title text, a non-null error message adds a red line under the
 * title, and a progress bar is added only while connecting. Because each State's value is read
 * during composition, the card recomposes whenever either state changes.
 */
package com.sollenia.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollenia.bluetooth.OBDConnection

@Composable
fun ColumnScope.ConnectionCard(
    connectionState: State<OBDConnection.ConnectionState>,
    errorMessage: State<String?>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only three states get their own colour; any other state, DISCONNECTED among them,
            // falls to a half-transparent onSurface tint.
            val iconColor = when (connectionState.value) {
                OBDConnection.ConnectionState.CONNECTED -> MaterialTheme.colorScheme.primary
                OBDConnection.ConnectionState.CONNECTING -> MaterialTheme.colorScheme.secondary
                OBDConnection.ConnectionState.ERROR -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            }
            // The icon has no content description, so the title text alone tells accessibility
            // services the state.
            Icon(
                imageVector = Icons.Default.Bluetooth,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = iconColor
            )
            Spacer(modifier = Modifier.width(16.dp))

            Column {
                // This when has no else branch, so it must cover every ConnectionState; adding a
                // state breaks compilation here until it gets a title.
                val title = when (connectionState.value) {
                    OBDConnection.ConnectionState.CONNECTED -> "Connected"
                    OBDConnection.ConnectionState.CONNECTING -> "Connecting..."
                    OBDConnection.ConnectionState.ERROR -> "Connection Error"
                    OBDConnection.ConnectionState.DISCONNECTED -> "Disconnected"
                }
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                // Shown whenever the message is non-null, whatever the connection state is.
                errorMessage.value?.let { error ->
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // The spacer and indeterminate bar are only emitted while CONNECTING, so the card gets
        // shorter once the state leaves it.
        if (connectionState.value == OBDConnection.ConnectionState.CONNECTING) {
            Spacer(modifier = Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
