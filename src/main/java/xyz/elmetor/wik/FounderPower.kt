/*
 * The founder rule for a room as a server describes it: the signed-in account holds the founder's
 * power over the room when the server names its role in the room as founder. FieldEdits and the
 * members page ask it of a room object from the HTTP answers (of); ConnectionModule reads it off
 * each room descriptor of AUTH_OK and ROOM_UPDATED (served).
 */
package xyz.elmetor.wik

import org.json.JSONObject

/** Whether this account may act as the founder of a room the server described. */
object FounderPower {

    /** The role a server gives the account that founded the room. */
    private const val ROLE_FOUNDER = "founder"

    /** True when room [desc] names this account its founder; a missing room gives false. */
    fun of(desc: JSONObject?): Boolean = desc != null && served(desc)

    /**
     * The founder power room object [o] carries: its `role` is founder. A JSON null or a
     * non-string role gives false, never the text "null".
     */
    fun served(o: JSONObject): Boolean = (o.opt("role") as? String) == ROLE_FOUNDER
}
