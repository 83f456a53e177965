package xyz.elmetor.wik

// uploadStagedFile: puts the reply preview back for its room and folder; run on Main.
fun restoreReplyAfterUploadA(
    activity: MainActivity,
    replyToId: String,
    replySnippet: String,
    replySenderLabel: String,
    roomId: String,
    folderId: String
) = activity.restoreReply(replyToId, replySnippet, replySenderLabel, roomId, folderId)
