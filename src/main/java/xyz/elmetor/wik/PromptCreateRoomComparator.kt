/*
 * Orders servers so that those off the LAN come first.
 */
package xyz.elmetor.wik

// Servers off the LAN sort before LAN servers.
internal fun promptCreateRoomComparator(): Comparator<CrossroadsActivity.ServerRooms> = compareBy<CrossroadsActivity.ServerRooms> {
  // Servers with the same key compare equal.
  if (RoomRegistry.isLanUrl(it.origin)) 1 else 0
}
