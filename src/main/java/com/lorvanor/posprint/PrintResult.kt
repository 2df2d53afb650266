/*
 * Outcome of one print attempt, as a success flag and a message.
 */
package com.lorvanor.posprint

data class PrintResult(val success: Boolean, val message: String)
