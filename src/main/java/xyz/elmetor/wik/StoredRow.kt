package xyz.elmetor.wik

/** One stored message row of a folder. */
data class StoredRow(val id: String, val folderId: String, val ts: Long, val wire: String, val state: Int = 0, val pend: PendingSend? = null, val madeAt: Long = 0L, val sender: String = "")
