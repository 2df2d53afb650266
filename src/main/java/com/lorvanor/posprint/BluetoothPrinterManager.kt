/*
 * Sends a raw byte payload to a Bluetooth printer over an RFCOMM socket and reports the outcome as
 * a PrintResult instead of throwing. printRaw checks the adapter, the connect permission on
 * Android 12 and later, whether Bluetooth is on, and the address format, in that order. It returns
 * a failure message at the first check that fails, and only then opens the socket and writes the
 * payload once per copy.
 */
package com.lorvanor.posprint

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID

/** Raw ESC/POS over Bluetooth SPP (RFCOMM) to a paired thermal printer. */
class BluetoothPrinterManager(private val context: Context) {

    @SuppressLint("MissingPermission")
    fun printRaw(mac: String, data: ByteArray, copies: Int): PrintResult {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return PrintResult(false, "No Bluetooth adapter on this device")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return PrintResult(false, "Bluetooth permission not granted")
        }
        if (!adapter.isEnabled) return PrintResult(false, "Bluetooth is off")
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return PrintResult(false, "Bad printer address: $mac")
        // Copies below one are raised to one, so 0 or -3 still print once, while 3 prints three
        // times.
        val n = if (copies < 1) 1 else copies
        return try {
            // use closes the socket even when connect or a write throws. Any exception, such as a
            // refused connection, becomes a failure result carrying its message.
            adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID).use { s ->
                s.connect()
                val os = s.outputStream
                repeat(n) { os.write(data) }
                os.flush()
            }
            PrintResult(true, "Printed to $mac")
        } catch (e: Exception) {
            PrintResult(false, "Bluetooth print failed ($mac): ${e.message}")
        }
    }

    private companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
