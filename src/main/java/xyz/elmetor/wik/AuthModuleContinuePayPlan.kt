/*
 * Hands pay-plan creation to the given PayHost, passing the payer's base58 address unchanged.
 */
package xyz.elmetor.wik

import xyz.elmetor.wik.AuthModule.PayHost
import xyz.elmetor.wik.AuthModule.PayPlan

/** The pay plan for [payerB58], prepared by [host]. */
internal suspend fun AuthModule.continuePayPlan(host: PayHost, payerB58: String): PayPlan {
    return host.prepare(payerB58)
}
