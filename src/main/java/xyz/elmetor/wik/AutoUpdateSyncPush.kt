/*
 * Reconciles the hub's push subscription for the signed-in account with the locally stored armed
 * state, all while holding AutoUpdate.armLock so runs that take the same lock cannot interleave
 * their prefs reads and writes. It stops early when the feature flag is off, there is no session,
 * auto-update is neither wanted nor armed, or a recent check is still fresh. Otherwise it fetches
 * the app room and its subscription from the hub, lets AutoUpdate.armStep pick an action, applies
 * that action on the hub and in prefs, and records the outcome with AutoUpdate.road. The returned
 * Arm names the branch taken.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.withLock

/**
 * The push road's diff, held under the arm lock: returns the arm taken.
 */
internal suspend fun pushOnce(ctx: Context, hub: AutoUpdate.Hub, why: String, now: Long): AutoUpdate.Arm =
    AutoUpdate.armLock.withLock {
        val app = ctx.applicationContext
        if (!WikFeatures.isOn("auto_update")) return@withLock AutoUpdate.Arm.OFF_FLAG
        val account = hub.account()             // "" without a session
        // A blank account is treated as no session, so no keys are built and no hub call is made.
        if (account.isBlank()) {
            Log.i("WikAutoUpd", "push road why=$why: no hub session -- later")
            return@withLock AutoUpdate.Arm.NO_SESSION
        }
        // The armed flag is stored per account under this key, and the he_off and checked keys
        // reuse its suffix, so all three stay bound to the same account.
        val key = AutoUpdate.armKey(WikConstants.hubOrigin("https://hub.example"), account)
        // Only the first and last four characters are logged; a short account overlaps, so "abcde"
        // gives "abcd..bcde".
        val accountTag = account.take(4) + ".." + account.takeLast(4)
        val heOffKey = "he_off|" + AutoUpdate.suffix(key)
        val checkedKey = "checked|" + AutoUpdate.suffix(key)
        val armed = AutoUpdate.prefs(app).getBoolean(key, false)
        val heOff = AutoUpdate.prefs(app).getBoolean(heOffKey, false)
        val on = AutoUpdate.isOn(app) && AutoUpdate.chosen(app)
        // When auto-update is neither wanted nor armed there is nothing to undo on the hub; if it
        // is on but not chosen, the road is still marked off.
        if (!on && !armed) {
            if (AutoUpdate.isOn(app)) AutoUpdate.road(app, key, false)
            return@withLock AutoUpdate.Arm.NOTHING
        }
        // Armed, wanted, note young -- rest, don't ask.
        if (on && armed && AutoUpdate.checkFresh(AutoUpdate.prefs(app).getLong(checkedKey, 0L), now)) {
            AutoUpdate.road(app, key, true)
            return@withLock AutoUpdate.Arm.FRESH
        }
        val appRoom = hub.appRoom()
        if (appRoom.isBlank()) {
            AutoUpdate.road(app, key, false)
            Log.i("WikAutoUpd", "push road why=$why: /me names no Wik app room")
            return@withLock AutoUpdate.Arm.UNAVAILABLE
        }
        // subscribed may be null, and the code below only counts it as subscribed when it is
        // exactly true.
        val (served, subscribed) = hub.served(appRoom)
        if (served != app.packageName) {
            // The app room serves another package: no subscription.
            AutoUpdate.road(app, key, false)
            Log.w("WikAutoUpd", "push road why=$why: the app room is $served, not Wik -- no subscription")
            return@withLock AutoUpdate.Arm.NOT_WIK
        }
        // A clean hub "yes" on a subscribe stamps the check time.
        return@withLock when (val arm = AutoUpdate.armStep(on, subscribed, armed, heOff)) {
            AutoUpdate.Arm.SUBSCRIBE -> {
                // The value hub.set returns is taken as the subscription state after the call.
                // Prefs are written only on true, so a failed subscribe leaves the key unarmed and
                // a later run can try again.
                val armedNow = hub.set(appRoom, true)
                if (armedNow) AutoUpdate.prefs(app).edit()
                    .putBoolean(key, true).putLong(checkedKey, now).commit()
                AutoUpdate.road(app, key, armedNow)
                Log.i("WikAutoUpd", "push road why=$why SUBSCRIBE app=${appRoom.take(8)} hub_on=$armedNow" +
                    if (armedNow) " -- armed" else " -- not armed, next run")
                AutoUpdate.Arm.SUBSCRIBE
            }
            AutoUpdate.Arm.UNSUBSCRIBE -> {
                val stillOn = hub.set(appRoom, false)
                // Local keys are dropped only once the hub reports the subscription gone;
                // otherwise armed stays true, so a later run still sees the unsubscribe as owed.
                if (!stillOn) AutoUpdate.prefs(app).edit().remove(key).remove(checkedKey).commit()
                AutoUpdate.road(app, key, false)
                Log.i("WikAutoUpd", "push road why=$why UNSUBSCRIBE app=${appRoom.take(8)} hub_on=$stillOn" +
                    if (!stillOn) " -- disarmed" else " -- still on, owed")
                AutoUpdate.Arm.UNSUBSCRIBE
            }
            AutoUpdate.Arm.HE_TURNED_OFF -> {
                // The app page's Updates is off: remember it and stay
                // unsubscribed until Auto-update is toggled.
                AutoUpdate.prefs(app).edit()
                    .remove(key).remove(checkedKey)
                    .putBoolean(heOffKey, true)
                    .commit()
                AutoUpdate.road(app, key, false)
                Log.w("WikAutoUpd", "push road why=$why HE_TURNED_OFF account=$accountTag " +
                    "app=${appRoom.take(8)}: the app page's Updates is off -- never " +
                    "re-subscribed until Auto-update is toggled; checks every few hours")
                AutoUpdate.Arm.HE_TURNED_OFF
            }
            AutoUpdate.Arm.CLEAR -> {
                // CLEAR removes the local keys but does not call road, so the road keeps its
                // earlier value.
                AutoUpdate.prefs(app).edit().remove(key).remove(checkedKey).commit()
                Log.i("WikAutoUpd", "push road why=$why: ours is gone -- mark cleared")
                AutoUpdate.Arm.CLEAR
            }
            AutoUpdate.Arm.UNAVAILABLE -> {
                // The hub serves no subscription: the poll alone carries the road.
                AutoUpdate.road(app, key, false)
                Log.i("WikAutoUpd", "push road why=$why: the hub serves no subscription -- the poll alone")
                AutoUpdate.Arm.UNAVAILABLE
            }
            else -> {
                // Re-assert the road from the hub's answer; a clean yes
                // on an armed road stamps the check time.
                if (on) {
                    // The road is re-asserted only when auto-update is wanted; a null answer from
                    // the hub marks it off.
                    AutoUpdate.road(app, key, subscribed == true)
                    if (subscribed == true && armed)
                        AutoUpdate.prefs(app).edit().putLong(checkedKey, now).commit()
                }
                Log.i("WikAutoUpd", "push road why=$why: $arm " +
                    "(served=$subscribed armed=$armed he_off=$heOff on=$on)")
                arm
            }
        }
    }
