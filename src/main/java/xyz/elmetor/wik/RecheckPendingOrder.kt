package xyz.elmetor.wik

/** Asks the server for the state of a pending order. Off-main; no `cp` is passed. */
internal fun recheckPendingOrder(
    activity: CrossroadsActivity,
    origin: String,
    id: String?,
    base: String,
): CrossroadsActivity.OrderCheck = activity.orderCheck(origin, id!!, "", base)
