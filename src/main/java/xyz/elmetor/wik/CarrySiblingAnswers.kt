package xyz.elmetor.wik

/**
 * Carries the token we already hold to each sibling server, with the given expiry. Returns, per
 * sibling, the result of [WikApi.carryOwnToken].
 */
suspend fun OnboardingActivity.carrySiblingAnswers(siblings: List<String>, token: String, expiry: Long):
        List<Pair<String, Int>> =
    siblings.map { sib -> sib to WikApi.carryOwnToken(applicationContext, sib, token, expiry) }
