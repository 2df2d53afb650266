/*
 * Sends raw bytes to a printer over TCP and turns every outcome into a `PrintResult` rather than
 * throwing.
 */
package com.lorvanor.posprint

import java.net.InetSocketAddress
import java.net.Socket

/** Raw ESC/POS over TCP (default port 9100) for network thermal printers. */
object NetworkPrinter {

    fun printRaw(ip: String, port: Int, data: ByteArray, copies: Int): PrintResult {
        if (ip.isBlank()) return PrintResult(false, "Printer IP not set")
        // An out-of-range port falls back to 9100, and fewer than one copy becomes one.
        val p = if (port in 1..65535) port else 9100
        val n = if (copies < 1) 1 else copies
        return try {
            repeat(n) {
                // Each copy opens its own connection. A failure stops the remaining copies, though
                // earlier ones may already have printed.
                Socket().use { s ->
                    s.connect(InetSocketAddress(ip, p), 5000)
                    s.soTimeout = 5000
                    val os = s.getOutputStream()
                    os.write(data)
                    os.flush()
                }
            }
            PrintResult(true, "Printed to $ip:$p")
        } catch (e: Exception) {
            PrintResult(false, "Network print failed ($ip:$p): ${e.message}")
        }
    }
}
