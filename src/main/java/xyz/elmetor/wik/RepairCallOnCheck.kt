package xyz.elmetor.wik

/** @suppress Is a call still live here? */
internal class RepairCallOnCheck {

    /** True while a wake id is set or the call machine is beyond [WikCall.State.IDLE]. */
    fun run(): Boolean = WikPush.wakeId.isNotBlank() || WikCall.snapshot().state != WikCall.State.IDLE
}
