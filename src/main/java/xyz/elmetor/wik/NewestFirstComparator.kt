/*
 * Gives a descending timestamp order for sorting files.
 */
package xyz.elmetor.wik

import java.io.File

/**
 * Orders files newest first by their last-modified time.
 */
internal class NewestFirstComparator : Comparator<File> {
    /**
     * Swapping a and b reverses the ascending order; equal times give 0.
     */
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
