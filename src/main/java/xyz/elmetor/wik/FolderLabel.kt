/*
 * The words a folder is shown by, for dialogs that are about one folder, such as the folder
 * picture choice.
 */
package xyz.elmetor.wik

/** How a folder is named on screen. */
object FolderLabel {

    /** The title for a dialog about [f]: the folder's own name. */
    fun titleOf(f: WsMessage.FolderInfo): String = f.name
}
