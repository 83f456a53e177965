/*
 * Gates DM-list refreshes triggered by opening rooms, with all bookkeeping tied to one scope
 * string. A caller passes each opened room to onActivity and acts on the returned Action. When it
 * gets After, it calls fire once the delay has passed. A true result from fire means it runs the
 * refresh and then hands the fresh m.direct set to afterRefresh. Unknown room ids move from asked
 * into checking in fire, then into or out of notDm in afterRefresh.
 */
package xyz.elmetor.wik

/**
 * Decides when opening a room should refresh the DM list.
 *
 * A room that `m.direct` already lists asks for a refresh right away. A room
 * that none of the local sets classify is collected, and such rooms are
 * checked together once a fixed window has run out: the first unknown room
 * starts the window, and later ones join it without restarting it.
 *
 * A room that a refresh proved not to be a DM is remembered and not asked
 * about again. That memory is capped at [NOT_DM_MAX] entries and is cleared
 * when the scope changes.
 */
class DmRefreshGate(private val windowMs: Long = WINDOW_MS) {

  enum class Kind { KNOWN_DM, NOT_DM, UNKNOWN }

  /**
   * None means do nothing, After means call fire once delayMs has passed, and Now means refresh
   * immediately.
   */
  sealed class Action {
    object None : Action()

    data class After(val delayMs: Long) : Action()

    object Now : Action()
  }

  /** The scope the bookkeeping belongs to: a change of scope clears all of it. */
  private var scope: String = ""
  /** When the current window runs out, or -1 while no room is waiting. */
  private var dueAt: Long = -1L
  /** Rooms proven not to be DMs -- not asked about again. */
  private val notDm = LinkedHashSet<String>()
  /** Unknown rooms opened during the current window. */
  private val asked = LinkedHashSet<String>()
  /** Rooms handed to the refresh in flight, settled once it lands. */
  private val checking = LinkedHashSet<String>()

  /**
   * What an opened room may be.
   *
   * [KNOWN_DM] means `m.direct` lists it. [NOT_DM] means it is among the
   * other known rooms or was proven not to be a DM before. [UNKNOWN] is
   * everything else -- the only kind worth a check.
   */
  fun classify(roomId: String, dmRoomIds: Set<String>, otherRoomIds: Set<String>): Kind = when {
    roomId in dmRoomIds -> Kind.KNOWN_DM
    // notDm is consulted only after dmRoomIds has missed, so a stale not-a-DM verdict never hides
    // a room that m.direct lists.
    roomId in otherRoomIds || roomId in notDm -> Kind.NOT_DM
    else -> Kind.UNKNOWN
  }

  /**
   * What the opened room means for the timer. An [Kind.UNKNOWN] room joins
   * the window, and starts it only if none is running; known rooms either
   * refresh now or do nothing.
   */
  fun onActivity(
    scope: String,
    roomId: String,
    dmRoomIds: Set<String>,
    otherRoomIds: Set<String>,
    now: Long,
  ): Action {
    // The reset comes before classification so verdicts from another scope cannot suppress a
    // refresh; reset leaves scope alone, hence the assignment afterwards.
    if (scope != this.scope) {
      reset()
      this.scope = scope
    }
    if (roomId.isBlank()) return Action.None
    return when (classify(roomId, dmRoomIds, otherRoomIds)) {
      Kind.KNOWN_DM -> {
        // m.direct wins whatever an earlier verdict said.
        notDm.remove(roomId)
        Action.Now
      }
      Kind.NOT_DM -> Action.None
      Kind.UNKNOWN -> {
        // asked is a set, so a room opened twice in one window is checked once, and rooms join
        // even while a window is running.
        asked.add(roomId)
        // With windowMs 3000, an unknown room at now=10000 sets dueAt 13000 and returns
        // After(3000); another at 12000 returns None and is still checked at 13000.
        if (dueAt >= 0L) Action.None
        else {
          dueAt = now + windowMs
          Action.After(windowMs)
        }
      }
    }
  }

  /** The window ran out: take the collected rooms and grant the refresh. */
  fun fire(now: Long): Boolean {
    val due = dueAt
    // An early call keeps the window: with dueAt 13000 and now 12999 it returns false and changes
    // nothing.
    if (due < 0L || now < due) return false
    dueAt = -1L
    // addAll merges into checking, so rooms from a refresh that has not landed yet are settled
    // together with these.
    checking.addAll(asked)
    asked.clear()
    return true
  }

  /**
   * The refresh has landed: every room handed to it that `m.direct` now
   * lists is a DM, every other one is remembered as not being one.
   */
  fun afterRefresh(dmRoomIds: Set<String>) {
    for (id in checking) {
      if (id !in dmRoomIds) notDm.add(id)
      else notDm.remove(id)
    }
    // Anything m.direct lists now is a DM, whatever an earlier verdict said.
    for (id in dmRoomIds) notDm.remove(id)
    // Clearing checking keeps the next afterRefresh from judging the same rooms again.
    checking.clear()
    // Keep the memory bounded, dropping the oldest entries first.
    while (notDm.size > NOT_DM_MAX) notDm.remove(notDm.first())
  }

  /** Forget the timer and every remembered room; the scope itself stays. */
  fun reset() {
    dueAt = -1L
    notDm.clear()
    asked.clear()
    checking.clear()
  }

  /**
   * Duplicate ids across the two lists collapse in toSet.
   */
  companion object {
    /** How long unknown rooms are collected before one refresh checks them. */
    const val WINDOW_MS = 3L * 1000

    /** The most rooms remembered as not being DMs. */
    const val NOT_DM_MAX = 256

    /**
     * Room ids from both lists whose row has a non-blank id and a blank
     * second value.
     */
    fun nonDmServerIds(
      serverRooms: List<Pair<String, String>>,
      registry: List<Pair<String, String>>,
    ): Set<String> =
      (serverRooms + registry)
        .filter { it.first.isNotBlank() && it.second.isBlank() }
        .map { it.first }
        .toSet()
  }
}
