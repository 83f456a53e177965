/*
 * Lets the user give a folder a picture when the server's caps permit it, and otherwise falls back
 * to the emoji flow. changeIcon asks capsThen for the caps, mayPicture decides, a two-item dialog
 * leads to the picker, then picked crops the image and send uploads it and reports the outcome
 * with a toast. Two origin-keyed maps, cached answers and asks in flight, are read and written on
 * the main thread, and forgetOrigin clears both. The caller supplies the picker, typically
 * registryPick, and the emoji fallback.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The folder-picture flow: offers a picture for a folder when the server's
 * caps allow it, crops the picked image and uploads it. Otherwise the emoji
 * flow is used.
 */
object FolderPicture {
    const val TAG = "WikFolderPic"

    /**
     * How long a caps answer stands before the same server is asked again.
     */
    private const val CAPS_FRESH_MS = 60_000L

    /**
     * Passed to GetContent so the picker offers only images.
     */
    private const val MIME_IMAGE = "image/*"

    /** The scope of private folders, which has its own caps flag. */
    private const val SCOPE_PRIVATE = "private"

    /**
     * What one server answered, and when. The age is measured on
     * `elapsedRealtime`.
     */
    private class Answer(val caps: JSONObject, val at: Long)

    /**
     * What each server has already answered, per origin.
     */
    private val answers = HashMap<String, Answer>()

    /**
     * Servers with a caps request in flight, so two quick taps on folders of
     * the same server ask once rather than once each.
     */
    private val asking = HashMap<String, Job>()

    /**
     * Forgets the cached answers and cancels the asks in flight for the
     * origin's server, compared by `serverKey`. A blank origin forgets all.
     */
    fun forgetOrigin(origin: String) {
        /**
         * A blank origin gives a blank key, which both predicates below treat as matching
         * everything. Comparing by serverKey lets differently written origins of one server match
         * each other.
         */
        val key = if (origin.isBlank()) "" else RoomRegistry.serverKey(origin)
        answers.keys.removeAll { key.isBlank() || RoomRegistry.serverKey(it) == key }
        /**
         * Keys are copied by filter before removal so the map is not changed while it is being
         * iterated. The cancelled job's posted cleanup then finds no mark and does nothing.
         */
        asking.keys.filter { key.isBlank() || RoomRegistry.serverKey(it) == key }
            .forEach { asking.remove(it)?.cancel() }
    }

    /**
     * May a folder of this scope be given a picture, according to the
     * server's caps? The private scope is read from its own flag.
     */
    fun mayPicture(caps: JSONObject?, scope: String): Boolean {
        // No answer, whether refused or unreachable, never allows a picture.
        if (caps == null) return false
        val flag = if (scope == SCOPE_PRIVATE) "customPrivateFolderIcon" else "customFolderIcon"
        // A flag missing from the caps reads as false.
        return caps.optBoolean(flag, false)
    }

    /**
     * The change-icon entry point: asks the folder's server for its caps,
     * then offers an emoji or a photo, or goes straight to the emoji flow
     * when a picture is not allowed.
     */
    fun changeIcon(
        activity: AppCompatActivity,
        origin: String,
        roomKey: String,
        f: WsMessage.FolderInfo,
        pick: (onPicked: (Uri?) -> Unit) -> Unit,
        // Called once a picture has been saved.
        onSaved: () -> Unit = {},
        emoji: () -> Unit,
    ) {
        // Without an origin or room key, or for a pinned folder, only the
        // emoji flow is offered.
        if (origin.isBlank() || roomKey.isBlank() || f.pinned) { emoji(); return }
        // The callback runs at once from a fresh cache, later on the main thread after an ask, or
        // never when the tap is dropped.
        capsThen(activity, origin) { caps ->
            val picture = mayPicture(caps, f.scope)
            Log.i(
                TAG,
                "change icon id=${f.id.take(8)} scope=${f.scope} picture=$picture " +
                    "answered=${caps != null}"
            )
            // No picture allowed, or no answer: straight to the emoji flow.
            if (!picture) { emoji(); return@capsThen }
            // The order matters: index 0 runs the emoji flow and any other index opens the picker.
            val options = arrayOf(
                tr(R.string.roomsettings_picture_choose_an_emoji_label),
                tr(R.string.common_picture_upload_a_photo_label)
            )
            // The picker hands null on cancel, and picked then returns without doing anything.
            val dialog = AlertDialog.Builder(activity)
                .setTitle(FolderLabel.titleOf(f))
                .setItems(options) { _, which ->
                    if (which == 0) emoji() else pick { uri -> picked(activity, origin, roomKey, f, uri, onSaved) }
                }
                .show()
            WikDialogs.dress(dialog)
        }
    }

    /**
     * Chooses a picture through a launcher registered on the activity's
     * result registry under a fresh key; cancelling lands on `null`.
     */
    fun registryPick(activity: AppCompatActivity): (onPicked: (Uri?) -> Unit) -> Unit = { onPicked ->
        val key = PICK_KEY + (++pickSeq) + "_" + SystemClock.elapsedRealtime()
        val launcherRef = arrayOfNulls<ActivityResultLauncher<String>>(1)
        val launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.GetContent()) { uri ->
            launcherRef[0]?.unregister()
            // The launcher unregisters itself on its first result, reached through launcherRef
            // because it does not yet exist when the lambda is built, so each one-shot key leaves
            // the registry.
            Log.i(TAG, "picked=${uri != null}")
            onPicked(uri)
        }
        launcherRef[0] = launcher
        try {
            // Throws ActivityNotFoundException when no app can handle the image type.
            launcher.launch(MIME_IMAGE)
        } catch (_: ActivityNotFoundException) {
            // No picker on this device: treated as a cancel.
            launcher.unregister()
            Log.w(TAG, "no picture picker on this phone")
            onPicked(null)
        }
    }

    /**
     * Run [then] with the server's caps, from an answer younger than
     * [CAPS_FRESH_MS] or after asking. A tap while an ask for the same server
     * is in flight is dropped. A refused or failed ask answers `null`.
     */
    private fun capsThen(
        activity: AppCompatActivity,
        origin: String,
        then: (JSONObject?) -> Unit,
    ) {
        // The cache is keyed by the raw origin string, while forgetOrigin matches entries by
        // serverKey.
        val fresh = answers[origin]
        // Example: an answer stored at 10_000 ms is still fresh at 69_999, because 59_999 <
        // 60_000. From 70_000 onward the server is asked again.
        if (fresh != null && SystemClock.elapsedRealtime() - fresh.at < CAPS_FRESH_MS) {
            then(fresh.caps)
            return
        }
        // A dropped tap never calls then, so neither the emoji flow nor the picture flow runs for
        // it.
        if (asking.containsKey(origin)) {
            Log.i(TAG, "caps ${RoomRegistry.hostOf(origin)} already asked -- this tap dropped")
            return
        }
        // Only the application context goes to WikApi.
        val app = activity.applicationContext
        // Running in lifecycleScope means destroying the activity cancels the ask.
        val job = activity.lifecycleScope.launch(Dispatchers.IO) {
            // A refusal and an unreachable server both answer null.
            val caps = try {
                WikApi.myCaps(app, origin)
            } catch (e: CancellationException) {
                // Rethrown so a cancellation, from forgetOrigin or the lifecycle, is not turned
                // into a null answer.
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "caps ${RoomRegistry.hostOf(origin)} refused ${e.code} ${e.error}")
                null
            } catch (e: Exception) {
                Log.w(TAG, "caps ${RoomRegistry.hostOf(origin)} unreachable: ${e.javaClass.simpleName}")
                null
            }
            // The cache write and any UI happen on the main thread, where the maps are always
            // touched.
            withContext(Dispatchers.Main) {
                // Only real answers are remembered.
                if (caps != null) answers[origin] = Answer(caps, SystemClock.elapsedRealtime())
                // The answer is cached even when the screen is gone, so a new screen can reuse it.
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                // Drop a callback that landed after the screen stopped
                // instead of showing a picker nobody can see.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    !activity.supportFragmentManager.isStateSaved
                ) then(caps) else {
                    Log.i(TAG, "caps ${RoomRegistry.hostOf(origin)} answered after the screen stopped -- nothing shown")
                }
            }
        }
        // Cleared on the main thread once done, and only while the mark is
        // still this job's.
        asking[origin] = job
        // The completion handler may run on any thread, so the removal is posted to the main
        // looper. The identity check stops an old job from clearing the mark of a newer ask for
        // the same origin.
        job.invokeOnCompletion {
            Handler(Looper.getMainLooper()).post {
                if (asking[origin] === job) asking.remove(origin)
            }
        }
    }

    /**
     * Crop the just-picked picture, then send its bytes.
     */
    private fun picked(
        activity: AppCompatActivity,
        origin: String,
        roomKey: String,
        f: WsMessage.FolderInfo,
        uri: Uri?,
        onSaved: () -> Unit,
    ) {
        // A null uri, from a cancel or a missing picker, ends the flow silently.
        if (uri == null) return
        // The crop title is named per scope.
        val title = tr(
            if (f.scope == SCOPE_PRIVATE) R.string.w163d_folder_picture_title
            else R.string.w163d_subchat_picture_title
        )
        // roomIconSidePx sets the crop's side length. The second onDone argument is ignored and
        // only the PNG bytes are sent.
        PictureCrop.open(
            activity, activity.lifecycleScope, uri, ConfigSets.Limits.roomIconSidePx, title,
            onFail = {
                toast(activity, tr(R.string.common_that_picture_could_not_be_read_toast))
            },
            onDone = { png, _ -> send(activity, origin, roomKey, f, png, onSaved) },
        )
    }

    /**
     * Send the cropped picture and answer with a toast. A `tier_required`
     * refusal also forgets the server's cached caps, so the next open asks
     * again.
     */
    private fun send(
        activity: AppCompatActivity,
        origin: String,
        roomKey: String,
        f: WsMessage.FolderInfo,
        png: ByteArray,
        onSaved: () -> Unit,
    ) {
        // This toast appears before the upload starts, and a second toast reports the outcome.
        toast(activity, tr(R.string.roomsettings_uploading_the_picture_toast))
        val appCtx = activity.applicationContext
        // The upload runs in lifecycleScope, so destroying the activity cancels it and neither
        // toast nor onSaved follows.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // An empty message means the upload succeeded.
            var drop = false
            // An empty string marks success. Any other value is the toast text to show.
            val message = try {
                // Fail if the account changed while the upload ran.
                val gen = AccountScope.gen(origin)
                // The generation is read before the upload so that an account switch during the
                // upload can be detected afterwards.
                WikApi.uploadFolderIcon(appCtx, origin, roomKey, f.id, png)
                // The thrown error is caught by one of the catches below, so no success toast or
                // onSaved follows.
                if (AccountScope.isStale(origin, gen, "folder picture")) throw AccountScope.staleError()
                ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "upload id=${f.id.take(8)} scope=${f.scope} refused ${e.code} ${e.error}")
                // Only recorded here. The cache itself is changed later on the main thread.
                drop = e.error == "tier_required"
                // The server's error code chooses the toast text.
                refusal(e.error, origin)
            } catch (e: Exception) {
                Log.w(TAG, "upload id=${f.id.take(8)} unreachable: ${e.javaClass.simpleName}")
                tr(R.string.roomsettings_that_picture_could_not_be_sent_toast)
            }
            withContext(Dispatchers.Main) {
                // Runs before the finishing check, so the cached caps are dropped even when the
                // screen is gone.
                if (drop) answers.remove(origin)
                // Nothing to show once the screen is gone.
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                if (message.isNotBlank()) {
                    toast(activity, message)
                } else {
                    Log.i(TAG, "upload id=${f.id.take(8)} scope=${f.scope} ok")
                    toast(activity, tr(R.string.roomsettings_picture_saved_toast))
                    // Called only on success and only while the activity is alive.
                    onSaved()
                }
            }
        }
    }

    /**
     * The words for a refused folder-picture upload.
     */
    private fun refusal(code: String, origin: String): String = when (code) {
        // Names the server's host.
        "tier_required" -> tr(R.string.w163d_folder_picture_needs_plan_format, RoomRegistry.hostOf(origin))
        "level_required" -> WikErrors.text(code)
        else -> RoomSettingsPage.pictureError(code, origin)
    }

    /** A short toast. */
    private fun toast(activity: AppCompatActivity, msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    // Registry keys: a process-local counter plus elapsedRealtime.
    private var pickSeq = 0
    /**
     * The key joins this prefix, the counter and the clock, for example
     * wik_folder_picture_3_123456, so every registration gets a key of its own.
     */
    private const val PICK_KEY = "wik_folder_picture_"
}
