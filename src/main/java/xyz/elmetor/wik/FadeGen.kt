/*
 * Callers call move before starting a fade and keep the returned generation. When the fade ends,
 * they pass that generation to endHides or land. Calling reset shows the view at once and voids
 * every fade still in flight.
 */
package xyz.elmetor.wik

// Shared fade-visibility generation counter for staged fades.
//
// Each state *change* bumps a generation; delayed work captures it and acts only
// if it still owns the current change, so a later move voids the earlier one's
// bookkeeping (a same-state request bumps nothing and does nothing).
//
// `hidden` is the intended state straight away; `landed` is whether the CURRENT
// hide has been delivered. Only current-generation work may set `landed`.
class FadeGen {
    var gen = 0
        private set
    var hidden = false
        private set
    var landed = false
        private set

    /** Record an intended state change → the generation its end handler owns, or null
     *  for a no-op same-state request (nothing bumps, nothing interrupts). */
    fun move(wantHidden: Boolean): Int? {
        if (wantHidden == hidden) return null
        hidden = wantHidden
        // Clearing landed keeps an earlier hide's delivery from counting for the new change.
        landed = false
        // For example, move(true) returns 1 and move(false) returns 2, so the first fade's land(1)
        // no longer matches and does nothing.
        return ++gen
    }

    /** A fade landed: did it still own the current change and still mean "hidden"? */
    fun endHides(g: Int) = g == gen && hidden

    /** The current hide's fade landed. */
    fun land(g: Int) { if (endHides(g)) landed = true }

    /** Back to visible without a fade: any recorded hide vanishes. */
    fun reset() { hidden = false; landed = false; gen++ }
}
