package xyz.elmetor.wik

import android.icu.text.ListFormatter
import android.view.View
import android.widget.Toast

/** Check each target one by one, save every reachable one, report the ones that didn't answer,
 * then advance the wizard. */
internal suspend fun OnboardingActivity.validateAndContinueAddresses(targets: List<AddressTarget>) {
    val unreachable = mutableListOf<String>()
    val reachable = mutableListOf<String>()
    val labels = mutableListOf<String>()
    for (target in targets) {
        if (isServerReachable(target.address)) {
            mSettings.setServerAddress(target.tier, target.address)
            reachable += target.address.trim().trimEnd('/')
            labels += target.label
        } else {
            unreachable += target.label
        }
    }
    // Remember which addresses answered.
    reachableUrls = reachable
    pbValidate.visibility = View.GONE
    btnValidate.isEnabled = true
    if (unreachable.isNotEmpty()) {
        // Keep the typed addresses even though some of them didn't answer.
        saveStep2AddressesUnchecked()
        val names = ListFormatter.getInstance(WikStrings.textLocale())
            .format(unreachable)
        Toast.makeText(
            this@validateAndContinueAddresses,
            tr(R.string.onboarding_saved_did_not_answer_wik_connects_toast_format, names),
            Toast.LENGTH_LONG,
        ).show()
    }
    mSettings.advanceWizard()
}
