package xyz.elmetor.wik

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** @suppress Suspends on a Play services task until it completes, callback style. */
internal class AwaitTaskAction(private val task: Task<Any?>) {

    /** Resume with the completed task, successful or not. */
    suspend fun run(): Task<Any?> = suspendCancellableCoroutine { continuation ->
        task.addOnCompleteListener { t -> continuation.resume(t) }
    }
}
