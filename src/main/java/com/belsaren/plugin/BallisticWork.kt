package com.belsaren.plugin

import kotlinx.coroutines.CoroutineScope

/** Coroutine block that runs [work] in the scope it is launched in. */
internal fun runBallisticWork(work: () -> Unit): suspend CoroutineScope.() -> Unit = { work() }
