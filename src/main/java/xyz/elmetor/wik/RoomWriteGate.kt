/*
 * A stateless check: the state must equal "AUTHENTICATED" exactly, case included, and a down
 * server blocks every room.
 */
package xyz.elmetor.wik

// Whether a room accepts writes: a file room only needs its server up, any
// other room also needs an authenticated session.
object RoomWriteGate {
  fun canWrite(state: String, down: Boolean, file: Boolean): Boolean =
    if (file) !down else state == "AUTHENTICATED" && !down
}
