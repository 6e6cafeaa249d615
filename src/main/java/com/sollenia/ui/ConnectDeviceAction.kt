/*
 * Callback that, when invoked, asks the view model to connect to its device.
 */
package com.sollenia.ui

import android.bluetooth.BluetoothDevice

class ConnectDeviceAction(
    private val viewModel: MainViewModel,
    private val device: BluetoothDevice
) : () -> Unit {
    override fun invoke() {
        viewModel.connectToDevice(device)
    }
}
