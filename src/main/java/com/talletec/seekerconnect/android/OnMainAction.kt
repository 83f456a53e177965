/*
 * Runs a blocking action on the main dispatcher and returns its result.
 */
package com.talletec.seekerconnect.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> onMainAction(action: () -> T): T =
    withContext(Dispatchers.Main) {
        action()
    }
