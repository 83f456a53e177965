/*
 * Top-level text lookups: plain strings try the override store, then L10n, then the bound resource
 * table, and quantity strings try L10n before the table. The formatted variants first pass their
 * arguments through WikStrings bidi wrapping; the Plain variants skip that step.
 */
@file:JvmName("WikStringsKt")

package xyz.elmetor.wik

import java.util.IllegalFormatException

/**
 * Reads a string: the override store first, then the bundled translation, then the bound
 * resource table.
 */
fun tr(id: Int): String {
    StringOverrides.text(id)?.let { return it }
    L10n.text(id)?.let { return it }
    return WikStrings.resources().getString(id)
}

/**
 * A call with no arguments resolves to the one-argument tr above, so only real argument lists go
 * through bidiArgs.
 */
fun tr(id: Int, vararg args: Any?): String = trWith(id, WikStrings.bidiArgs(id, args))

/** [tr] called on the string id, as some callers write it; the package names the top-level [tr], not this extension. */
@JvmName("trOnId")
fun Int.tr(vararg args: Any?): String = if (args.isEmpty()) xyz.elmetor.wik.tr(this) else xyz.elmetor.wik.tr(this, *args)

/** [tr] with arguments, without bidi wrapping. */
@Suppress("unused")
fun trPlain(id: Int, vararg args: Any?): String = trWith(id, args)

private fun trWith(id: Int, args: Array<out Any?>): String {
    // each layer is formatted in the bound locale; a format error falls through to the next layer
    StringOverrides.text(id)?.let {
        try {
            // The bound table's locale is used for formatting, so digits and separators follow the
            // in-app language, not the device's.
            return String.format(WikStrings.resources().configuration.getLocales()[0], it, *args.copyOf())
        } catch (e: IllegalFormatException) {
            // A mismatch such as %d given a String throws IllegalFormatException; it is reported
            // here, and the lookup then tries the next layer.
            StringOverrides.formatFailed(id, e)
        }
    }
    L10n.text(id)?.let {
        try {
            return String.format(WikStrings.resources().configuration.getLocales()[0], it, *args.copyOf())
        } catch (e: IllegalFormatException) {
            L10n.formatFailed(id, e)
        }
    }
    // The resource table is the last layer, and its format errors are not caught here.
    return WikStrings.resources().getString(id, *args.copyOf())
}

/** A quantity string whose only argument is the count. */
fun trQty(id: Int, n: Int): String =
    L10n.quantity(id, n, emptyArray()) ?: WikStrings.resources().getQuantityString(id, n, n)

/** [trQty] for quantity strings with EXTRA placeholders beside the count's own. */
fun trQty(id: Int, n: Int, vararg args: Any?): String =
    trQtyWith(id, n, WikStrings.bidiQtyArgs(id, args))

/** [trQty] with extra placeholders, without bidi wrapping. */
@Suppress("unused")
fun trQtyPlain(id: Int, n: Int, vararg args: Any?): String = trQtyWith(id, n, args)

/**
 * The count both selects the plural form and fills the first placeholder; extra args fill the
 * rest. A null from L10n means it has no form for this id, so the resource table is used.
 */
private fun trQtyWith(id: Int, n: Int, args: Array<out Any?>): String =
    L10n.quantity(id, n, args)
        ?: WikStrings.resources().getQuantityString(id, n, n, *args)
