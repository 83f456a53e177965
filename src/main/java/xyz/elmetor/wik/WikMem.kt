/*
 * Records memory diagnostics as one-line key=value samples. A caller's event goes through report,
 * which reads the live and held counters on the calling thread and posts the heavier measurement
 * to a single daemon worker. There sample gathers runtime, Debug.MemoryInfo and task figures, line
 * renders them, and record stamps the time and appends to a two-file ring before passing the line
 * through a sliding-window throttle to the sink. start must run first, since it sets ringDir;
 * until then lines reach only the sink. The post, sink, clock and rename hooks can be swapped and
 * are restored by resetForTest.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import android.util.Log
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque

/**
 * Memory-diagnostic instrumentation.
 *
 * One key=value line per reported event, written to a tiny two-file rotating ring under
 * filesDir (survives process death) and echoed to logcat tag "WikMem".
 *
 * Safety floors: a bounded pending queue, a logcat rate limiter and a ring size cap.
 */
object WikMem {
    internal const val TAG = "WikMem"

    /** Logcat throttle: at most this many lines per sliding window; later ones count "suppressed". */
    internal const val WINDOW_MS = 10 * 60 * 1000L
    /**
     * Together with WINDOW_MS: a 121st line inside ten minutes still reaches the ring but skips
     * the sink, and the next admitted line carries suppressed=N.
     */
    internal const val WINDOW_MAX = 120

    /** How many adopted ring lines are replayed to the sink at start. */
    internal const val REPLAY_MAX = 40
    /**
     * Each file is rotated before an append would push it past this size, so the two files
     * together stay near twice this.
     */
    internal const val RING_BYTES = 32_768L
    private const val RING_NOW = "wikmem.log"
    private const val RING_OLD = "wikmem.1.log"

    /** Upper bound on samples queued for the worker. */
    private const val PENDING_MAX = 8

    /** A complete ring line: a sample (ends with total_pss_kb=) or an oom marker (ends with java_max_kb=). */
    private val COMPLETE = Regex("""^t=\d+ event=\w+ .*(total_pss_kb=-?\d+|java_max_kb=\d+)$""")

    /**
     * Flipped by compareAndSet in start, so only the first caller posts the ring setup.
     */
    private val started = AtomicBoolean(false)
    /**
     * Counts posted samples not yet finished; report increments it and the worker's finally block
     * decrements it.
     */
    private val pending = AtomicInteger(0)

    /** Live activities, counted by the lifecycle callbacks. */
    internal val live = AtomicInteger(0)

    /** Held references for heap forensics. WEAK only, hard-capped. */
    private val held = ArrayList<WeakReference<Activity>>()

    internal const val HELD_MAX = 64

    /** One process-wide daemon thread for sampling and ring setup. */
    private val worker: ExecutorService by lazy {
        // A single thread runs posted tasks in order, so ring setup posted by start completes
        // before any sample posted after it.
        Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }
    }

    /**
     * Written on the worker in start but read in ringAppend on whichever thread calls record,
     * since oom records on its caller's thread.
     */
    @Volatile
    private var ringDir: File? = null

    /**
     * Times of lines passed to the sink in the current window, oldest first; touched only under
     * record's lock and resetForTest's synchronized block.
     */
    private val windowStartMs = ArrayDeque<Long>()
    private var suppressed = 0

    /** Test seam: posts default to the real worker; sinks default to logcat. */
    internal var post: (Runnable) -> Unit = { worker.execute(it) }
    internal var sink: (String) -> Unit = { Log.i(TAG, it) }
    internal var clock: () -> Long = { System.currentTimeMillis() }
    /**
     * A false result makes ringAppend drop the line instead of rotating.
     */
    internal var rename: (File, File) -> Boolean = { from, to -> from.renameTo(to) }

    /**
     * A PSS field of -1 means the stat was missing or unparsable, and level stays -1 for non-trim
     * events.
     */
    data class Sample(
        val event: String,
        val screen: String,
        val api: Int,
        val largeHeap: Boolean,
        val javaUsedKb: Long,
        val javaMaxKb: Long,
        val nativeKb: Long,
        val live: Int,
        val heldNoGc: Int,
        val views: Int,
        val taskDepth: Int,
        val javaPssKb: Long,
        val nativePssKb: Long,
        val graphicsPssKb: Long,
        val codePssKb: Long,
        val stackPssKb: Long,
        val totalPssKb: Long,
        val level: Int = -1,
    )

    /** One-line key=value rendering of a sample. */
    fun line(s: Sample): String =
        "event=${s.event} screen=${s.screen} level=${s.level} api=${s.api} largeHeap=${s.largeHeap} " +
            "java_used_kb=${s.javaUsedKb} java_max_kb=${s.javaMaxKb} native_kb=${s.nativeKb} " +
            "live=${s.live} held_nogc=${s.heldNoGc} " +
            "views=${s.views} task_depth=${s.taskDepth} " +
            "java_pss_kb=${s.javaPssKb} native_pss_kb=${s.nativePssKb} graphics_pss_kb=${s.graphicsPssKb} " +
            "code_pss_kb=${s.codePssKb} stack_pss_kb=${s.stackPssKb} total_pss_kb=${s.totalPssKb}"

    fun callbacks(app: Application): Application.ActivityLifecycleCallbacks = WikMemCallbacks(app)

    /** Reports a trim-memory callback from the OS. */
    fun onTrim(app: Context, level: Int) = report(app, "trim", "-", -1, level, pruned())

    /** Allocation-site OOM marker, recorded synchronously on the caller's thread. */
    fun oom(site: String) {
        // Skips the queue bound and the worker, so the marker is written even when sampling is
        // saturated; any Throwable is swallowed.
        try {
            val rt = Runtime.getRuntime()
            record(
                "event=oom site=$site java_used_kb=${(rt.totalMemory() - rt.freeMemory()) / 1024} java_max_kb=${rt.maxMemory() / 1024}",
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null for any other activity type.
     */
    internal fun screenOf(act: Activity): String? = when (act) {
        is CrossroadsActivity -> "Crossroads"
        is MainActivity -> "Main"
        else -> null
    }

    internal fun report(app: Context, event: String, screen: String, views: Int, level: Int, heldNow: Int) {
        // Once eight samples are outstanding, further reports return without recording anything.
        if (pending.get() >= PENDING_MAX) return // queue bound: a storm drops samples, never memory
        pending.incrementAndGet()
        // Capture the counters on the caller's thread; only Debug.MemoryInfo runs on the worker.
        val liveNow = live.get()
        post {
            try {
                record(line(sample(app, event, screen, views, level, liveNow, heldNow)))
            } catch (_: Throwable) {
                // instrumentation never crashes its host
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    private fun sample(
        app: Context, event: String, screen: String, views: Int, level: Int,
        liveNow: Int, heldNow: Int,
    ): Sample {
        val rt = Runtime.getRuntime()
        val memInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memInfo)
        // Sums numActivities across the app's tasks; any exception yields -1.
        val depth = try {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.appTasks.sumOf { it.taskInfo.numActivities }
        } catch (_: Exception) {
            -1
        }
        return Sample(
            event = event, screen = screen, level = level,
            api = Build.VERSION.SDK_INT,
            largeHeap = app.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP != 0,
            javaUsedKb = (rt.totalMemory() - rt.freeMemory()) / 1024,
            javaMaxKb = rt.maxMemory() / 1024,
            nativeKb = Debug.getNativeHeapAllocatedSize() / 1024,
            live = liveNow,
            heldNoGc = heldNow,
            views = views,
            taskDepth = depth,
            javaPssKb = sampleStat(memInfo, "java-heap"),
            nativePssKb = sampleStat(memInfo, "native-heap"),
            graphicsPssKb = sampleStat(memInfo, "graphics"),
            codePssKb = sampleStat(memInfo, "code"),
            stackPssKb = sampleStat(memInfo, "stack"),
            totalPssKb = sampleStat(memInfo, "total-pss"),
        )
    }

    /**
     * Looks up "summary.<key>"; a null or non-numeric value gives -1.
     */
    @Suppress("DEPRECATION")
    private fun sampleStat(memInfo: Debug.MemoryInfo, key: String): Long = memInfo.getMemoryStat("summary.$key")?.toLongOrNull() ?: -1L

    /** Register an activity for identity checks + forensic holding. Returns the held count. */
    internal fun track(act: Activity): Int {
        // Removing any existing reference to the same activity keeps re-tracking from adding a
        // duplicate.
        held.removeAll { it.get() == null || it.get() === act }
        held.add(WeakReference(act))
        // A 65th entry evicts the oldest, so the returned count is at most 64.
        if (held.size > HELD_MAX) held.removeAt(0) // hard cap: drop oldest
        return held.size
    }

    /** Drop dead references and report how many the GC has not cleared. */
    internal fun pruned(): Int {
        // What remains counts activities the GC has not yet cleared.
        held.removeAll { it.get() == null }
        return held.size
    }

    /** Iterative depth-first walk, so a giant tree cannot overflow the stack. Capped. */
    internal const val WALK_MAX = 20_000
    /**
     * Uses the deque as a stack, so traversal is depth-first; a root with two leaf children
     * returns 3, and the total never exceeds WALK_MAX.
     */
    internal fun countViews(root: View?): Int {
        if (root == null) return 0
        val queue = ArrayDeque<View>()
        queue.addLast(root)
        var n = 0
        while (queue.isNotEmpty() && n < WALK_MAX) {
            val v = queue.removeLast()
            n++
            if (v is ViewGroup) for (i in 0 until v.childCount) v.getChildAt(i)?.let(queue::addLast)
        }
        return n
    }

    /** Ring and logcat writes are serialized on this object. */
    @Synchronized
    internal fun record(l: String) {
        // The ring write comes before throttling, so every line is persisted even when logcat
        // suppresses it.
        val now = clock()
        ringAppend("t=$now $l\n")
        // Expires stale timestamps: with now=700000 and a first entry of 0, the difference is at
        // least 600000, so that entry goes.
        while (windowStartMs.isNotEmpty() && now - windowStartMs.first() >= WINDOW_MS) {
            windowStartMs.removeFirst()
        }
        if (windowStartMs.size >= WINDOW_MAX) {
            suppressed++
            return
        }
        windowStartMs.addLast(now)
        // The suppressed count rides on the next admitted line and then resets.
        val s = suppressed
        suppressed = 0
        sink(if (s > 0) "$l suppressed=$s" else l)
    }

    /** Two-file rotation: a line never straddles files, so the adoption scan always reads whole lines. */
    private fun ringAppend(text: String) {
        // Lines recorded before start's setup finishes are not persisted.
        val dir = ringDir ?: return
        try {
            val now = File(dir, RING_NOW)
            // For example, 32700 existing plus a 100-character line exceeds 32768, so the old file
            // is deleted, the current one becomes the old one, and appendText starts a fresh
            // current file.
            if (now.length() + text.length > RING_BYTES) {
                val old = File(dir, RING_OLD)
                old.delete()
                if (!rename(now, old)) return // can't rotate: drop rather than grow unbounded
            }
            File(dir, RING_NOW).appendText(text)
        } catch (_: Exception) {
            // ring is best-effort: disk-full must not touch the app
        }
    }

    /** Runs once per process: adopts any prior ring and replays its tail to the sink. */
    fun start(app: Context) {
        // Later calls return at once; resetForTest clears the flag.
        if (!started.compareAndSet(false, true)) return
        val dir = File(app.filesDir, "wikmem")
        post {
            try {
                dir.mkdirs()
                // Adopt the previous session's ring: replay just the tail, keep the files as the current ring.
                val raw = listOf(File(dir, RING_OLD), File(dir, RING_NOW))
                    .filter { it.isFile }.flatMap { it.readLines() }
                // A truncated line is noise, not evidence.
                val lines = raw.filter { COMPLETE.matches(it) }
                // Terminate an unfinished last line so new lines start on their own.
                val survivor = File(dir, RING_NOW)
                // Reads the whole current file to inspect its final character.
                if (survivor.isFile && survivor.length() > 0 && !survivor.readText().endsWith("\n")) {
                    survivor.appendText("\n")
                }
                // Set only after any partial line is terminated, so new appends never join a
                // broken line.
                ringDir = dir
                // Replayed lines go straight to the sink, bypassing both the ring and the
                // throttle, so they are not written again.
                lines.takeLast(REPLAY_MAX).forEach { sink("event=replay $it") }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Restores every counter, flag and hook so tests start clean.
     */
    internal fun resetForTest() {
        pending.set(0)
        live.set(0)
        held.clear()
        synchronized(this) {
            windowStartMs.clear()
            suppressed = 0
        }
        ringDir = null
        started.set(false)
        post = { worker.execute(it) }
        sink = { Log.i(TAG, it) }
        clock = { System.currentTimeMillis() }
        rename = { from, to -> from.renameTo(to) }
    }
}
