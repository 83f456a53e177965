/*
 * Groups strings by themselves, so Grouping operations such as eachCount tally each distinct
 * string.
 */
package xyz.elmetor.wik

class StringGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
