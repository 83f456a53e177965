/*
 * Runs the periodic check for new messages the way WorkManager would. The check must be queued
 * before anyone signs in. The test then sets one room to instant notices, publishes a post from
 * another member in the stub and runs WikNotifyWorker once. It expects a single notice giving one
 * unread message.
 */
package xyz.elmetor.wik

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The periodic check for new messages: queued at the app's start, run as WorkManager runs its worker. */
@RunWith(RobolectricTestRunner::class)
class NotifyCheckTest {
    @get:Rule val hub = HubStub()

    @Test
    fun theQueuedCheckPostsARoomAtInstantWhoseUnreadCountGrew() {
        val app = AppFlow.app
        // The unique work "wik_notify_check" is already enqueued before sign-in; single() fails if
        // there is none or more than one.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wik_notify_check").get().single().state)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppFlow.home(AppFlow.signIn(hub.stub.url))
        val stub = hub.stub
        val r = synchronized(stub.lock) { stub.rooms.values.first() }
        // The room's notice level is keyed by the normalised server URL and the room id.
        DisplayPrefs.setNotifyLevel(app, RoomRegistry.normaliseUrl(stub.url), r.id, false, "instant")
        synchronized(stub.lock) {
            // The post from "other" is published as a broadcast under stub.lock.
            stub.publish(r, "MSG_BROADCAST", stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "ahoy"))
        }
        // Runs the worker once through the factory given here.
        AppFlow.work { c, p -> WikNotifyWorker(c, p) }
        // Keeps only notices that have a channel and text. single() fails unless exactly one is
        // left.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId != null && it.extras.getString(Notification.EXTRA_TEXT) != null }
        // The text is the plural form for a count of 1.
        assertEquals(trQty(R.plurals.notify_unread_count_format, 1), note.extras.getString(Notification.EXTRA_TEXT))
    }
}
