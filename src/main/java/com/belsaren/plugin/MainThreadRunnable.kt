/*
 * Wraps a Kotlin lambda as a Runnable whose run simply invokes it.
 */
package com.belsaren.plugin

internal class MainThreadRunnable(private val action: () -> Unit) : Runnable {
    override fun run() = action()
}
