/*
 * One post as the room screen draws it: the decoded history item beside the state of the row it
 * came from, so a send still waiting or given up on can be told from a confirmed post.
 */
package xyz.elmetor.wik

/**
 * A decoded post and its row state, one of RoomStore.STATE_SERVER, STATE_PENDING or
 * STATE_FAILED. Posts that never went through the store (a fallback drawn from a frame, a wall
 * post) carry 0, the confirmed state.
 */
data class ShownPost(val item: WsMessage.HistoryItem, val state: Int)
