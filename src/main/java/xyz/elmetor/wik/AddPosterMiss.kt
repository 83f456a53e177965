/*
 * Duplicate keys leave the miss set unchanged and return false.
 */
package xyz.elmetor.wik

/** Record a poster miss. True if the key was newly added. */
internal fun MainActivity.addPosterMiss(key: String): Boolean {
    return mPosterMisses.add(key)
}
