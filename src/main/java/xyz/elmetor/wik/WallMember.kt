package xyz.elmetor.wik

// Miembro de una sala: id, sala, rango y metadatos.
data class WallMember(val id: String, val room: String, val rank: Int, val meta: String)
