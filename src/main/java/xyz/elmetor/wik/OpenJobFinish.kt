/*
 * Completes an open: a blank entry id ends in done with a word, otherwise MainActivity opens the
 * post and done gets an empty string.
 */
package xyz.elmetor.wik

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

suspend fun openJobFinish(
    activity: AppCompatActivity,
    entryId: String,
    definite: Ref.BooleanRef,
    ctx: Context,
    origin: String,
    id: String,
    privateRoom: Ref.BooleanRef,
    word: Ref.ObjectRef<String>,
    done: (String) -> Unit,
    postId: String,
) {
    // A finishing or destroyed activity returns here, and done is never called.
    if (activity.isFinishing || activity.isDestroyed) return
    if (entryId.isBlank()) {
        if (definite.element) MsgLink.forgetIf(ctx, origin, id)
        // A non-null result from AccessAsk.show clears the word passed to done.
        if (privateRoom.element &&
            AccessAsk.show(activity, origin, "msg", id, word.element) != null) {
            done("")
        } else {
            done(word.element)
        }
        return
    }
    MsgLink.forgetIf(ctx, origin, id)
    activity.startActivity(MainActivity.post(activity, entryId, postId))
    done("")
}
