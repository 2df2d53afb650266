/*
 * Robolectric tests that drive MainActivity through its views, its WebView clients and the
 * AndroidPrinter object the page calls. Each test stores Prefs first, then launches the activity.
 * It calls the WebView client and chrome client callbacks by hand to stand in for page loads, load
 * errors and window.open() requests. It idles the main looper so clicks and UI-thread work have
 * run before it asserts. Printing is checked against a local PrinterServer and devices paired
 * through pairPrinters. The supervisor password is checked against a PmsServer and against a
 * self-signed HTTPS server.
 */
package com.lorvanor.posprint

import android.app.ActivityManager
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.lorvanor.posprint.stubs.PmsServer
import com.lorvanor.posprint.stubs.PrinterServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The URL is stored before the activity is built, so setup() already sees it. Passing null
     * leaves it unset, which is the first-run path.
     */
    private fun launch(url: String? = URL): MainActivity {
        url?.let { Prefs.setPmsUrl(app, it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.web get() = findViewById<WebView>(R.id.webview)
    /**
     * setupPanel serves as both the first-run panel and the error panel. Only VISIBLE counts as
     * shown, so INVISIBLE and GONE both read as hidden.
     */
    private val MainActivity.panelShown get() = findViewById<View>(R.id.setupPanel).visibility == View.VISIBLE
    /**
     * Reads the object registered as "AndroidPrinter" from the WebView shadow, so tests call the
     * page-facing methods directly without running JavaScript.
     */
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("AndroidPrinter") as PrinterBridge

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling runs anything the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next started activity from the shadow's queue, so a second call returns
     * null unless something new started. Tests use null to prove that Settings did not open.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * Errors are handed to the client directly, so this builds one with a connect error code and
     * the given description.
     */
    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = text
    }

    @Test
    fun firstRunShowsSetupPanelAndStartsSettings() {
        // With no stored URL the panel shows the setup texts, the Retry button is GONE, and
        // SettingsActivity starts at once.
        val a = launch(url = null)
        assertTrue(a.panelShown)
        assertEquals(a.getString(R.string.setup_title), a.findViewById<TextView>(R.id.setupTitle).text)
        assertEquals(a.getString(R.string.setup_enter_url), a.findViewById<Button>(R.id.setupSettingsBtn).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.setupRetryBtn).visibility)
        assertEquals(SettingsActivity::class.java.name, a.started())
    }

    @Test
    fun savedUrlLoadsWithPrinterBridgeAndBridgeScript() {
        val a = launch()
        val web = shadowOf(a.web)
        assertFalse(a.panelShown)
        assertEquals(URL, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("AndroidPrinter") is PrinterBridge)
        // No DOCUMENT_START_SCRIPT under Robolectric: the page client injects the script instead.
        web.webViewClient.onPageStarted(a.web, URL, null)
        assertEquals(a.bridgeScript, web.lastEvaluatedJavascript)
        // The injected script must also reach the popup's close hook, not only the printer object.
        assertTrue(a.bridgeScript.contains("AndroidPopup.close()"))
    }

    @Test
    fun failedLoadShowsErrorPanelRetryReloadsAndLaterLoadHidesIt() {
        val a = launch()
        val client = shadowOf(a.web).webViewClient
        // A failing subresource (mainFrame false) must leave the panel hidden.
        client.onReceivedError(a.web, request(URL + "logo.png", mainFrame = false), error("net::ERR_FAILED"))
        assertFalse(a.panelShown)

        // The order matters. onPageStarted clears loadFailed, the main-frame error sets it and
        // shows the panel, and onPageFinished then keeps the panel because loadFailed is still
        // true.
        client.onPageStarted(a.web, URL, null)
        client.onReceivedError(a.web, request(URL, mainFrame = true), error("net::ERR_CONNECTION_REFUSED"))
        client.onPageFinished(a.web, URL)
        assertTrue(a.panelShown)
        assertEquals(a.getString(R.string.setup_unreachable_title), a.findViewById<TextView>(R.id.setupTitle).text)
        val message = a.findViewById<TextView>(R.id.setupMessage).text.toString()
        // The message begins with the server URL and includes the WebView's error description.
        assertTrue(message.startsWith(URL) && message.contains("net::ERR_CONNECTION_REFUSED"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.setupRetryBtn).visibility)

        // Loading about:blank first makes lastLoadedUrl differ from URL, so the next assertion
        // proves that Retry reloaded the server.
        a.web.loadUrl("about:blank")
        a.click(R.id.setupRetryBtn)
        assertEquals(URL, shadowOf(a.web).lastLoadedUrl)
        assertFalse(a.panelShown)

        // An error with no preceding onPageStarted still shows the panel, and its Settings button
        // opens SettingsActivity. A later clean start and finish pair hides the panel.
        client.onReceivedError(a.web, request(URL, mainFrame = true), error("net::ERR_TIMED_OUT"))
        a.click(R.id.setupSettingsBtn)
        assertEquals(SettingsActivity::class.java.name, a.started())
        client.onPageStarted(a.web, URL, null)
        client.onPageFinished(a.web, URL)
        assertFalse(a.panelShown)
    }

    /**
     * Stands in for window.open(). onCreateWindow must return true and put a capture WebView into
     * the transport. That view's client then hands the URL to the popup queue and returns true, so
     * the capture view never loads it.
     */
    private fun openPopup(a: MainActivity, url: String) {
        val transport = a.web.WebViewTransport()
        // The transport travels to the chrome client as the Message's obj.
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(a.web).webChromeClient.onCreateWindow(a.web, false, true, msg))
        val capture = transport.webView
        assertTrue(shadowOf(capture).webViewClient.shouldOverrideUrlLoading(capture, request(url, true)))
    }

    @Test
    fun popupsShowOneAtATimeThenMainPageReloadsItsOrder() {
        val a = launch()
        // Two popups are queued, but only the first is loaded into the overlay.
        openPopup(a, URL + "bill.php")
        openPopup(a, URL + "kot.php")
        val overlay = a.findViewById<FrameLayout>(R.id.popupContainer)
        assertEquals(View.VISIBLE, overlay.visibility)
        val popup = shadowOf(overlay.getChildAt(0) as WebView)
        assertEquals(URL + "bill.php", popup.lastLoadedUrl)
        assertTrue(popup.getJavascriptInterface("AndroidPrinter") is PrinterBridge)

        (popup.getJavascriptInterface("AndroidPopup") as MainActivity.PopupController).close()
        // After close() the same overlay WebView loads the next queued URL, and the overlay stays
        // visible.
        assertEquals(URL + "kot.php", popup.lastLoadedUrl)
        assertEquals(View.VISIBLE, overlay.visibility)

        // Back with nothing left in the queue hides the overlay and runs loadExistingOrder() on
        // the main page.
        a.onBackPressed()
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("loadExistingOrder()"))
    }

    @Test
    fun settingsOpenAtOnceUnlessKioskButTheCornerAndThePageAlwaysOpenThem() {
        val a = launch()
        // With kiosk off, the corner button opens Settings directly.
        a.click(R.id.settingsButton)
        assertEquals(SettingsActivity::class.java.name, a.started())

        // With kiosk on, the same button shows a password dialog instead of starting anything.
        Prefs.setKioskEnabled(app, true)
        a.click(R.id.settingsButton)
        assertNull(a.started())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // Four taps on the hotspot do nothing, and the fifth opens Settings.
        repeat(4) { a.click(R.id.settingsHotspot) }
        assertNull(a.started())
        a.click(R.id.settingsHotspot)
        assertEquals(SettingsActivity::class.java.name, a.started())

        // The page's openSettings() skips the kiosk check. It posts to the UI thread, so the
        // looper has to be idled.
        a.bridge.openSettings()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsActivity::class.java.name, a.started())
    }

    @Test
    fun supervisorPasswordIsCheckedByThePmsServer() {
        // The PmsServer is built with "4321", the password this test later expects to unlock
        // Settings.
        val pms = PmsServer(0, "4321")
        Prefs.setKioskEnabled(app, true)
        val a = launch(pms.url())

        // Types into the first child of the dialog's view, which is the EditText, then presses OK.
        // It returns the dialog so the caller can check its error or whether it is still showing.
        fun unlock(password: String): AlertDialog {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            return dialog
        }

        a.click(R.id.settingsButton)
        // An empty password is rejected with a "Required" field error.
        val dialog = unlock("")
        assertEquals("Required", ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).error)

        unlock("1234")
        // The server check finishes off the main thread, so the test polls for the toast. The
        // dialog stays open after a wrong password.
        waitFor { ShadowToast.getTextOfLatestToast() == "Incorrect supervisor password" }
        assertTrue(dialog.isShowing)
        assertNull(a.started())

        unlock("4321")
        waitFor { !dialog.isShowing }
        assertEquals(SettingsActivity::class.java.name, a.started())

        // With the server stopped, the right password still fails with the unreachable message.
        pms.stop()
        a.click(R.id.settingsButton)
        unlock("4321")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't verify (server unreachable)") == true }
        assertNull(a.started())

        // An HTTPS server whose certificate the device doesn't trust can't unlock, whatever it answers.
        val store = File.createTempFile("pms", ".p12").apply { delete() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-keystore", store.path, "-storepass", "secret").start().waitFor()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } },
                "secret".toCharArray())
        }
        // Port 0 lets the system choose a free port, which is read back through
        // https.address.port.
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        // The server always answers success, so a failed unlock here can only come from the client
        // refusing its certificate.
        https.createContext("/pms/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("{\"success\":true}".toByteArray()) }
        }
        https.start()
        Prefs.setPmsUrl(app, "https://127.0.0.1:${https.address.port}/pms/")
        // Resetting makes the wait below match a new toast rather than the one from the stopped
        // server.
        ShadowToast.reset()
        a.click(R.id.settingsButton)
        unlock("4321")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't verify (server unreachable)") == true }
        assertNull(a.started())
        https.stop(0)
    }

    @Test
    fun kioskModeLocksTheTaskAndSwallowsBack() {
        Prefs.setPmsUrl(app, URL)
        Prefs.setKioskEnabled(app, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        val am = a.getSystemService(ActivityManager::class.java)
        // Launching with kiosk enabled puts the task into LOCK_TASK_MODE_LOCKED.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)

        // Back first goes back in WebView history. With no history it shows a toast and does not
        // finish.
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressed()
        assertEquals("Use the POS to navigate", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)

        Prefs.setKioskEnabled(app, false)
        // Pausing and resuming with kiosk off leaves lock task mode, and Back then finishes the
        // activity.
        controller.pause().resume()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pagePrintsToANetworkPrinter() {
        val printer = PrinterServer(0)
        val bridge = launch().bridge
        val ticket = "Table 4\n".toByteArray()
        // Two copies arrive at the printer as two tickets, each byte-equal to the decoded payload.
        val r = JSONObject(bridge.printNetwork("127.0.0.1", printer.port(), b64(ticket), 2))
        assertTrue(r.getBoolean("success"))
        val tickets = printer.awaitTickets(2, 5000)
        assertEquals(2, tickets.size)
        tickets.forEach { assertArrayEquals(ticket, it) }

        // "A" cannot be decoded as Base64, so the bridge answers "Bad print data".
        assertEquals("Bad print data", JSONObject(bridge.printNetwork("127.0.0.1", printer.port(), "A", 1)).getString("message"))
        // An IP of only whitespace counts as not set.
        val blank = JSONObject(bridge.printNetwork(" ", printer.port(), b64(ticket), 1))
        assertFalse(blank.getBoolean("success"))
        assertEquals("Printer IP not set", blank.getString("message"))
        printer.stop()
        // Once the printer is stopped the connection fails, which comes back as success false.
        assertFalse(JSONObject(bridge.printNetwork("127.0.0.1", printer.port(), b64(ticket), 1)).getBoolean("success"))
    }

    @Test
    fun pagePrintsToTheDefaultBluetoothPrinter() {
        val bridge = launch().bridge
        val ticket = "Bill 12\n".toByteArray()
        // With no printer stored in Prefs, print() fails before any Bluetooth work.
        val none = JSONObject(bridge.print(b64(ticket), 1))
        assertFalse(none.getBoolean("success"))
        assertTrue(none.getString("message").startsWith("No default Bluetooth printer"))

        val (printer) = pairPrinters("InnerPrinter" to MAC1)
        Prefs.setPrinter(app, MAC1, "InnerPrinter")
        val r = JSONObject(bridge.print(b64(ticket), 2))
        assertTrue(r.toString(), r.getBoolean("success"))
        // Both copies are written to one socket, so the device receives the ticket twice, back to
        // back.
        assertArrayEquals(ticket + ticket, written(printer))
    }

    @Test
    fun bluetoothPrintFailuresComeBackAsMessages() {
        val bridge = launch().bridge
        val data = b64("x".toByteArray())
        fun message(mac: String = MAC1) = JSONObject(bridge.printBluetooth(mac, data, 1)).getString("message")

        // Before pairPrinters the permission check fails. Each later case breaks one more
        // condition, and the adapter is removed last because printRaw checks it first.
        assertEquals("Bluetooth permission not granted", message())
        val (printer) = pairPrinters("InnerPrinter" to MAC1)
        // "00:11" fails checkBluetoothAddress, so no socket is opened.
        assertEquals("Bad printer address: 00:11", message("00:11"))
        val socket = printer.createRfcommSocketToServiceRecord(null)
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close() // the shadow's connect throws that exception on a closed socket
        assertEquals("Bluetooth print failed ($MAC1): refused", message())
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        assertEquals("Bluetooth is off", message())
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("No Bluetooth adapter on this device", message())
    }

    @Test
    fun pageReadsAndStoresThePrintConfig() {
        val bridge = launch().bridge
        // Defaults before any config exists: not configured, an empty default printer and 32
        // characters per line.
        assertFalse(bridge.isPrinterConfigured())
        assertEquals("", bridge.defaultPrinter())
        assertEquals(32, bridge.getPaperWidth())

        val cfg = """{"printers":[{"id":"net_1","type":"network","ip":"127.0.0.1"}]}"""
        // The saved config string comes back from loadPrintConfig unchanged, and it alone makes
        // isPrinterConfigured true.
        bridge.savePrintConfig(cfg)
        assertEquals(cfg, bridge.loadPrintConfig())
        assertTrue(bridge.isPrinterConfigured())

        Prefs.setPrinter(app, MAC1, "Bar")
        Prefs.setPaperWidthChars(app, 48)
        // defaultPrinter returns JSON for the stored Bluetooth printer: id "ANDROID_BT", its MAC,
        // and the stored paper width.
        val default = JSONObject(bridge.defaultPrinter())
        assertEquals("ANDROID_BT", default.getString("id"))
        assertEquals(MAC1, default.getString("mac"))
        assertEquals(48, default.getInt("width"))
        assertEquals(48, bridge.getPaperWidth())
    }
}
