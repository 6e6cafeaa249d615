/*
 * Shows a delete icon in a top bar row only while log entries exist, and tapping it sets the
 * caller-owned showClearDialog state to true.
 */
package com.sollenia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sollenia.data.DataLog

internal class HistoryScreenTopBarActions(
    private val showClearDialog: MutableState<Boolean>,
    private val dataLogs: State<List<DataLog>>
) {
    @Composable
    fun RowScope.Content() {
        // Reading dataLogs.value here makes Compose recompose when the list changes, so the button
        // disappears once the list is empty.
        if (dataLogs.value.isNotEmpty()) {
            // This click only ever sets the flag to true; nothing here sets it back to false.
            IconButton(onClick = { showClearDialog.value = true }) {
                Icon(Icons.Default.Delete, contentDescription = "Clear All")
            }
        }
    }
}
