/*
 * Closes an association scenario and suspends until its close future completes.
 */
package com.talletec.seekerconnect.android

import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario

internal suspend fun closeScenario(scenario: LocalAssociationScenario) {
    scenario.close().await()
}
