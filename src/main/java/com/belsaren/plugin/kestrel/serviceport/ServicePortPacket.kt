package com.belsaren.plugin.kestrel.serviceport

/**
 * Parsed service-port packet: type and length, plus either a sentence or
 * the command and reason codes of a NACK.
 */
data class ServicePortPacket(
    val type: Int,
    val length: Int,
    val sentence: String? = null,   // sentence text, if any
    val nackCommand: Int? = null,   // for NACK: code of the rejected command
    val nackReason: Int? = null,    // for NACK: reason code
)
