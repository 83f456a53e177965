package xyz.elmetor.wik

import android.content.Context

// upgradeStoredHttpOnce's adoption step, run on Main: moves the stored http room to the https candidate.
fun upgradeStoredHttpAdopt(app: Context, stored: String, candidate: String) =
    RoomRegistry.adoptHttps(app, stored, candidate)
