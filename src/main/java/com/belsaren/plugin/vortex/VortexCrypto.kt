/*
 * Builds the Vortex packet cryptography on AES in ECB mode, and aesEcb is the only cipher call
 * that encryptDecrypt and aesCmac use. encryptDecrypt XORs data with a keystream made by
 * encrypting counter blocks, so the same call both encrypts and decrypts. calculateMic lays out a
 * header from the MAC, iv and ciphertext length, appends the ciphertext, runs aesCmac over it and
 * keeps the first four tag bytes as an Int. The hex helpers convert keys and addresses between
 * text and bytes, and the object holds no mutable state.
 */
package com.belsaren.plugin.vortex

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Kryptografia protokołu Vortex: szyfrowanie strumieniowe z licznikiem na AES
 * oraz MIC liczony jako AES-CMAC.
 */
object VortexCrypto {

    /** Domyślny klucz AES-128. */
    val DEFAULT_KEY: ByteArray = fromHex("6BF8C242F8CA5C5BA45A688DB6D84F4E")

    /**
     * Character.digit accepts upper- and lower-case hex digits and returns -1 for anything else,
     * which require turns into an IllegalArgumentException.
     */
    private fun cyfraHex(c: Char): Int {
        val wart = Character.digit(c, 16)
        require(wart >= 0) { "znak '$c' nie jest cyfra szesnastkowa" }
        return wart
    }

    /**
     * Each pair of characters becomes one byte, high nibble first, so "4E" gives 0x4E; an odd
     * length is rejected before any byte is built.
     */
    fun fromHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "zapis szesnastkowy ma nieparzysta dlugosc ${hex.length}" }
        return ByteArray(hex.length / 2) { i ->
            ((cyfraHex(hex[i * 2]) shl 4) or cyfraHex(hex[i * 2 + 1])).toByte()
        }
    }

    /**
     * Always emits upper-case digits, two per byte, so an empty array gives an empty string.
     */
    fun toHex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        bytes.forEach { byte ->
            val b = byte.toInt() and 0xFF
            out.append("0123456789ABCDEF"[b ushr 4])
            out.append("0123456789ABCDEF"[b and 0xF])
        }
        return out.toString()
    }

    /** Adres MAC jako hex, z bajtami w odwrotnej kolejności. */
    fun networkAddress(mac: ByteArray): String = buildString(mac.size * 2) {
        // Walks the indices backwards, so bytes 01 02 03 become "030201".
        for (i in mac.indices.reversed()) {
            val b = mac[i].toInt() and 0xFF
            append("0123456789ABCDEF"[b ushr 4])
            append("0123456789ABCDEF"[b and 0xF])
        }
    }

    /** Szyfruje jeden lub więcej pełnych bloków AES w trybie ECB, bez dopełnienia. */
    private fun aesEcb(key: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        return cipher.doFinal(data)
    }

    /** Przesuwa całą tablicę o jeden bit w lewo. */
    private fun shiftLeft(d: ByteArray): ByteArray {
        val out = ByteArray(d.size)
        var carry = 0
        // Runs from the last byte to the first so each byte's top bit carries into the byte before
        // it, and bit 7 of byte 0 is dropped; 0x80 0x01 becomes 0x00 0x02.
        for (i in d.size - 1 downTo 0) {
            val v = ((d[i].toInt() and 0xFF) shl 1) or carry
            out[i] = (v and 0xFF).toByte()
            carry = (v and 0x100) shr 8
        }
        return out
    }

    /**
     * Expects 16 bytes, because it writes key[15].
     */
    private fun subkey(input: ByteArray): ByteArray {
        val key = shiftLeft(input)
        // Gdy najstarszy bit był ustawiony, XOR ostatniego bajtu z Rb = 0x87.
        if ((input[0].toInt() and 0x80) != 0) key[15] = (key[15].toInt() xor 0x87).toByte()
        return key
    }

    /**
     * k0 is the encryption of an all-zero block; k1 masks a full last block, and k2 masks a padded
     * one.
     */
    fun aesCmac(key: ByteArray, message: ByteArray): ByteArray {
        val k0 = aesEcb(key, ByteArray(16))
        val k1 = subkey(k0)
        val k2 = subkey(k1)

        // Pusta wiadomość to jeden niepełny blok.
        val n = if (message.isEmpty()) 1 else (message.size + 15) / 16
        val complete = message.isNotEmpty() && message.size % 16 == 0

        val last = ByteArray(16)
        // For a 20-byte message, n = 2, offset = 16 and remaining = 4, so last holds bytes 16 to
        // 19, then 0x80 at index 4, then XOR with k2. An empty message gives 0x80 followed by
        // zeros.
        val offset = (n - 1) * 16
        if (complete) {
            System.arraycopy(message, offset, last, 0, 16)
            for (i in 0 until 16) last[i] = (last[i].toInt() xor k1[i].toInt()).toByte()
        } else {
            val remaining = message.size - offset
            System.arraycopy(message, offset, last, 0, remaining)
            last[remaining] = 0x80.toByte()
            for (i in 0 until 16) last[i] = (last[i].toInt() xor k2[i].toInt()).toByte()
        }

        var x = ByteArray(16)
        val y = ByteArray(16)
        // Chains every block except the last in CBC fashion, starting from a zero block.
        for (i in 0 until n - 1) {
            System.arraycopy(message, i * 16, y, 0, 16)
            for (j in 0 until 16) y[j] = (y[j].toInt() xor x[j].toInt()).toByte()
            x = aesEcb(key, y)
        }

        for (i in 0 until 16) last[i] = (last[i].toInt() xor x[i].toInt()).toByte()
        return aesEcb(key, last)
    }

    /**
     * Szyfruje lub odszyfrowuje dane strumieniem klucza z kolejnych bloków
     * licznika: 0x10, MAC, iv i numer bloku od 1.
     */
    fun encryptDecrypt(key: ByteArray, mac: ByteArray, iv: Int, data: ByteArray): ByteArray {
        // Works on a copy, so the caller's array is left unchanged; mac needs at least 6 bytes for
        // the arraycopy.
        val out = data.copyOf()
        val a = ByteArray(16)
        a[0] = 0x10
        System.arraycopy(mac, 0, a, 4, 6)
        a[10] = ((iv ushr 24) and 0xFF).toByte()
        a[11] = ((iv ushr 16) and 0xFF).toByte()
        a[12] = ((iv ushr 8) and 0xFF).toByte()
        a[13] = (iv and 0xFF).toByte()

        var index = 1
        var offset = 0
        // Each counter block yields 16 keystream bytes. For 20 bytes, blocks 1 and 2 are used, and
        // only the first 4 bytes of the second one are consumed.
        while (offset < out.size) {
            a[14] = ((index ushr 8) and 0xFF).toByte()
            a[15] = (index and 0xFF).toByte()
            val s = aesEcb(key, a)
            val n = minOf(s.size, out.size - offset)
            for (i in 0 until n) out[offset + i] = (out[offset + i].toInt() xor s[i].toInt()).toByte()
            offset += s.size
            index++
        }
        return out
    }

    /**
     * MIC pakietu: pierwsze cztery bajty AES-CMAC (big endian) z nagłówka
     * i zaszyfrowanych danych.
     */
    fun calculateMic(key: ByteArray, mac: ByteArray, iv: Int, ciphertext: ByteArray): Int {
        // Header layout: 0x47, the MAC at 4 to 9, iv at 10 to 13, l at 14 to 15; then 0xAA 0x55,
        // the ciphertext length, iv again, and the ciphertext. A 10-byte ciphertext gives a
        // 34-byte buffer and l = 18.
        val b = ByteArray(16 + ciphertext.size + 8)
        b[0] = 0x47
        System.arraycopy(mac, 0, b, 4, 6)
        b[10] = ((iv ushr 24) and 0xFF).toByte()
        b[11] = ((iv ushr 16) and 0xFF).toByte()
        b[12] = ((iv ushr 8) and 0xFF).toByte()
        b[13] = (iv and 0xFF).toByte()
        val l = ciphertext.size + 8
        b[14] = ((l ushr 8) and 0xFF).toByte()
        b[15] = (l and 0xFF).toByte()
        b[16] = 0xAA.toByte()
        b[17] = 0x55
        b[18] = ((ciphertext.size ushr 8) and 0xFF).toByte()
        b[19] = (ciphertext.size and 0xFF).toByte()
        b[20] = ((iv ushr 24) and 0xFF).toByte()
        b[21] = ((iv ushr 16) and 0xFF).toByte()
        b[22] = ((iv ushr 8) and 0xFF).toByte()
        b[23] = (iv and 0xFF).toByte()
        System.arraycopy(ciphertext, 0, b, 24, ciphertext.size)
        val c = aesCmac(key, b)
        // Packs the tag's first four bytes big-endian, so the result can be negative.
        return ((c[0].toInt() and 0xFF) shl 24) or ((c[1].toInt() and 0xFF) shl 16) or
            ((c[2].toInt() and 0xFF) shl 8) or (c[3].toInt() and 0xFF)
    }
}
