/*
 * Robolectric tests for PrintersActivity that read its list rows and dialogs through view-tree
 * helpers. They check what each action writes to the printers array in Prefs' print config JSON.
 * Buttons are found by their text within a row, and dialogs through the latest AlertDialog. A
 * printer stored with Prefs.setPrinter is listed after the configured ones and has no Delete
 * button.
 */
package com.lorvanor.posprint

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.lorvanor.posprint.stubs.PrinterServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintersActivityTest {

    private fun launch() = Robolectric.buildActivity(PrintersActivity::class.java).setup().get()

    private val PrintersActivity.rows: List<View>
        get() = findViewById<LinearLayout>(R.id.printerList).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /**
     * A row's label is the text of the first TextView that tree() yields for it.
     */
    private val View.label get() = tree().filterIsInstance<TextView>().first().text.toString()
    private fun View.button(text: String) = tree().filterIsInstance<Button>().firstOrNull { it.text == text }

    private fun click(view: View?) {
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private val AlertDialog.edits get() = shadowOf(this).view.tree().filterIsInstance<EditText>()
    /**
     * Picks a width radio button by its visible text, such as "80 mm", and idles the looper.
     */
    private fun AlertDialog.choose(width: String) = click(shadowOf(this).view.tree().filterIsInstance<RadioButton>().first { it.text == width })
    private fun AlertDialog.press(which: Int) = click(getButton(which))

    private fun printers() = JSONObject(Prefs.printConfigJson(app)).getJSONArray("printers")
    private fun JSONArray.ids() = (0 until length()).map { getJSONObject(it).getString("id") }

    private fun network(id: String, name: String, port: Int = 9100, width: Int = 48) =
        """{"id":"$id","name":"$name","type":"network","ip":"127.0.0.1","port":$port,"width":$width}"""

    @Test
    fun listsThePrintersWithTheBuiltInOneTagged() {
        // An empty list still has one row, the placeholder text.
        assertEquals("No printers yet. Add one above.", launch().rows.single().label)

        Prefs.setPrinter(app, MAC1, "Counter")
        Prefs.setPrintConfigJson(app, """{"printers":[${network("net_1", "Kitchen")}]}""")
        val rows = launch().rows
        assertEquals(2, rows.size)
        // A width of 48 characters is labelled 80mm, and the stored printer's default width is
        // labelled 58mm.
        assertEquals("Kitchen\nNetwork · 127.0.0.1:9100 · 80mm", rows[0].label)
        assertNotNull(rows[0].button("Delete"))
        assertEquals("Counter  (built-in)\nBluetooth · $MAC1 · 58mm", rows[1].label)
        assertNull(rows[1].button("Delete"))
    }

    @Test
    fun addsAndEditsANetworkPrinter() {
        val a = launch()
        click(a.findViewById(R.id.addNetworkBtn))
        // Only the IP field is filled, so saving shows a toast and stores no printer.
        dialog().edits[1].setText("127.0.0.1")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Name and IP are required", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.hasAnyPrinter(app))

        click(a.findViewById(R.id.addNetworkBtn))
        val add = dialog()
        add.edits[0].setText("Kitchen")
        add.edits[1].setText("127.0.0.1")
        // A blank port is stored as 9100, and the "80 mm" choice is stored as width 48.
        add.edits[2].setText("")
        add.choose("80 mm")
        add.press(DialogInterface.BUTTON_POSITIVE)
        val added = printers().getJSONObject(0)
        assertEquals("Kitchen", added.getString("name"))
        assertEquals("network", added.getString("type"))
        assertEquals(9100, added.getInt("port"))
        assertEquals(48, added.getInt("width"))

        click(a.rows[0].button("Edit"))
        val edit = dialog()
        assertEquals("Kitchen", edit.edits[0].text.toString())
        edit.edits[2].setText("9101")
        edit.press(DialogInterface.BUTTON_POSITIVE)
        // Editing keeps the printer's id and leaves a single entry.
        assertEquals(listOf(added.getString("id")), printers().ids())
        assertEquals(9101, printers().getJSONObject(0).getInt("port"))
    }

    @Test
    fun addsABluetoothPrinterPickedFromThePairedDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val a = launch()
        click(a.findViewById(R.id.addBluetoothBtn))
        // With the permission granted but nothing paired, Add Bluetooth shows a toast instead of a
        // dialog.
        assertEquals("No paired Bluetooth devices found", ShadowToast.getTextOfLatestToast())

        pairPrinters("Bar" to MAC1, "Kitchen" to MAC2)
        click(a.findViewById(R.id.addBluetoothBtn))
        val add = dialog()
        // The device button shows the first paired device. Tapping it opens a picker, and item 1
        // chooses Kitchen.
        click(shadowOf(add).view.button("Device: Bar"))
        shadowOf(dialog()).clickOnItem(1)
        add.press(DialogInterface.BUTTON_POSITIVE)
        val added = printers().getJSONObject(0)
        assertEquals("Kitchen", added.getString("name"))
        assertEquals("bluetooth", added.getString("type"))
        assertEquals(MAC2, added.getString("mac"))
    }

    @Test
    fun editsTheBuiltInPrintersNameAndWidth() {
        Prefs.setPrinter(app, MAC1, "Counter")
        val a = launch()
        click(a.rows[0].button("Edit"))
        val edit = dialog()
        edit.edits[0].setText("Front desk")
        edit.choose("80 mm")
        // Saving the edit updates the Prefs name and width, the printer's entry in the printers
        // array, and the row label.
        edit.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Front desk", Prefs.printerName(app))
        assertEquals(48, Prefs.paperWidthChars(app))
        val builtIn = printers().getJSONObject(0)
        assertEquals("Front desk", builtIn.getString("name"))
        assertEquals(48, builtIn.getInt("width"))
        assertEquals("Front desk  (built-in)\nBluetooth · $MAC1 · 80mm", a.rows[0].label)
    }

    @Test
    fun testPrintsGoOverEachPrintersTransport() {
        val printer = PrinterServer(0)
        val (bar) = pairPrinters("Bar" to MAC1)
        // One network entry points at the PrinterServer's port, and one Bluetooth entry uses the
        // paired MAC1 with no width given.
        Prefs.setPrintConfigJson(app, """{"printers":[${network("net_1", "Kitchen", printer.port())},
            {"id":"bt_1","name":"Bar","type":"bluetooth","mac":"$MAC1"}]}""")
        val a = launch()
        click(a.rows[0].button("Test"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Printed to 127.0.0.1:${printer.port()}" }
        // The network printer gets the sample receipt at its width of 48. The Bluetooth entry,
        // which has no width, gets it at 32.
        assertArrayEquals(EscPosSample.testReceipt(48), printer.awaitTickets(1, 5000).single())
        printer.stop()

        click(a.rows[1].button("Test"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Printed to $MAC1" }
        assertArrayEquals(EscPosSample.testReceipt(32), written(bar))
    }

    @Test
    fun deletesAPrinterOnlyAfterConfirmation() {
        Prefs.setPrintConfigJson(app, """{"printers":[${network("net_1", "Kitchen")},${network("net_2", "Bar")}],
            "routing":{"kot":"net_1"}}""")
        val a = launch()
        click(a.rows[0].button("Delete"))
        // Cancelling the confirmation leaves both printers in place.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("net_1", "net_2"), printers().ids())

        click(a.rows[0].button("Delete"))
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("net_2"), printers().ids())
        // Deleting a printer does not rewrite routing, so "kot" still names net_1.
        assertEquals("net_1", JSONObject(Prefs.printConfigJson(app)).getJSONObject("routing").getString("kot"))
        assertEquals(1, a.rows.size)
    }
}
