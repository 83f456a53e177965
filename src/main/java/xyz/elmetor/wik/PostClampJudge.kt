/*
 * Stateless checks fed with measurements from a rendered text layout: trimmedLength and
 * lastShownLine compute inputs, and over compares them.
 */
package xyz.elmetor.wik

// Decides whether clamped post text runs past its clamp, so that a More control must appear:
// either the renderer ellipsized the last shown line, or text remains after the last shown line.
object PostClampJudge {
  fun over(
    open: Boolean,
    lineCount: Int, // lines rendered
    lastShownLineEnd: Int, // exclusive char index at the end of the last shown line
    trimmedLength: Int, // text length after stripping trailing whitespace
    lastEllipsis: Int, // >0: the renderer ellipsized the last shown line
    maxLines: Int,
  ): Boolean {
    if (lineCount <= 0 || maxLines <= 0) return false // nothing measured or no clamp
    // While open, the ellipsis flag is ignored and only leftover text counts.
    if (!open && lastEllipsis > 0) return true
    // For example, a shown end of 120 against a trimmed length of 130 returns true; trailing
    // whitespace alone never counts as overflow.
    return lastShownLineEnd < trimmedLength
  }

  // Length without trailing whitespace, scanned one char unit at a time.
  fun trimmedLength(text: CharSequence): Int {
    var e = text.length
    // Text that is all whitespace yields 0.
    while (e > 0 && text[e - 1].isWhitespace()) e--
    return e
  }

  // Index of the last shown line: the last rendered line or the clamp's last line, whichever comes first.
  fun lastShownLine(lineCount: Int, maxLines: Int): Int = minOf(lineCount, maxLines) - 1
}
