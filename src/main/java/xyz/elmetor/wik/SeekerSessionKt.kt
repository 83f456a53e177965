@file:JvmName("SeekerSessionKt")

package xyz.elmetor.wik

/**
 * True while [job] exists and has not completed.
 */
fun jobAlive(job: kotlinx.coroutines.Job?): Boolean = job != null && !job.isCompleted
