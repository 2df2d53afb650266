/*
 * Lists the printers stored in the print config JSON and lets the user add, edit, test and delete
 * them. Every change follows the same path: loadCfg reads and backfills the config, one entry is
 * changed, saveCfg writes the whole object back, and renderList redraws the rows from the saved
 * data. The built-in printer, with id ANDROID_BT, is the exception. Its dialog writes name and
 * width to Prefs, and syncDefaultPrinterInConfig then copies them into the JSON. Test prints run
 * on a background thread, and their result message is shown on the UI thread.
 */
package com.lorvanor.posprint

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manage the printers the app knows about. The built-in Bluetooth printer's
 * device is changed on "Printer & POS Settings" only, so here it can only be
 * renamed and have its paper width set. Network printers and any extra
 * Bluetooth printers can be added, edited and deleted here.
 *
 * Everything edits the stored print config JSON directly.
 */
class PrintersActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the first renderList call. Every redraw clears it and fills it again.
     */
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printers)
        listContainer = findViewById(R.id.printerList)

        findViewById<Button>(R.id.addNetworkBtn).setOnClickListener { networkPrinterDialog(null) }
        findViewById<Button>(R.id.addBluetoothBtn).setOnClickListener { bluetoothPrinterDialog(null) }
        findViewById<Button>(R.id.doneBtn).setOnClickListener { finish() }

        // First draw, which also makes loadCfg sync the built-in printer into the config.
        renderList()
    }

    // ---- Config I/O (print_config_json) ------------------------------------

    private fun loadCfg(): JSONObject {
        // Syncing before reading means the built-in printer's entry matches Prefs, so each load
        // sees its current MAC, name and width.
        Prefs.syncDefaultPrinterInConfig(this)
        // A blank string or JSON that fails to parse falls back to defaultCfg rather than
        // throwing.
        val cfg = Prefs.printConfigJson(this)
            .let { if (it.isBlank()) null else runCatching { JSONObject(it) }.getOrNull() }
            ?: defaultCfg()
        // Missing top-level keys are backfilled so later getJSONArray and getJSONObject calls on
        // them cannot fail.
        if (!cfg.has("printers")) cfg.put("printers", JSONArray())
        if (!cfg.has("routing")) cfg.put("routing", defaultRouting())
        if (!cfg.has("pos_routing")) cfg.put("pos_routing", JSONObject())
        return cfg
    }

    /**
     * All three document kinds, receipt, bill and kot, route to ANDROID_BT, the id the built-in
     * printer has in this screen.
     */
    private fun defaultRouting() =
        JSONObject().put("receipt", "ANDROID_BT").put("bill", "ANDROID_BT").put("kot", "ANDROID_BT")

    private fun defaultCfg() =
        JSONObject()
            .put("printers", JSONArray())
            .put("routing", defaultRouting())
            .put("pos_routing", JSONObject())

    /**
     * Always writes the full serialized config, so callers must save the same object they loaded
     * and changed.
     */
    private fun saveCfg(cfg: JSONObject) = Prefs.setPrintConfigJson(this, cfg.toString())

    /** Find a printer by id, let [mutate] edit it, then save and redraw. */
    private fun updatePrinter(id: String, mutate: (JSONObject) -> Unit) {
        // The config is reloaded on each update instead of reusing the object a row was drawn
        // from, so the latest saved data is what gets changed.
        val cfg = loadCfg()
        val arr = cfg.getJSONArray("printers")
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Only the first entry with a matching id is changed. If no id matches, the config is
            // still saved and the list is redrawn.
            if (p.optString("id") == id) { mutate(p); break }
        }
        saveCfg(cfg)
        renderList()
    }

    // ---- List rendering ----------------------------------------------------

    private fun renderList() {
        listContainer.removeAllViews()
        val printers = loadCfg().getJSONArray("printers")
        if (printers.length() == 0) {
            listContainer.addView(TextView(this).apply {
                text = "No printers yet. Add one above."
                setTextColor(0xFF777777.toInt()); textSize = 13f
            })
            return
        }
        // Each row closes over its own JSONObject, and Edit, Test and Delete act on that snapshot.
        for (i in 0 until printers.length()) listContainer.addView(printerRow(printers.getJSONObject(i)))
    }

    private fun printerRow(p: JSONObject): View {
        // The built-in printer is recognised only by this fixed id. It gets a "(built-in)" tag and
        // no Delete button.
        val isDefaultBt = p.optString("id") == "ANDROID_BT"
        val typeLabel = when {
            // A missing port is shown as 9100, the same default the dialogs and test print use.
            p.optString("type") == "network" -> "Network · ${p.optString("ip")}:${p.optInt("port", 9100)}"
            else -> "Bluetooth · ${p.optString("mac")}"
        }
        // Widths of 48 or more are labelled 80mm and anything lower 58mm, so a stored 42 shows as
        // 58mm.
        val width = if (p.optInt("width", 32) >= 48) "80mm" else "58mm"
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 16, 16, 16) }
        row.addView(TextView(this).apply {
            text = "${p.optString("name")}${if (isDefaultBt) "  (built-in)" else ""}\n$typeLabel · $width"
            textSize = 14f
        })

        val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        btnRow.addView(Button(this).apply { text = "Edit"; setOnClickListener { editPrinter(p) } })
        btnRow.addView(Button(this).apply { text = "Test"; setOnClickListener { testPrinter(p) } })
        if (!isDefaultBt) {
            btnRow.addView(Button(this).apply { text = "Delete"; setOnClickListener { confirmDelete(p) } })
        }
        row.addView(btnRow)
        return row
    }

    private fun editPrinter(p: JSONObject) {
        when {
            // The id is checked before the type, so the built-in printer always opens its own
            // dialog whatever its type field holds.
            p.optString("id") == "ANDROID_BT" -> defaultPrinterDialog(p)
            p.optString("type") == "network" -> networkPrinterDialog(p)
            else -> bluetoothPrinterDialog(p)
        }
    }

    /** Send a test receipt directly through this printer's transport. */
    private fun testPrinter(p: JSONObject) {
        // The test bytes are built for the printer's stored width, which defaults to 32 when
        // absent.
        val bytes = EscPosSample.testReceipt(p.optInt("width", 32))
        toast("Sending test print to ${p.optString("name")}…")
        // Printing runs on a plain background thread so network or Bluetooth I/O does not block
        // the UI. The 1 passed as the last argument is the same for both transports.
        Thread {
            val r = if (p.optString("type") == "network") {
                NetworkPrinter.printRaw(p.optString("ip"), p.optInt("port", 9100), bytes, 1)
            } else {
                BluetoothPrinterManager(applicationContext)
                    .printRaw(p.optString("mac"), bytes, 1)
            }
            // Toasts must be shown on the main thread, so the result message is posted back with
            // runOnUiThread.
            runOnUiThread { toast(r.message) }
        }.start()
    }

    // ---- Delete ------------------------------------------------------------

    private fun confirmDelete(p: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle("Delete printer")
            .setMessage("Remove \"${p.optString("name")}\"? Any POS routed to it will fall back to another printer.")
            .setPositiveButton("Delete") { _, _ -> deletePrinter(p.optString("id")) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deletePrinter(id: String) {
        val cfg = loadCfg()
        val arr = cfg.getJSONArray("printers")
        // Rebuilds the array rather than removing in place, so every entry with this id is
        // dropped, duplicates included.
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            if (p.optString("id") != id) kept.put(p)
        }
        // Replaces the old array under the same key, leaving routing and pos_routing untouched.
        cfg.put("printers", kept)
        saveCfg(cfg)
        renderList()
    }

    // ---- Dialogs -----------------------------------------------------------

    /** Shared 58/80mm width picker. Standard widths only. */
    private fun widthRadioGroup(current: Int): Pair<LinearLayout, () -> Int> {
        val rg = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // Generated ids let the RadioGroup track the checked button so that only one of the two
        // can be checked.
        val rb58 = RadioButton(this).apply { text = "58 mm"; id = View.generateViewId() }
        val rb80 = RadioButton(this).apply { text = "80 mm"; id = View.generateViewId() }
        rg.addView(rb58); rg.addView(rb80)
        // The current value is mapped the same way as the row label: 48 or more checks 80 mm.
        if (current >= 48) rb80.isChecked = true else rb58.isChecked = true
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        wrap.addView(label("Paper width")); wrap.addView(rg)
        // The getter reads the buttons when it is called, so the value is taken at save time. 80
        // mm maps to 48 and 58 mm to 32, so a stored 42 saved unchanged becomes 32.
        return wrap to { if (rb80.isChecked) 48 else 32 }
    }

    private fun label(t: String) = TextView(this).apply {
        text = t; setPadding(0, 16, 0, 4); setTextColor(0xFF333333.toInt())
    }

    private fun note(t: String) = TextView(this).apply {
        text = t; setPadding(0, 8, 0, 0); setTextColor(0xFF777777.toInt()); textSize = 12f
    }

    /** Add or edit a LAN network printer. */
    private fun networkPrinterDialog(existing: JSONObject?) {
        // When editing, fields are prefilled from the existing entry. Otherwise they start empty
        // with hints.
        val name = EditText(this).apply { hint = "Name (e.g. Kitchen)"; setText(existing?.optString("name") ?: "") }
        val ip = EditText(this).apply { hint = "IP address (e.g. 192.168.8.50)"; inputType = InputType.TYPE_CLASS_TEXT; setText(existing?.optString("ip") ?: "") }
        val port = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText((existing?.optInt("port", 9100) ?: 9100).toString()) }
        val (widthView, widthGetter) = widthRadioGroup(existing?.optInt("width", 32) ?: 32)

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        box.addView(label("Printer name")); box.addView(name)
        box.addView(label("IP address")); box.addView(ip)
        box.addView(label("Port")); box.addView(port)
        box.addView(widthView)

        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Add network printer" else "Edit network printer")
            .setView(box)
            .setPositiveButton(if (existing == null) "Add" else "Save") { _, _ ->
                val nm = name.text.toString().trim()
                val addr = ip.text.toString().trim()
                // A blank name or IP shows a toast and saves nothing.
                if (nm.isEmpty() || addr.isEmpty()) { toast("Name and IP are required"); return@setPositiveButton }
                // Empty or non-numeric port text falls back to 9100.
                val portNum = port.text.toString().toIntOrNull() ?: 9100
                if (existing == null) {
                    val cfg = loadCfg()
                    cfg.getJSONArray("printers").put(
                        JSONObject().put("id", "net_${System.currentTimeMillis()}")
                            .put("name", nm).put("type", "network")
                            .put("ip", addr).put("port", portNum).put("width", widthGetter()))
                    saveCfg(cfg); renderList()
                } else {
                    // Editing keeps the entry's id and overwrites name, type, ip, port and width.
                    // Keys it does not set are left as they were.
                    updatePrinter(existing.optString("id")) {
                        it.put("name", nm).put("type", "network")
                            .put("ip", addr).put("port", portNum).put("width", widthGetter())
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Add or edit a paired Bluetooth printer (pick from bonded devices). */
    private fun bluetoothPrinterDialog(existing: JSONObject?) {
        // Bonded devices. If Bluetooth is off/unavailable, [paired] is empty and
        // the device picker is disabled, but naming an existing printer still works.
        val paired: List<Pair<String, String>> = try {
            // Both a missing BluetoothManager and a null adapter lead to an empty list through the
            // safe calls and orEmpty.
            val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            adapter?.bondedDevices?.map { (it.name ?: "(unnamed)") to it.address }.orEmpty()
        } catch (e: SecurityException) {
            // Without Bluetooth permission, reading bonded devices throws SecurityException. The
            // user is told, and the dialog continues with no devices.
            toast("Grant Bluetooth permission in Settings first"); emptyList()
        }
        // Adding needs a device to pick, so it stops here. Editing goes on so the name and width
        // can still change.
        if (paired.isEmpty() && existing == null) {
            toast("No paired Bluetooth devices found"); return
        }
        val name = EditText(this).apply { hint = "Name (defaults to device name)"; setText(existing?.optString("name") ?: "") }
        val savedMac = existing?.optString("mac") ?: ""
        // Default the device to the existing MAC, or the first paired device.
        var chosen = paired.find { it.second == savedMac }
            ?: paired.firstOrNull()
            ?: ((existing?.optString("name") ?: "(unknown)") to savedMac)
        // When the saved MAC is not among the bonded devices but others exist, chosen starts as
        // the first bonded device, and saving stores that device's MAC.
        val pickBtn = Button(this).apply {
            text = "Device: ${chosen.first}"
            // With no bonded devices the picker is disabled, and chosen keeps the fallback pair
            // holding the saved MAC, so saving keeps the same device.
            isEnabled = paired.isNotEmpty()
            setOnClickListener {
                val labels = paired.map { "${it.first}  (${it.second})" }.toTypedArray()
                AlertDialog.Builder(this@PrintersActivity)
                    .setTitle("Pick paired device")
                    .setItems(labels) { _, which -> chosen = paired[which]; text = "Device: ${chosen.first}" }
                    .show()
            }
        }
        val (widthView, widthGetter) = widthRadioGroup(existing?.optInt("width", 32) ?: 32)

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        box.addView(label("Printer name")); box.addView(name)
        box.addView(label("Bluetooth device")); box.addView(pickBtn)
        // The note shows only when no bonded devices could be read, which explains the disabled
        // picker.
        if (paired.isEmpty()) box.addView(note("Bluetooth is off or unavailable — the device can't be changed now."))
        box.addView(widthView)

        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Add Bluetooth printer" else "Edit Bluetooth printer")
            .setView(box)
            .setPositiveButton(if (existing == null) "Add" else "Save") { _, _ ->
                val nm = name.text.toString().trim().ifEmpty { chosen.first }
                if (existing == null) {
                    val cfg = loadCfg()
                    cfg.getJSONArray("printers").put(
                        JSONObject().put("id", "bt_${System.currentTimeMillis()}")
                            .put("name", nm).put("type", "bluetooth")
                            .put("mac", chosen.second).put("width", widthGetter()))
                    saveCfg(cfg); renderList()
                } else {
                    updatePrinter(existing.optString("id")) {
                        it.put("name", nm).put("type", "bluetooth")
                            .put("mac", chosen.second).put("width", widthGetter())
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Edit the built-in Bluetooth printer in-place (name + width). Its device is
     *  changed on the Printer & POS Settings page. */
    private fun defaultPrinterDialog(p: JSONObject) {
        // Edits Prefs rather than the JSON entry, because loadCfg's sync would overwrite JSON
        // changes to this printer from Prefs.
        val name = EditText(this).apply { setText(p.optString("name")) }
        val (widthView, widthGetter) = widthRadioGroup(p.optInt("width", 32))

        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        box.addView(label("Printer name")); box.addView(name)
        box.addView(note("Device: ${p.optString("mac")} — change it on the Printer & POS Settings page."))
        box.addView(widthView)

        AlertDialog.Builder(this)
            .setTitle("Edit built-in printer")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                val mac = Prefs.printerMac(this)
                if (mac == null) { toast("No built-in printer is selected in Settings"); return@setPositiveButton }
                // A blank name keeps the name already stored in Prefs.
                val nm = name.text.toString().trim().ifEmpty { Prefs.printerName(this) }
                // Passing the current MAC back unchanged renames the printer without changing its
                // device.
                Prefs.setPrinter(this, mac, nm)          // rename
                Prefs.setPaperWidthChars(this, widthGetter())
                // Runs after both Prefs writes so the config entry picks up the new name and width
                // before the list is redrawn.
                Prefs.syncDefaultPrinterInConfig(this)
                renderList()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Every message uses the long duration, including the start and result of a test print.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()
}
