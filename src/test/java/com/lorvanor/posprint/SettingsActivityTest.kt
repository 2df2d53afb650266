/*
 * Robolectric tests for SettingsActivity covering URL checks and saving, the printer spinner built
 * from paired devices, its hints and permission flow, test printing, and leaving the screen.
 * Spinner position 0 is the "none" entry and paired devices follow in pairing order, so position 2
 * is the second device paired.
 */
package com.lorvanor.posprint

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private val SettingsActivity.url get() = findViewById<EditText>(R.id.urlInput)
    private val SettingsActivity.spinner get() = findViewById<Spinner>(R.id.printerSpinner)
    private val SettingsActivity.hint get() = findViewById<TextView>(R.id.printerHint).text.toString()

    private fun SettingsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun saveStoresTheSettingsSyncsThePrintConfigAndReturnsToMain() {
        pairPrinters("Bar" to MAC1, "Kitchen" to MAC2)
        // The config holds a built-in entry for MAC1 and then net_1. After saving with Kitchen
        // chosen, net_1 comes first and the built-in entry, now holding MAC2, comes after it.
        Prefs.setPrintConfigJson(app, """{"printers":[{"id":"ANDROID_BT","mac":"$MAC1"},{"id":"net_1"}]}""")
        val a = launch()
        // No URL is stored yet, so the first-run banner is visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.firstRunBanner).visibility)

        // Surrounding spaces are trimmed before the URL is stored.
        a.url.setText(" $URL ")
        a.findViewById<CheckBox>(R.id.kioskCheck).isChecked = true
        a.spinner.setSelection(2)
        a.click(R.id.saveBtn)

        assertEquals(URL, Prefs.pmsUrl(app))
        assertTrue(Prefs.kioskEnabled(app))
        assertEquals(MAC2, Prefs.printerMac(app))
        assertEquals("Kitchen", Prefs.printerName(app))
        val printers = JSONObject(Prefs.printConfigJson(app)).getJSONArray("printers")
        assertEquals(2, printers.length())
        assertEquals("net_1", printers.getJSONObject(0).getString("id"))
        assertEquals(MAC2, printers.getJSONObject(1).getString("mac"))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // CLEAR_TOP returns to the existing MainActivity instead of stacking a new one.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(a.isFinishing)
    }

    @Test
    fun invalidUrlSavesNothingAndNoPrinterChoiceClearsTheSavedOne() {
        pairPrinters("Bar" to MAC1, "Kitchen" to MAC2)
        Prefs.setPmsUrl(app, URL)
        Prefs.setPrinter(app, MAC2, "Kitchen")
        val a = launch()
        // The stored MAC2 is preselected at position 2.
        assertEquals(2, a.spinner.selectedItemPosition)

        a.url.setText("pms.local/pms/")
        a.spinner.setSelection(0)
        a.findViewById<CheckBox>(R.id.kioskCheck).isChecked = true
        a.click(R.id.saveBtn)
        assertEquals("Start with http:// or https://", a.url.error)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enter a valid Server URL"))
        assertEquals(URL, Prefs.pmsUrl(app))
        assertEquals(MAC2, Prefs.printerMac(app))
        assertFalse(Prefs.kioskEnabled(app))
        assertFalse(a.isFinishing)

        a.url.setText(URL)
        a.click(R.id.saveBtn)
        // Saving with position 0, the "none" entry, clears the stored printer.
        assertNull(Prefs.printerMac(app))
        assertTrue(a.isFinishing)
    }

    @Test
    fun pairedPrintersAreListedAndRefreshReloadsThem() {
        pairPrinters("Bar" to MAC1)
        val a = launch()
        // The count is the "none" entry plus one paired device, and the hint starts with a tip.
        assertEquals(2, a.spinner.count)
        assertEquals(a.getString(R.string.printer_none), a.spinner.getItemAtPosition(0))
        assertEquals("Bar  ($MAC1)", a.spinner.getItemAtPosition(1))
        assertEquals(0, a.spinner.selectedItemPosition)
        assertTrue(a.hint.startsWith("Tip:"))

        pairPrinters("Bar" to MAC1, "Kitchen" to MAC2)
        a.click(R.id.refreshBtn)
        assertEquals(3, a.spinner.count)
    }

    @Test
    fun hintsForBluetoothOffNoPrintersAndNoAdapter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Before pairPrinters the hint reports Bluetooth off. After pairPrinters() with no devices
        // only "none" is listed, and with no adapter support the hint says so.
        assertTrue(launch().hint.startsWith("Bluetooth is OFF"))

        pairPrinters()
        val none = launch()
        assertEquals(none.getString(R.string.no_printers), none.hint)
        assertEquals(1, none.spinner.count)

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertTrue(launch().hint.startsWith("No Bluetooth adapter"))
    }

    @Test
    fun bluetoothPermissionIsAskedForBeforeThePrintersAreListed() {
        pairPrinters("Bar" to MAC1)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val a = launch()
        // Without permission the spinner stays empty, not even listing "none", and the activity
        // asks for BLUETOOTH_CONNECT.
        assertEquals(0, a.spinner.count)
        var request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth permission is required"))
        assertEquals(0, a.spinner.count)

        // Refresh asks for the permission again, and granting it fills the spinner with "none"
        // plus Bar.
        a.click(R.id.refreshBtn)
        request = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, a.spinner.count)
    }

    @Test
    fun testPrintSendsTheSampleTicketToTheSelectedPrinter() {
        val (bar) = pairPrinters("Bar" to MAC1)
        // The stored width of 48 sets the width of the sample receipt.
        Prefs.setPaperWidthChars(app, 48)
        val a = launch()
        // With "none" selected, Test refuses to print and shows a toast.
        a.click(R.id.testBtn)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Bluetooth printer selected"))

        a.spinner.setSelection(1)
        a.click(R.id.testBtn)
        waitFor { ShadowToast.getTextOfLatestToast() == "Printed to $MAC1" }
        assertArrayEquals(EscPosSample.testReceipt(48), written(bar))
    }

    @Test
    fun managePrintersKeepsAPlausibleUrlAndExitGoesHome() {
        val a = launch()
        // A URL with no scheme is stored as an empty string, but Manage printers still opens
        // PrintersActivity. A valid URL is stored as it is.
        a.url.setText("pms.local")
        a.click(R.id.managePrintersBtn)
        assertEquals("", Prefs.pmsUrl(app))
        assertEquals(PrintersActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        a.url.setText(URL)
        a.click(R.id.managePrintersBtn)
        assertEquals(URL, Prefs.pmsUrl(app))
        assertEquals(PrintersActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // Exit starts the home screen through an ACTION_MAIN intent with CATEGORY_HOME and
        // finishes this activity.
        a.click(R.id.exitBtn)
        val home = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(a.isFinishing)
    }
}
