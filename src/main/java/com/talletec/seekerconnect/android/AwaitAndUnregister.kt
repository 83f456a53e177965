/*
 * Tears down a wallet session by closing the scenario and then unregistering the result launcher,
 * unless an activity result is still pending.
 */
package com.talletec.seekerconnect.android

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitAndUnregister(
    launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>>,
    scenario: LocalAssociationScenario,
    ended: Ref.BooleanRef,
    awaitingResult: Ref.BooleanRef,
) {
    // Closing is capped at five seconds; on timeout it simply moves on.
    withTimeoutOrNull(5_000L) {
        closeScenario(scenario)
    }

    val activityLauncher = launcher.element ?: return
    MwaSeekerLink.onMain {
        ended.element = true
        // While a result is pending, the result callback unregisters instead once it sees ended
        // set.
        if (!awaitingResult.element) {
            activityLauncher.unregister()
        }
    }
}
