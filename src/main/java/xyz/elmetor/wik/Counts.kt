/*
 * Immutable holder of four integer counts: online, d1, d7 and total.
 */
package xyz.elmetor.wik

class Counts(val online: Int, val d1: Int, val d7: Int, val total: Int)
