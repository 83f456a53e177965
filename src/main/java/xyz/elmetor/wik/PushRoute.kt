/*
 * Declares the four PushRoute values: CALL, CALL_END, NOTE and CHK.
 */
package xyz.elmetor.wik

internal enum class PushRoute { CALL, CALL_END, NOTE, CHK }
