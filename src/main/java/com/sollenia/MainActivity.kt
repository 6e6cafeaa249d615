package com.sollenia

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.sollenia.bluetooth.BluetoothManager
import com.sollenia.data.AppDatabase
import com.sollenia.ui.MainViewModel

/**
 * The app's start: creates the OBD manager, the database and the view model, asks for the
 * Bluetooth and location permissions, and shows the four screens.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory runs only when the view model is new, so a recreated activity keeps the link,
        // the database and a running rally session.
        val viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, DATABASE_NAME).build()
                return MainViewModel.Factory(BluetoothManager(), database).create(modelClass)
                    .also { (it as MainViewModel).initRallyManager(applicationContext) }
            }
        })[MainViewModel::class.java]
        // Paired devices can only be listed once Bluetooth access is granted.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { viewModel.loadPairedDevices() }
            .launch(PERMISSIONS)
        setContent { MaterialTheme { AppScreens(viewModel) } }
    }

    companion object {
        const val DATABASE_NAME = "obd_dashboard.db"

        val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
