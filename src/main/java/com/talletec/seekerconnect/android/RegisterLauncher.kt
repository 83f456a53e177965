/*
 * Registers an activity-result launcher on the host's registry. Its callback coordinates teardown
 * with awaitAndUnregister through shared mutable flags, so whichever of the two runs last
 * unregisters the launcher.
 */
package com.talletec.seekerconnect.android

import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture

import java.util.UUID

import kotlin.jvm.internal.Ref

internal suspend fun registerLauncher(
    host: ComponentActivity,
    awaitingResult: Ref.BooleanRef,
    established: NotifyOnCompleteFuture<MobileWalletAdapterClient>,
    scenario: LocalAssociationScenario,
    ended: Ref.BooleanRef,
    launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>>,
): ActivityResultLauncher<Intent> =
    MwaSeekerLink.onMain {
        // A random key keeps each registration distinct in the registry, and registration runs
        // through onMain.
        host.activityResultRegistry.register(
            "seeker-connect-${UUID.randomUUID()}",
            ActivityResultContracts.StartActivityForResult(),
        ) { _ ->
            awaitingResult.element = false
            // A result arrived before any client was established, so the scenario is closed
            // instead of left waiting.
            if (!established.isDone) {
                scenario.close()
            }
            // Teardown already ran and skipped unregistering because a result was pending. Posting
            // defers the unregister until after this callback returns, and it uses the shared
            // launcher reference, which must hold the launcher by then.
            if (ended.element) {
                MwaSeekerLink.mainHandler.post {
                    launcher.element?.unregister()
                }
            }
        }
    }
