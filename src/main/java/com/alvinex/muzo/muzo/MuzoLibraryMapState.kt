package com.alvinex.muzo.muzo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Collects [source], maps every value through [transform] and writes the result into
 * [derived], keeping [derived] in step with [source].
 */
private suspend fun <R> mapStateInto(
    source: MutableStateFlow<MuzoSyncedData>,
    transform: (MuzoSyncedData) -> R,
    derived: MutableStateFlow<R>,
) {
    // Never returns on its own: collecting a StateFlow suspends until the caller is cancelled.
    source.map(transform).collect { derived.value = it }
}
