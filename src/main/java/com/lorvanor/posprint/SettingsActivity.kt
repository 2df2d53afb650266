/*
 * Lets the user set the server URL, toggle kiosk mode and choose a default printer from the
 * device's paired Bluetooth list, storing each choice through Prefs. onCreate fills the fields
 * from Prefs and then loads printers once the Bluetooth permission check passes, either at once or
 * through the permission callback. The devices list backs the spinner, shifted by one because
 * position 0 is always the "no printer" entry. Save checks the URL before writing anything, then
 * returns to MainActivity; the test print runs on a background thread.
 */
package com.lorvanor.posprint

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * First-run / manual setup: enter the PMS URL, enable kiosk mode, and pick a default
 * printer. Printers are managed on the separate Printers page; Bluetooth listing here
 * needs the runtime BLUETOOTH_CONNECT permission (Android 12+).
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var urlInput: EditText
    private lateinit var printerSpinner: Spinner
    private lateinit var printerHint: TextView
    private lateinit var kioskCheck: CheckBox

    /**
     * Holds (name, MAC) pairs; spinner position p maps to devices[p - 1].
     */
    private var devices: List<Pair<String, String>> = emptyList() // name, mac

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. When permission is denied, only a toast is shown and the
     * spinner keeps its previous contents.
     */
    private val requestBt: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) loadPairedPrinters()
            else Toast.makeText(this, "Bluetooth permission is required to list and use printers.", Toast.LENGTH_LONG).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        urlInput = findViewById(R.id.urlInput)
        printerSpinner = findViewById(R.id.printerSpinner)
        printerHint = findViewById(R.id.printerHint)
        kioskCheck = findViewById(R.id.kioskCheck)

        urlInput.setText(Prefs.pmsUrl(this))
        kioskCheck.isChecked = Prefs.kioskEnabled(this)

        // A missing saved URL marks first run, so the setup title and banner are shown and focus
        // goes to the URL field.
        if (!Prefs.hasPmsUrl(this)) {
            findViewById<TextView>(R.id.settingsHeader).setText(R.string.setup_title)
            findViewById<TextView>(R.id.firstRunBanner).visibility = View.VISIBLE
            urlInput.requestFocus()
        }

        findViewById<Button>(R.id.refreshBtn).setOnClickListener { ensurePermissionThenLoad() }
        findViewById<Button>(R.id.managePrintersBtn).setOnClickListener {
            // Saves a plausible typed URL before leaving, so it is still there on return.
            stashUrl()
            startActivity(Intent(this, PrintersActivity::class.java))
        }
        findViewById<Button>(R.id.testBtn).setOnClickListener { testPrint() }
        findViewById<Button>(R.id.saveBtn).setOnClickListener { save() }
        findViewById<Button>(R.id.exitBtn).setOnClickListener { exitToHome() }

        ensurePermissionThenLoad()
    }

    private fun hasBtPermission(): Boolean {
        // SDK 31 is Android 12; below it BLUETOOTH_CONNECT is not a runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun ensurePermissionThenLoad() {
        // If permission is missing, loading waits for the requestBt callback.
        if (hasBtPermission()) loadPairedPrinters()
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) requestBt.launch(Manifest.permission.BLUETOOTH_CONNECT)
        else loadPairedPrinters()
    }

    /** List bonded (paired) Bluetooth printers. */
    @SuppressLint("MissingPermission")
    private fun loadPairedPrinters() {
        val adapter: BluetoothAdapter? =
            (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // devices is replaced on every load, so a refresh drops printers that are no longer
        // paired.
        devices = if (adapter == null) {
            printerHint.text = "No Bluetooth adapter on this device — network printers only."
            emptyList()
        } else {
            try {
                // A disabled adapter only sets a hint; the bonded list is still read.
                if (!adapter.isEnabled) {
                    printerHint.text = "Bluetooth is OFF. Turn it on, pair the printer, then Refresh."
                }
                adapter.bondedDevices.map { (it.name ?: "(unnamed)") to it.address }
            } catch (e: SecurityException) {
                // Bonded device enumeration requires the runtime BLUETOOTH_CONNECT permission.
                printerHint.text = "Grant Bluetooth permission to list printers."
                emptyList()
            }
        }

        if (devices.isEmpty()) {
            // The no-printers hint is set only when Bluetooth is on, so the earlier messages about
            // a missing adapter, Bluetooth being off or missing permission stay visible.
            if (adapter?.isEnabled == true) printerHint.text = getString(R.string.no_printers)
            printerSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                listOf(getString(R.string.printer_none)))
            return
        }

        if (adapter?.isEnabled == true) {
            printerHint.text = "Tip: the built-in handheld printer usually appears as " +
                "\"vBtPrinter\" or \"InnerPrinter\"."
        }
        // With two devices, the labels are ["none", "A  (mac1)", "B  (mac2)"], so each label's
        // index is its device index plus one.
        val labels = listOf(getString(R.string.printer_none)) +
            devices.map { "${it.first}  (${it.second})" }
        printerSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)

        // Preselect a saved printer.
        val savedMac = Prefs.printerMac(this)
        // If the saved MAC matches devices[1], idx is 1 and position 2 is selected; with no match,
        // idx is -1 and position 0 is selected.
        val idx = devices.indexOfFirst { it.second == savedMac }
        printerSpinner.setSelection(if (idx >= 0) idx + 1 else 0) // 0 = "no printer"
    }

    private fun selectedDevice(): Pair<String, String>? {
        // Position 0 gives -1, which falls outside devices.indices, so "no printer" returns null.
        val pos = printerSpinner.selectedItemPosition - 1
        return if (pos in devices.indices) devices[pos] else null
    }

    private fun validUrlOrNull(): String? {
        val url = urlInput.text.toString().trim()
        // Only the scheme is checked; the rest of the URL is accepted as typed.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            urlInput.error = "Start with http:// or https://"
            Toast.makeText(this, "Enter a valid Server URL, e.g. https://203.0.113.10/pms/",
                Toast.LENGTH_LONG).show()
            return null
        }
        return url
    }

    private fun stashUrl() {
        // Keep what's typed (if plausible) so leaving for the printer page doesn't lose it.
        val url = urlInput.text.toString().trim()
        // Same scheme test as validUrlOrNull, but silent: invalid text is simply not saved.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Prefs.setPmsUrl(this, url)
        }
    }

    private fun testPrint() {
        val dev = selectedDevice()
        if (dev == null) {
            Toast.makeText(this, "No Bluetooth printer selected. Pick one above, or test a " +
                "network printer from \"Manage network / extra printers\".", Toast.LENGTH_LONG).show()
            return
        }
        val bytes = EscPosSample.testReceipt(Prefs.paperWidthChars(this))
        Toast.makeText(this, "Sending test print…", Toast.LENGTH_SHORT).show()
        Thread {
            // The print runs off the UI thread; its result message is shown through runOnUiThread.
            val r = BluetoothPrinterManager(applicationContext).printRaw(dev.second, bytes, 1)
            runOnUiThread { Toast.makeText(this, r.message, Toast.LENGTH_LONG).show() }
        }.start()
    }

    private fun save() {
        // Returns before any preference is written, so an invalid URL leaves all stored settings
        // unchanged.
        val url = validUrlOrNull() ?: return
        Prefs.setPmsUrl(this, url)

        val dev = selectedDevice() // may be null → "No printer"
        // The MAC is stored as the key and the name as the label; no selection clears the stored
        // printer.
        if (dev != null) Prefs.setPrinter(this, dev.second, dev.first)
        else Prefs.clearPrinter(this)
        Prefs.setKioskEnabled(this, kioskCheck.isChecked)
        // Runs after the printer and kiosk values are written, so it sees the new values.
        Prefs.syncDefaultPrinterInConfig(this)

        // Any exception from stopLockTask is discarded, for example when the app is not in lock
        // task mode.
        if (!kioskCheck.isChecked) runCatching { stopLockTask() }

        startActivity(Intent(this, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity forward and clear the activities above
            // it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    private fun exitToHome() {
        // Leaves lock task whatever the kiosk setting is, so the home screen can take over.
        runCatching { stopLockTask() }
        startActivity(Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK starts the launcher in its own task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }
}
