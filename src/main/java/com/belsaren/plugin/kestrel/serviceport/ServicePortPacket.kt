package com.belsaren.plugin.kestrel.serviceport

/**
 * Parsed service-port packet: type and length, plus either a sentence or
 * the command and reason codes of a NACK.
 */
data class ServicePortPacket(
    val type: Int,
    val length: Int,
    val text: String? = null,           // sentence text, if any
    val sequenceNumber: Int? = null,    // for NACK: sequence number of the rejected command
    val errorCode: Int? = null,         // for NACK: reason code
)
