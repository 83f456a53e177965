/*
 * Implements the wallet's pay host for one order; every server call goes to the same origin,
 * orders base and order id. prepare either hands back a prebuilt transaction or asks the server's
 * prepare step and builds a plan from its answer. relay posts a signed transaction to the send
 * step and returns the signature the server reports. The two callbacks then start polling the
 * order or report the failure code to the activity.
 */
package xyz.elmetor.wik

import android.util.Log

import kotlin.text.take

import org.json.JSONObject

// The payment leg of the order request, as the wallet stack (AuthModule) sees it.
// Same origin, throughout: the server the request went to is the server to ask, to prepare
// and to relay.
internal class PayOrderHost(
  private val txB64: String,
  private val txPayer: String,
  private val v2: Boolean,
  private val accepted: CrossroadsActivity.PayIntent?,
  private val orderId: String,
  private val origin: String,
  private val activity: CrossroadsActivity,
  private val orders: String,
) : AuthModule.PayHost {
  override fun prepare(payer: String): AuthModule.PayPlan {
    // A prebuilt transaction goes out as-is. The payer it was built for is the payer who signs.
    if (txB64.isNotBlank()) {
      // A payer mismatch is refused before any server call is made.
      if (payer != txPayer) throw AuthModule.PayRefused("payer_mismatch")
      // Only signedTxBase64 carries content; every other field is blank or zero because nothing is
      // built here.
      return AuthModule.PayPlan(
        currency = "",
        destination = "",
        tokenAccount = "",
        memo = "",
        lamports = 0,
        token = 0,
        blockhash = "",
        sourceAccount = "",
        signedTxBase64 = txB64,
      )
    }
    val body = JSONObject().put("payer", payer)
    val r = CrossroadsActivity.payOrderCall(activity, origin, orders, orderId, "prepare", body)
    // A response without an "order" object is refused, so the code below can read pOrder without
    // null checks.
    val pOrder = r.optJSONObject("order") ?: throw AuthModule.PayRefused("no_order")
    // The terms check runs only when accepted is non-null; with no accepted intent, planV2 builds
    // the plan unchecked.
    if (v2) {
      // Refuse to sign if the live terms differ from what the human accepted.
      accepted?.let { acc ->
        activity.termsDiffer(acc, pOrder)?.let { field ->
          Log.w("WikHype", "pay step refused order=${orderId.take(8)} prepare_terms_differ field=" +
            "$field server=${RoomRegistry.hostOf(origin)}")
          // Throwing here stops before planV2, so nothing is signed on the changed terms.
          throw AuthModule.PayRefused("terms_changed")
        }
      }
      return activity.planV2(pOrder, r)
    }
    // A missing currency defaults to "sol"; missing lamports or amount_raw become 0.
    val curr = pOrder.optString("currency", "sol")
    // Payment fields come from the order object, while blockhash and source_account come from the
    // top-level response.
    return AuthModule.PayPlan(
      currency = curr,
      destination = activity.textOrBlank(pOrder, "pay_to"),
      tokenAccount = activity.textOrBlank(pOrder, "pay_account"),
      memo = activity.textOrBlank(pOrder, "reference"),
      lamports = pOrder.optLong("lamports", 0),
      token = pOrder.optLong("amount_raw", 0),
      blockhash = activity.textOrBlank(r, "blockhash"),
      sourceAccount = activity.textOrBlank(r, "source_account"),
    )
  }

  override fun relay(signedTxBase64: String): String {
    val body = JSONObject().put("tx", signedTxBase64)
    val sent = CrossroadsActivity.payOrderCall(activity, origin, orders, orderId, "send", body)
    return activity.textOrBlank(sent, "signature")
  }

  override fun onPaySubmitted(signature: String) {
    Log.i("WikShop", "tx sent order=${orderId.take(8)} sig=${signature.take(8)} v2=$v2")
    Log.i("WikHype", "pay step wallet sent order=${orderId.take(8)} sig=${signature.take(8)}")
    // The poll reuses this order's origin and orders base, plus the signature just reported.
    activity.pollOrder(origin, orderId, signature, orders)
  }

  override fun onPayFailed(code: String) {
    Log.w("WikShop", "wallet refused order=${orderId.take(8)} code=$code")
    Log.i("WikHype", "pay step wallet failed order=${orderId.take(8)} code=$code")
    // The wallet's code is passed to shopFailed unchanged.
    activity.shopFailed(code)
  }
}
