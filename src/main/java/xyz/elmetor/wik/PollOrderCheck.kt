package xyz.elmetor.wik

/** One poll step: asks the server for the order's current state. */
internal fun CrossroadsActivity.pollOrderCheck(
  origin: String,
  orderId: String,
  signature: String,
  base: String,
): CrossroadsActivity.OrderCheck = orderCheck(origin, orderId, signature, base)
