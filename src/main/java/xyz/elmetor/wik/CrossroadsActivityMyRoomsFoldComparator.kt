/*
 * Orders room objects by descending "used", and a room without "used" counts as 0.
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * Sorts rooms by their "used" value, highest first.
 */
private class CrossroadsActivityMyRoomsFoldComparator : Comparator<JSONObject> {
        override fun compare(a: JSONObject, b: JSONObject) =
            b.optLong("used", 0).compareTo(a.optLong("used", 0))
    }
