/*
 * Holds broadcast messages briefly in memory under random UUID keys and discards each one about 15
 * s after it is pushed. push stores the message and schedules its own removal. As a second path, a
 * background sweep runs every 10 s and removes anything stamped 15 s ago or earlier. listMessages
 * returns the messages still held.
 */
package com.elrilia.networkbroadcast

import messaging.TemporaryMessage
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object MessageStackManager {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Concurrent because the per-message timers, the sweep and callers all touch it; removing an
     * id that is already gone does nothing.
     */
    val messages = ConcurrentHashMap<String, TemporaryMessage>()

    init {
        // Cleanup global cada 10s para cualquier mensaje con >15s
        scope.launch {
            delay(10_000)
            while (true) {
                val now = System.currentTimeMillis()
                // filterValues builds a separate map first, so the removals below do not disturb
                // the scan.
                val expired = messages.filterValues { now - it.timestamp >= 15_000 }
                expired.keys.forEach {
                    messages.remove(it)
                    Timber.tag("Broadcast")
                        .i("\u23F3 Message auto-cleaned: $it")
                }
                delay(10_000)
            }
        }
    }

    fun push(message: BroadcastMessage): String {
        val id = UUID.randomUUID().toString()

        messages[id] = TemporaryMessage(
            id = id,
            message = message
        )

        Timber.tag("Broadcast")
            .i("Message temporary created ${id}")

        // Auto-eliminar individualmente a los 15s
        scope.launch {
            delay(15_000)
            messages.remove(id)
            Timber.tag("Broadcast")
                .i("Message temporary to send destroyed ${id}")
        }

        return id
    }

    fun listMessages(): List<BroadcastMessage> {
        return messages.values.map { it.message }
    }
}
