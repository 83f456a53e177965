package xyz.elmetor.wik

// uploadStagedFile's second site that puts the reply preview back; run on Main.
fun restoreReplyAfterUploadB(
    activity: MainActivity,
    replyToId: String,
    replySnippet: String,
    replySenderLabel: String,
    roomId: String,
    folderId: String
) = activity.restoreReply(replyToId, replySnippet, replySenderLabel, roomId, folderId)
