package xyz.elmetor.wik

import android.content.Context
import android.net.Uri

/** Probe the picked anthem source. */
suspend fun probeAnthem(ctx: Context, uri: Uri): RingTrim.Probe =
    RingTrim.probe(ctx, uri)
