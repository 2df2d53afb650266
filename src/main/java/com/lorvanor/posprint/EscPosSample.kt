/*
 * Builds a fixed ESC/POS test ticket in memory and returns it as one byte array. `testReceipt`
 * interleaves control sequences with text lines, then feeds and cuts. Every helper appends to the
 * stream it is given, so bytes come out in call order.
 */
package com.lorvanor.posprint

import java.io.ByteArrayOutputStream

/**
 * Builds a small ESC/POS test ticket, laid out for [charWidth] characters per line.
 */
object EscPosSample {

    fun testReceipt(charWidth: Int): ByteArray {
        val out = ByteArrayOutputStream()
        esc(out, 0x1B, 0x40)                 // init
        // Alignment and bold persist on the printer until changed, so each is switched off again
        // after its lines.
        center(out, true); bold(out, true)
        line(out, "LORVANOR POS PRINT")
        bold(out, false)
        line(out, "Bluetooth test ticket")
        center(out, false)
        line(out, "-".repeat(charWidth))
        line(out, "Width : ${charWidth} chars")
        line(out, "Time  : " + "OK")
        val left = "Item"; val right = "Amount"
        // For width 32 this gives 32 - 4 - 6 = 22 spaces, pushing "Amount" to the right edge.
        // Below 11 chars it stays at 1, so the line overflows rather than passing a negative count
        // to `repeat`.
        val pad = (charWidth - left.length - right.length).coerceAtLeast(1)
        line(out, left + " ".repeat(pad) + right)
        line(out, "=".repeat(charWidth))
        bold(out, true); center(out, true)
        line(out, "PRINT SUCCESSFUL")
        center(out, false); bold(out, false)
        line(out); line(out); line(out) // feed
        esc(out, 0x1D, 0x56, 0x42, 0x00) // cut
        return out.toByteArray()
    }

    private fun esc(out: ByteArrayOutputStream, vararg bytes: Int) {
        for (b in bytes) out.write(b)
    }

    // Non-ASCII characters are printed as '?'.
    private fun text(out: ByteArrayOutputStream, s: String) {
        for (ch in s) {
            // Each char becomes exactly one byte.
            out.write(if (ch.code < 128) ch.code else '?'.code)
        }
    }

    private fun line(out: ByteArrayOutputStream, s: String = "") {
        text(out, s)
        out.write(0x0A)
    }

    private fun center(out: ByteArrayOutputStream, on: Boolean) {
        esc(out, 0x1B, 0x61, if (on) 1 else 0)
    }

    private fun bold(out: ByteArrayOutputStream, on: Boolean) {
        esc(out, 0x1B, 0x45, if (on) 1 else 0)
    }
}
