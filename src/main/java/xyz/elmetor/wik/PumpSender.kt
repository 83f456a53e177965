/*
 * Forwards a send unchanged to pump.
 */
package xyz.elmetor.wik

import android.os.ParcelFileDescriptor
import xyz.elmetor.wik.WikTransmit.pump

internal suspend fun pumpSender(gen: Int, media: TransferMedia, pfd: ParcelFileDescriptor, total: Long) {
	pump(gen, media, pfd, total)
}
