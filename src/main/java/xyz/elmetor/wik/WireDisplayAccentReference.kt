/*
 * Binds AppearanceContent.accentText to a non-null receiver as a (TextView, Boolean) function.
 * Because invoke casts the receiver, it must be an AppearanceContent.
 */
// The Java FunctionReference reads in Kotlin as a KFunction<Any?>, the function type as a Function<Unit>.
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package xyz.elmetor.wik

import android.widget.TextView
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WireDisplayAccentReference(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    AppearanceContent::class.java,
    "accentText",
    "accentText(Landroid/widget/TextView;Z)V",
    0
), (TextView, Boolean) -> Unit {
    override fun invoke(p1: TextView, p2: Boolean) =
        (this.receiver as AppearanceContent).accentText(p1, p2)
}
