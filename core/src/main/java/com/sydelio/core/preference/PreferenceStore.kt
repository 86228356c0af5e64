package com.sydelio.core.preference

import java.util.prefs.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** String settings kept across launches in the user's java.util.prefs node. */
class PreferenceStore(private val node: Preferences = Preferences.userRoot().node("com/sydelio")) {
    // Bumped on every change, so observers read the node again.
    private val changes = MutableStateFlow(0)

    /**
     * Reads straight from the node, so a value saved elsewhere is seen here at once.
     */
    suspend fun get(key: String): String? = node.get(key, null)

    suspend fun save(key: String, value: String) {
        node.put(key, value)
        // Flushed so the value is written through and survives a restart.
        node.flush()
        // Bumped only after the write, so observers reading the node see the new value.
        changes.update { it + 1 }
    }

    suspend fun remove(key: String) {
        node.remove(key)
        node.flush()
        changes.update { it + 1 }
    }

    /** The current value of [key], then each change. */
    fun observe(key: String): Flow<String?> = changes.map { node.get(key, null) }.distinctUntilChanged()
}
