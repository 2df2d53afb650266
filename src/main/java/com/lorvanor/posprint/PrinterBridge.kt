package com.lorvanor.posprint

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Printer bridge exposed to page JavaScript.
 * Print methods return a JSON string `{ "success": bool, "message": string }`.
 */
class PrinterBridge(
    private val context: Context,
    private val onOpenSettings: () -> Unit,
) {
    private val bt = BluetoothPrinterManager(context)

    /** Returns `{ success, message }`. */
    @JavascriptInterface
    fun printBluetooth(mac: String, base64Data: String, copies: Int): String {
        val data = decode(base64Data) ?: return err("Bad print data")
        val r = bt.printRaw(mac, data, copies)
        return if (r.success) ok(r.message) else err(r.message)
    }

    @JavascriptInterface
    fun printNetwork(ip: String, port: Int, base64Data: String, copies: Int): String {
        val data = decode(base64Data) ?: return err("Bad print data")
        val r = NetworkPrinter.printRaw(ip, port, data, copies)
        return if (r.success) ok(r.message) else err(r.message)
    }

    /** Generic: send raw job to the default Bluetooth printer. */
    @JavascriptInterface
    fun print(base64Data: String, copies: Int): String {
        val mac = Prefs.printerMac(context)
            ?: return err("No default Bluetooth printer. Choose one in Settings, or route this document to a network printer.")
        return printBluetooth(mac, base64Data, copies)
    }

    /** Default printer config as JSON, or an empty string if none. */
    @JavascriptInterface
    fun defaultPrinter(): String {
        val mac = Prefs.printerMac(context) ?: return ""
        return JSONObject()
            .put("id", "ANDROID_BT")
            .put("name", Prefs.printerName(context))
            .put("type", "bluetooth")
            .put("mac", mac)
            .put("width", Prefs.paperWidthChars(context))
            .toString()
    }

    @JavascriptInterface
    fun getPaperWidth(): Int = Prefs.paperWidthChars(context)

    @JavascriptInterface
    fun isPrinterConfigured(): Boolean = Prefs.hasAnyPrinter(context)

    @JavascriptInterface
    fun openSettings() = onOpenSettings()

    /** Returns the stored print-config JSON. */
    @JavascriptInterface
    fun loadPrintConfig(): String = Prefs.printConfigJson(context)

    /** Stores the print-config JSON sent by the page. */
    @JavascriptInterface
    fun savePrintConfig(json: String) = Prefs.setPrintConfigJson(context, json)

    private fun decode(b64: String): ByteArray? = try {
        Base64.decode(b64, Base64.DEFAULT)
    } catch (e: Exception) {
        null
    }

    private fun ok(msg: String) = JSONObject().put("success", true).put("message", msg).toString()
    private fun err(msg: String) = JSONObject().put("success", false).put("message", msg).toString()
}
