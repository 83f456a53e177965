package xyz.elmetor.wik

// uploadStagedFile: puts the caption back for its room and folder; run on Main.
fun restoreCaptionAfterUpload(activity: MainActivity, caption: String, roomId: String, folderId: String) =
    activity.restoreCaption(caption, roomId, folderId)
