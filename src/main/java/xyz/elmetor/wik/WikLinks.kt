/*
 * Turns message text into a TextView with clickable web links, server-sent account, room and inert
 * spans, hashtags and usernames, and opens links when tapped. applyTo drives this in order: it
 * filters the mentions by feature flags, can remove one link with without, maps mention offsets
 * onto the shortened text with boundIn, and swaps in mention labels with renamed. Only then does
 * it scan the final text for URLs, hashtags and names that avoid the ranges already taken. Inert
 * ranges fail closed: if any asked range can't be placed, nothing is auto-linked. Tapped URLs go
 * through openUrl and toBrowser, which records each hand-out so consumeEcho can spot the same link
 * coming back; badSaid makes each warning log once.
 */
package xyz.elmetor.wik

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.util.regex.Pattern

internal object WikLinks {
  private val WEB: Pattern = Pattern.compile("(https?://[^\\s<>\"']+|\\bwww\\.[^\\s<>\"']+)", Pattern.CASE_INSENSITIVE)
  /**
   * Group 1 is the line start or one delimiter that is not a letter, digit, mark, underscore, @,
   * dot, hyphen, slash, & or #. Group 2 is one to thirty dot-ended labels plus the top-level
   * label, which is group 3: lowercase letters or an xn-- form. The lookahead rejects a match that
   * goes on with a word character or another dotted label, and an optional path, query or fragment
   * follows. Because no case flag is set, "a.COM" never matches.
   */
  const val BARE_PATTERN = "(^|[^\\p{L}\\p{N}\\p{M}_@.\\-/&#])(" + "(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.){1,30}" + "([a-z]{2,63}|xn--[a-z0-9-]{1,59})" + ")(?![\\p{L}\\p{N}\\p{M}_\\-@]|\\.[a-z0-9])" + "(?:[/?#][^\\s<>\"']*)?"
  private val BARE: Pattern = Pattern.compile(BARE_PATTERN)
  private const val TRAILING = ".,;:!?)]}'\""
  internal class Hit(val start: Int, val end: Int, val href: String, val bare: Boolean = false)

  /**
   * Runs two passes. Explicit URLs go first, and each one is overwritten with spaces in claimed so
   * the bare-domain pass can't match inside it. The overwrite is one character for one, so bare
   * offsets still index text.
   */
  internal fun scan(text: String): List<Hit> {
    val hits = ArrayList<Hit>()
    val claimed = java.lang.StringBuilder(text)
    val webm = WEB.matcher(text)
    while (webm.find()) {
      for (k in webm.start() until webm.end()) claimed.setCharAt(k, ' ')
      var e = webm.end()
      // If trimming eats the whole match, no hit is added.
      while (e > webm.start() && TRAILING.indexOf(text[e - 1]) >= 0) e--
      if (e > webm.start()) {
        hits.add(Hit(webm.start(), e, hrefOf(text.substring(webm.start(), e))))
      }
    }
    val barem = BARE.matcher(claimed)
    var addedBare = false
    while (barem.find()) {
      // Matches whose group 3 WikLinkTlds.ok rejects are skipped.
      if (!WikLinkTlds.ok(barem.group(3))) continue
      // The link starts after group 1, so the leading delimiter is never part of it.
      val start = barem.end(1)
      var e = barem.end()
      while (e > start && TRAILING.indexOf(text[e - 1]) >= 0) e--
      if (e > start) {
        val shown = text.substring(start, e)
        hits.add(Hit(start, e, hrefOf(shown), bare = true))
        addedBare = true
      }
    }
    /**
     * Each pass yields hits in order, but bare hits can fall between URL hits, so the list is
     * sorted by start only when that can happen.
     */
    if (addedBare && hits.size > 1) hits.sortBy { it.start }
    return hits
  }
  private fun hrefOf(shown: String): String = if (shown.startsWith("https://", true)) "https://" + shown.substring(8) else if (shown.startsWith("http://", true)) "http://" + shown.substring(7) else "https://" + shown
  /**
   * Returns the href of the first explicit URL that doesn't overlap an inert range; bare domains
   * are never chosen. When mentions are given and inertIn drops any inert one as invalid, it
   * returns null, which matches applyTo's fail-closed rule.
   */
  fun firstLink(raw: String, mentions: List<WsMessage.Mention>? = null): String? {
    val closed = if (mentions == null) emptyList() else inertIn(raw, mentions)
    if (mentions != null && closed.size < mentions.count { it.kind == WsMessage.SpanKind.INERT }) return null
    return scan(raw).firstOrNull { hit ->
      !hit.bare && closed.none { r -> hit.start <= r.last && r.first < hit.end }
    }?.href
  }
  /**
   * Returns false only when nothing is linked and the final text is empty. omit is an href to cut
   * from the text, surface picks the link colours, and origin is passed on to hashtag taps.
   */
  fun applyTo(tv: TextView, raw: String, omit: String? = null, surface: Int, mentions: List<WsMessage.Mention>? = null, origin: String? = null): Boolean {
    tv.setLinkTextColor(ThemeModule.get().linkOn(surface))
    @Suppress("KotlinConstantConditions") val showNames = WikFeatures.isOn("usernames")
    @Suppress("KotlinConstantConditions") val showRooms = WikFeatures.isOn("roomlinks")
    // ACCOUNT spans are kept only with the usernames feature on, ROOM spans only with roomlinks
    // on, and INERT spans always.
    val served = mentions?.filter {
      when (it.kind) {
        WsMessage.SpanKind.ACCOUNT -> showNames
        WsMessage.SpanKind.ROOM -> showRooms
        WsMessage.SpanKind.INERT -> true
      }
    } ?: emptyList()
    // The raw inert ranges are passed in so without won't remove a link that sits inside an inert
    // range.
    val text = if (omit != null) without(raw, omit, inertIn(raw, served)) else raw
    val bound = if (served.isNotEmpty()) boundIn(raw, text, served) else emptyList()
    val shown = if (bound.isEmpty()) Shown(text, emptyList()) else renamed(text, bound)
    val done = shown.text
    // These are only the inert ranges boundIn managed to place in the final text, so fewer than
    // were asked means one was lost.
    val inert = shown.spans.filter { it.kind == WsMessage.SpanKind.INERT }.map { it.start until it.end }
    val inertAsked = served.count { it.kind == WsMessage.SpanKind.INERT }
    // badSaid.add is true only the first time a key is seen, so this warning logs once per
    // combination of values.
    if (inert.size < inertAsked && badSaid.add("closed|${raw.length}|$inertAsked|${inert.size}")) {
      Log.w("WikRoomLink", "inert ranges placed ${inert.size} of $inertAsked (len=${raw.length}) -- no url, #tag or @name linked in this text")
    }
    // When locked, no URL, hashtag or name scan runs, but server account and room spans are still
    // drawn.
    val locked = inert.size < inertAsked
    val hits = if (locked) emptyList() else scan(done).filterNot { h ->
      inert.any { r -> h.start <= r.last && r.first < h.end }
    }
    // A server span that overlaps a URL hit is dropped, so the URL wins. The test compares the
    // last indices of both ranges, end minus one.
    val spans = shown.spans.filter { b ->
      b.kind != WsMessage.SpanKind.INERT &&
      hits.none { h -> b.start <= h.end - 1 && h.start <= b.end - 1 }
    }
    // Hashtags must avoid these ranges, and usernames must also avoid the hashtags found.
    val taken = hits.map { it.start until it.end } +
                spans.map { it.start until it.end } +
                inert
    val tags = if (locked) emptyList() else if (WikFeatures.isOn("hashtags")) WikHashtags.scan(done, taken) else emptyList()
    // The local username scan runs when no mention list was given, or when it is a SpanList whose
    // mentionsServed is false; any other list turns it off.
    val namesServed = mentions == null || (mentions is WsMessage.SpanList && !mentions.mentionsServed)
    val names = if (locked) emptyList() else if (!showNames || !namesServed) emptyList() else
      WikUsernames.scan(done, taken + tags.map { it.start until it.end })
    // With nothing to link, the movement method is cleared so the TextView no longer takes
    // touches.
    if (hits.isEmpty() && tags.isEmpty() && spans.isEmpty() && names.isEmpty()) {
      tv.setMovementMethod(null)
      tv.setText(done)
      return done.isNotEmpty()
    }
    // By the filters above, URL hits, server spans, hashtags and names do not overlap, so each
    // range gets one ClickableSpan plus an underline.
    val ss = SpannableString(done)
    hits.forEach { m ->
      ss.setSpan(open(m.href), m.start, m.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      ss.setSpan(UnderlineSpan(), m.start, m.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    tags.forEach { h ->
      ss.setSpan(tagSpan(h.key, origin), h.start, h.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      ss.setSpan(UnderlineSpan(), h.start, h.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    spans.forEach { b ->
      val span = when (b.kind) {
        WsMessage.SpanKind.ACCOUNT -> accountSpan(b.account)
        WsMessage.SpanKind.ROOM -> {
          // A no-access room is only drawn in the dim colour, with no click or underline; null
          // makes forEach skip the setSpan below.
          if (noAccess(b.room, b.slug)) { ss.setSpan(ForegroundColorSpan(ThemeModule.get().bubbleDimOn(surface)), b.start, b.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); null } else roomSpan(b.room, b.slug)
        }
        WsMessage.SpanKind.INERT -> null
      } ?: return@forEach
      ss.setSpan(span, b.start, b.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      ss.setSpan(UnderlineSpan(), b.start, b.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    names.forEach { n ->
      ss.setSpan(nameSpan(n.name), n.start, n.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      ss.setSpan(UnderlineSpan(), n.start, n.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    tv.setText(ss)
    tv.setMovementMethod(LinkOnlyMovement)
    // setMovementMethod makes a TextView clickable and long-clickable. These calls come after it
    // to undo that, so taps outside a link are not taken by this view.
    tv.setClickable(false)
    tv.setLongClickable(false)
    return true
  }
  /**
   * A span placed in a given text: offsets with an exclusive end, plus the mention data needed to
   * label it and act on a tap.
   */
  private class Bound(val start: Int, val end: Int, val account: String, val name: String, val kind: WsMessage.SpanKind = WsMessage.SpanKind.ACCOUNT, val room: String = "", val slug: String = "")
  /**
   * Maps mention offsets from raw onto cut, where cut is raw with one middle chunk removed. pre is
   * the shared prefix and suf the shared suffix, capped so the two don't overlap. A mention ending
   * in the prefix keeps its offset, one starting in the suffix moves left by off, and one touching
   * the changed middle is dropped. Example: raw 30, cut 18, off 12, pre 4, suf 14: a mention at
   * 20..23 becomes 8..11, while one at 2..5 is dropped.
   */
  private fun boundIn(raw: String, cut: String, mentions: List<WsMessage.Mention>): List<Bound> {
    val off = raw.length - cut.length
    var pre = 0
    val preLimit = kotlin.math.min(raw.length, cut.length)
    while (pre < preLimit && raw[pre] == cut[pre]) pre++
    var suf = 0
    val sufLimit = preLimit - pre
    while (suf < sufLimit &&
           raw[raw.length - 1 - suf] == cut[cut.length - 1 - suf]) suf++
    val out = ArrayList<Bound>()
    mentions.sortedBy { it.start }.forEach { b ->
      val inBounds = b.start in 0..b.end && b.end <= raw.length && b.start < b.end
      // Checks that raw still holds the marker: '@' and a non-blank account for accounts; '&', a
      // slug, and a room id or the no-access form for rooms.
      val intact = inBounds && when (b.kind) {
        WsMessage.SpanKind.ACCOUNT -> raw[b.start] == '@' && b.account.isNotBlank()
        WsMessage.SpanKind.ROOM -> raw.startsWith("&", b.start) && (b.room.isNotBlank() || noAccess(b.room, b.slug)) && b.slug.isNotBlank()
        WsMessage.SpanKind.INERT -> true
      }
      if (!intact) {
        if (b.kind == WsMessage.SpanKind.ACCOUNT) {
          if (badSaid.add("${b.account}|${b.start}|${raw.length}")) {
            Log.w("WikName", "mention not drawn: start=${b.start} end=${b.end} len=${raw.length} account=${b.account.take(8)}")
          }
        } else {
          if (badSaid.add("${b.kind.name}|${b.room}|${b.start}|${raw.length}")) {
            Log.w("WikRoomLink", "span not drawn: kind=${b.kind} start=${b.start} end=${b.end} len=${raw.length} room=${b.room.take(8)}")
          }
        }
        return@forEach
      }
      val at = when {
        b.end <= pre -> b.start
        b.start >= raw.length - suf -> b.start - off
        else -> -1
      }
      // Mentions are sorted by start, so a placed one that begins before the last placed one ends
      // overlaps it and is skipped.
      if (at < 0 || (out.isNotEmpty() && at < out.last().end)) return@forEach
      out += Bound(at, at + (b.end - b.start), b.account, b.name, b.kind, b.room, b.slug)
    }
    return out
  }
  private class Shown(val text: String, val spans: List<Bound>)
  private fun renamed(text: String, bound: List<Bound>): Shown {
    val sb = StringBuilder()
    val moved = ArrayList<Bound>(bound.size)
    var read = 0
    bound.forEach { b ->
      sb.append(text, read, b.start)
      val label: String = when (b.kind) {
        WsMessage.SpanKind.ACCOUNT -> {
          val n = IdentityRepository.nameOf(b.account) ?: b.name.takeIf { it.isNotBlank() }
          if (n == null) text.substring(b.start, b.end) else "@" + n.removePrefix("@")
        }
        WsMessage.SpanKind.ROOM -> WikRoomLinks.handleOf(b.slug)
        WsMessage.SpanKind.INERT -> text.substring(b.start, b.end)
      }
      val at = sb.length
      sb.append(label)
      moved += Bound(at, sb.length, b.account, b.name, b.kind, b.room, b.slug)
      read = b.end
    }
    sb.append(text, read, text.length)
    return Shown(sb.toString(), moved)
  }
  private fun tagSpan(key: String, origin: String?): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) { WikHashtags.open(widget.context, key, origin) }
    override fun updateDrawState(ds: TextPaint) { ds.setColor(ds.linkColor); ds.isUnderlineText = true }
  }

  private fun accountSpan(account: String): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) {
      Log.i("WikName", "tap mention account=${account.take(8)}")
      PersonOpener.open(widget.context, account)
    }
    override fun updateDrawState(ds: TextPaint) { ds.setColor(ds.linkColor); ds.isUnderlineText = true }
  }
  /**
   * True for a room span with a blank room id whose slug is "no_access".
   */
  private fun noAccess(room: String, slug: String): Boolean = room.isBlank() && slug == "no_access"
  private fun roomSpan(room: String, slug: String): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) { WikRoomLinks.open(widget.context, room, slug) }
    override fun updateDrawState(ds: TextPaint) { ds.setColor(ds.linkColor); ds.isUnderlineText = true }
  }
  /**
   * Collects the valid INERT ranges in raw. An invalid one is logged once and left out, and
   * callers treat the shortfall as a reason to link nothing.
   */
  private fun inertIn(raw: String, mentions: List<WsMessage.Mention>): List<IntRange> {
    val out = ArrayList<IntRange>()
    mentions.forEach { m ->
      if (m.kind != WsMessage.SpanKind.INERT) return@forEach
      if (m.start < 0 || m.start >= m.end || m.end > raw.length) {
        if (badSaid.add("inert|${m.start}|${m.end}|${raw.length}")) {
          Log.w("WikRoomLink", "inert range out of the text: start=${m.start} end=${m.end} len=${raw.length} -- fail closed")
        }
        return@forEach
      }
      out += (m.start until m.end)
    }
    return out
  }
  /**
   * Keys of warnings already logged; nothing here ever removes entries, so each warning logs at
   * most once while the process lives.
   */
  private val badSaid = java.util.Collections.synchronizedSet(HashSet<String>())
  private fun nameSpan(name: String): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) { WikUsernames.open(widget.context, name) }
    override fun updateDrawState(ds: TextPaint) { ds.setColor(ds.linkColor); ds.isUnderlineText = true }
  }
  private fun without(raw: String, href: String, quiet: List<IntRange> = emptyList()): String {
    val hit = scan(raw).firstOrNull { h ->
      h.href == href && quiet.none { r -> h.start <= r.last && r.first < h.end }
    } ?: return raw
    var start = hit.start
    var end = hit.end
    var before = raw.substring(0, start)
    var after = raw.substring(end)
    val open = before.lastOrNull()
    val matching = if (open != null) BRACKETS[open] else null
    if (matching != null && after.firstOrNull() == matching) {
      before = before.dropLast(1); after = after.drop(1)
    }
    fun isBlank(ch: Char) = ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r'
    val beforeTrim: String
    val afterTrim: String
    run {
      var i = before.length
      while (i > 0 && isBlank(before[i - 1])) i--
      beforeTrim = before.substring(i)
      var j = 0
      while (j < after.length && isBlank(after[j])) j++
      afterTrim = after.substring(0, j)
    }
    val atStart = before.dropLast(beforeTrim.length)
    val atEnd = after.drop(afterTrim.length)
    val glue = if (atStart.isEmpty() || atEnd.isEmpty() || atEnd.first() in TRAILING) ""
               else if ('\n' in beforeTrim || '\n' in afterTrim) "\n" else " "
    return atStart + glue + atEnd
  }
  private val BRACKETS = mapOf('(' to ')', '[' to ']', '<' to '>')
  /**
   * If a hosting activity is found, MsgLink.openTapped gets the first chance, and nothing more
   * happens when it returns true. Hub hrefs go to toBrowser, and the rest to a plain view intent
   * with NEW_TASK, since context may not be an activity. Failures are reported through say, or a
   * Toast by default.
   */
  fun openUrl(context: Context, href: String, say: ((String) -> Unit)? = null) {
    val tell: (String) -> Unit = say ?: { msg ->
      android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
    }
    val act = activityOf(context)
    if (act != null && MsgLink.openTapped(act, href, tell)) return
    if (MsgLink.isHubHref(href)) {
      toBrowser(context, href, tell)
      return
    }
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(href)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    } catch (_: ActivityNotFoundException) {
      Log.i("WikLink", "no app can open ${MsgLink.redactInvite(href.substringBefore("?"))}")
      tell(R.string.links_no_app_can_open_that_link_toast.tr())
    } catch (e: Exception) {
      Log.w("WikLink", "could not open ${MsgLink.redactInvite(href.substringBefore("?"))}: $e")
      tell(R.string.links_could_not_open_the_link_toast.tr())
    }
  }
  private fun open(href: String): ClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) { openUrl(widget.context, href) }
    override fun updateDrawState(ds: TextPaint) { ds.setColor(ds.linkColor); ds.isUnderlineText = true }
  }
  /**
   * Asks the package manager for the default app and all apps that can view the probe https URL; a
   * failed query becomes null or an empty list. It then starts the single package from
   * pickBrowser, or a chooser that leaves out this app's MainActivity and link alias, or reports
   * that no app can open it. The hand-out is recorded before any start is tried.
   */
  fun toBrowser(context: Context, href: String, say: (String) -> Unit) {
    val own = context.packageName
    val pm = context.packageManager
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER_PROBE))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    val def: String? = try {
      pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    } catch (e: Exception) { null }
    val all: List<String> = try {
      pm.queryIntentActivities(probe, PackageManager.MATCH_ALL).mapNotNull { it.activityInfo?.packageName }
    } catch (e: Exception) { emptyList() }
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val pkg = pickBrowser(def, all, own)
    // Only the part before the query is logged, with any invite redacted.
    val hrefSafe = MsgLink.redactInvite(href.substringBefore("?")).take(80)
    Log.i("WikLink", "to the browser: $hrefSafe browser=${pkg ?: "-"} default=${def ?: "-"} browsers=${all.distinct().count { it != own }}")
    recordHandOut(href)
    try {
      if (pkg != null) {
        // The default browser, or the only one.
        context.startActivity(intent.setPackage(pkg))
      } else if (all.any { !it.isBlank() && it != own }) {
        val chooser = Intent.createChooser(intent, null)
            .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf(
                ComponentName(own, MainActivity::class.java.name),
                // The app's own link alias is left out of the chooser as well.
                ComponentName(own, ROOM_LINK_ALIAS)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
      } else {
        say(R.string.links_no_app_can_open_that_link_toast.tr())
      }
    } catch (_: ActivityNotFoundException) {
      say(R.string.links_no_app_can_open_that_link_toast.tr())
    } catch (e: Exception) {
      Log.w("WikLink", "could not open in the browser: $e")
      say(R.string.links_could_not_open_the_link_toast.tr())
    }
  }
  /** The package the link goes to, or null to go to the chooser: the default when it is one of the
   * other browsers, else the only other browser. */
  fun pickBrowser(def: String?, all: List<String>, own: String): String? {
    // Example: def "b" with all ["own","a","b","a"] gives "b". def null with ["own","a","a"] gives
    // "a". def null with two other browsers gives null, which leads to the chooser.
    val others = all.filter { it.isNotBlank() && it != own }.distinct()
    return if (def != null && def != own && def in others) def else others.singleOrNull()
  }

  /**
   * Link key and time of the last browser hand-out; written under this object's lock and volatile
   * for reads.
   */
  @Volatile private var handedOut: Pair<String, Long>? = null
  @Synchronized
  fun recordHandOut(href: String, now: Long = System.currentTimeMillis()) {
    handedOut = MsgLink.linkKey(href) to now
  }

  /** How long after a hand-out a link coming back counts as its echo. */
  const val ECHO_MS = 5_000L
  /**
   * Returns true at most once per hand-out, because a match clears handedOut. echoOf needs the
   * same non-empty key and a time from the hand-out up to ECHO_MS after it: a hand-out at 1000
   * matches at 5999 but not at 6000.
   */
  fun consumeEcho(href: String, now: Long = System.currentTimeMillis()): Boolean = synchronized(this) {
    if (echoOf(handedOut, href, now)) { handedOut = null; true } else false
  }
  fun echoOf(last: Pair<String, Long>?, href: String, now: Long): Boolean =
      last != null && last.first.isNotEmpty() &&
      last.first == MsgLink.linkKey(href) && now >= last.second && now - last.second < ECHO_MS

  // Walks down the context wrappers to the hosting activity, if there is one.
  internal fun activityOf(context: Context): androidx.appcompat.app.AppCompatActivity? {
    var c: Context? = context
    while (c != null) {
      if (c is androidx.appcompat.app.AppCompatActivity) return c
      c = if (c is android.content.ContextWrapper) c.baseContext else null
    }
    return null
  }
  /**
   * Used only as the data of the probe intent in toBrowser; it is never opened.
   */
  private const val BROWSER_PROBE = "https://example.com/"
  const val ROOM_LINK_ALIAS = "xyz.elmetor.wik.RoomLinkAlias"
  /**
   * Handles only DOWN and UP. It finds the character under the touch and returns true when a
   * ClickableSpan covers it, clicking the first span on UP. super is never called, so no selection
   * or scrolling is done, and a false return lets the touch go to the parent.
   */
  private object LinkOnlyMovement : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
      if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN) return false
      val layout = widget.layout ?: return false
      val x = event.x - widget.totalPaddingLeft + widget.scrollX
      val y = event.y - widget.totalPaddingTop + widget.scrollY
      if (y < 0 || y > layout.height) return false
      val line = layout.getLineForVertical(y.toInt())
      // Touches past either end of the line's text are ignored, so blank space next to a short
      // line doesn't hit the span on its last character.
      if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false
      val off = layout.getOffsetForHorizontal(line, x)
      val spans = buffer.getSpans(off, off, ClickableSpan::class.java)
      if (spans.isEmpty()) return false
      if (event.action == MotionEvent.ACTION_UP) spans[0].onClick(widget)
      return true
    }
  }
  @Suppress("UNUSED_PARAMETER")
  fun attach(ctx: Context, surface: Int) {
    // Looks up the link colour for the surface; the result is not used.
    ThemeModule.get().linkOn(surface)
  }
}
