package xyz.elmetor.wik

/** One server address to probe and save in the onboarding addresses step. */
data class AddressTarget(val tier: String, val address: String, val label: String)
