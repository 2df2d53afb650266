package com.lorvanor.posprint

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

const val URL = "http://127.0.0.1:8080/pms/"
const val MAC1 = "00:11:22:33:44:55"
const val MAC2 = "66:77:88:99:AA:BB"

val app get() = RuntimeEnvironment.getApplication()

fun b64(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

/** Runs the main looper until [done], for work that a background thread hands back to the UI. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Bluetooth on, the BLUETOOTH_CONNECT permission granted and these (name, MAC) devices paired. */
fun pairPrinters(vararg printers: Pair<String, String>): List<BluetoothDevice> {
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val devices = printers.map { (name, mac) ->
        ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) }
    }
    shadowOf(adapter).setBondedDevices(LinkedHashSet(devices))
    return devices
}

/** The bytes written so far to the device's RFCOMM socket. */
fun written(device: BluetoothDevice): ByteArray =
    shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink.let { it.readNBytes(it.available()) }

fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Every view in this tree, this one first. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
