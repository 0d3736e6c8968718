package com.belsaren.plugin

import kotlinx.coroutines.CoroutineScope

/** Блок корутины, выполняющий [work] в той области, где он запущен. */
internal fun runBallisticWork(work: () -> Unit): suspend CoroutineScope.() -> Unit = { work() }
