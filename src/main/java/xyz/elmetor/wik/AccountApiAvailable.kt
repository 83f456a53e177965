package xyz.elmetor.wik

/** Whether the accounts API is available ([WikAccountApi.available]); used when refreshing the
 * account buttons. */
internal suspend fun OnboardingActivity.accountApiAvailable(): Boolean = WikAccountApi.available()
