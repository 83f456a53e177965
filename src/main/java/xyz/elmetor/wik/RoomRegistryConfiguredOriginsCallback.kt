/*
 * Every callback is empty, so wizard and server-config events cause no reaction.
 */
package xyz.elmetor.wik

/** A settings callback that ignores every event, used while reading the configured origins. */
class RoomRegistryConfiguredOriginsCallback : SettingsModule.Callback {
    override fun onWizardStepChanged(step: Int) {}
    override fun onWizardComplete() {}
    override fun onServerConfigChanged(roomInfo: RoomInfo) {}
}
