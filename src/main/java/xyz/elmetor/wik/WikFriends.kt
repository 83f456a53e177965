/*
 * Keeps a weakly held list of friend-change listeners and hands each announced account to them on
 * the main thread. watch prunes cleared entries and any earlier entry for the same listener before
 * appending. announce logs a live count, then posts one pass over the list.
 */
package xyz.elmetor.wik

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The FRIENDS_UPDATED broadcast, and the list of pages that want to be told
 * when an account's friends changed. Listeners are held weakly, so a page that
 * went away is dropped rather than kept alive.
 */
object WikFriends {
  const val TAG = "WikFriends"

  private val listeners = CopyOnWriteArrayList<WeakReference<Listener>>()
  private val main = Handler(Looper.getMainLooper())

  /**
   * The friend link's state, read off its wire name. An unknown word throws
   * rather than falling back to a default.
   */
  fun stateOf(wire: String): String = when (wire) {
    "friends",
    "none",
    "outgoing",
    "incoming",
    -> wire
    else -> throw IllegalArgumentException("friend state '$wire'")
  }

  /** A page that re-reads what it drew when the friends changed. */
  fun interface Listener {
    fun onFriendsChanged(account: String)
  }

  /**
   * Register `l`. Sweeps dead weak references and any earlier registration
   * of the same listener first.
   */
  fun watch(l: Listener) {
    // Compared by identity, so one listener object holds at most one entry.
    listeners.removeAll { it.get() == null || it.get() === l }
    listeners.add(WeakReference(l))
  }

  /**
   * The friends of `account` changed. Listeners are called on the main looper.
   */
  fun announce(account: String) {
    Log.i(TAG, "FRIENDS_UPDATED account=${account.take(8)} pages=${listeners.count { it.get() != null }}")
    main.post {
      // The copy-on-write list iterates a snapshot, so a listener that calls watch during delivery
      // does not disturb this loop.
      for (weak in listeners) {
        // Cleared references are skipped but stay listed until the next watch.
        weak.get()?.onFriendsChanged(account)
      }
    }
  }
}
