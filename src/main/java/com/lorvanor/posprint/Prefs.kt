package com.lorvanor.posprint

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Prefs {

    private const val FILE = "lorvanor_pos_prefs"
    private const val KEY_URL = "pms_url"
    private const val KEY_MAC = "printer_mac"
    private const val KEY_NAME = "printer_name"
    private const val KEY_WIDTH = "paper_width"
    private const val KEY_PRINTCFG = "print_config_json"
    private const val KEY_KIOSK = "kiosk_enabled"

    const val EXAMPLE_URL = "https://192.168.8.101/lorvanor-pms/pms/"

    private fun sp(c: Context): SharedPreferences =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun pmsUrl(c: Context): String = sp(c).getString(KEY_URL, "")?.trim() ?: ""
    fun setPmsUrl(c: Context, v: String) = sp(c).edit().putString(KEY_URL, v.trim()).apply()

    fun hasPmsUrl(c: Context): Boolean {
        val u = pmsUrl(c)
        return u.startsWith("http://") || u.startsWith("https://")
    }

    fun printerMac(c: Context): String? = sp(c).getString(KEY_MAC, null)
    fun printerName(c: Context): String = sp(c).getString(KEY_NAME, "Printer") ?: "Printer"
    fun setPrinter(c: Context, mac: String, name: String) =
        sp(c).edit().putString(KEY_MAC, mac).putString(KEY_NAME, name).apply()
    fun clearPrinter(c: Context) =
        sp(c).edit().remove(KEY_MAC).remove(KEY_NAME).apply()

    fun paperWidthChars(c: Context): Int = sp(c).getInt(KEY_WIDTH, 32)
    fun setPaperWidthChars(c: Context, chars: Int) =
        sp(c).edit().putInt(KEY_WIDTH, chars).apply()

    // Kiosk mode is off by default.
    fun kioskEnabled(c: Context): Boolean = sp(c).getBoolean(KEY_KIOSK, false)
    fun setKioskEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean(KEY_KIOSK, v).apply()

    /** Configured once a PMS URL exists (a printer is not required). */
    fun isConfigured(c: Context): Boolean = hasPmsUrl(c)

    /** True if a default printer is saved or the print config lists any printer. */
    fun hasAnyPrinter(c: Context): Boolean {
        if (printerMac(c) != null) return true
        val raw = printConfigJson(c)
        return raw.isNotBlank() && (runCatching { JSONObject(raw).optJSONArray("printers")?.length() ?: 0 }.getOrDefault(0) > 0)
    }

    // Print-config JSON stored on behalf of the web page.
    fun printConfigJson(c: Context): String = sp(c).getString(KEY_PRINTCFG, "") ?: ""
    fun setPrintConfigJson(c: Context, v: String) = sp(c).edit().putString(KEY_PRINTCFG, v).apply()

    /**
     * Keeps the print config's `printers` array in sync with the Bluetooth printer saved
     * on this device: any existing "ANDROID_BT" entry is dropped and, if a MAC is saved,
     * a fresh one (name + MAC + width) is added. Other printers are kept.
     */
    fun syncDefaultPrinterInConfig(c: Context) {
        val raw = printConfigJson(c)
        val cfg = runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }.getOrNull() ?: JSONObject()
        val printers = cfg.optJSONArray("printers") ?: JSONArray()
        val mac = printerMac(c)
        val newArr = JSONArray()
        for (i in 0 until printers.length()) {
            val p = printers.optJSONObject(i) ?: continue
            if (p.optString("id") != "ANDROID_BT") newArr.put(p)
        }
        if (mac != null) {
            newArr.put(JSONObject()
                .put("id", "ANDROID_BT")
                .put("name", printerName(c))
                .put("type", "bluetooth")
                .put("mac", mac)
                .put("width", paperWidthChars(c)))
        }
        if (raw.isNotBlank() || newArr.length() > 0) setPrintConfigJson(c, cfg.put("printers", newArr).toString())
    }
}
