/*
 * Builds a room-creation form inside the given layout and sends it to a host. Every edit stores a
 * value in a field and calls draw, which rebuilds the whole form from those fields, so the views
 * hold no state of their own. open resets the fields and starts loading the host's Hype ladder,
 * and close empties mOrigin. Late answers from the ladder load, the picture crop and topic picking
 * compare the origin or the opening count they captured, so answers from an earlier opening are
 * dropped. create posts the room, then uploads the picture, and hands the result to
 * host.onRoomCreated.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The page for creating a new room on a host: name, picture, description,
 * who can enter, how a public room is found, its address, the coins it takes
 * and an optional first Hype.
 *
 * The host's Hype ladder is loaded when the page opens; until it arrives the
 * first-Hype section shows that nothing is sold.
 */
class RoomCreatePage(private val host: CrossroadsActivity, private val content: LinearLayout) {
    /**
     * Empty means the page is closed: isOpen reads it, draw returns early, and async callbacks
     * that captured an origin find it no longer matches.
     */
    private var mOrigin = ""
    private var mName = ""
    private var mDescription = ""
    /**
     * Only "public" changes the form: it adds the language, country and topic rows and makes
     * create require a topic.
     */
    private var mKind = "private"
    private var mLanguage = "en"
    private var mCountry = ""

    /**
     * Topic keys; the shown names come from RoomRegistry.topicName and are sorted only for
     * display.
     */
    private var mThemes: List<String> = emptyList()
    private var mSlug = ""
    /**
     * The cropped picture as bytes for the upload, with mPreview as the bitmap shown in the
     * header; both are set together by onPicturePicked.
     */
    private var mPng: ByteArray? = null
    private var mPreview: Bitmap? = null
    /**
     * Stays null until loadLadder succeeds; while it is null the first-Hype section shows the
     * none-sold note and coinsOffered gets no ladder.
     */
    private var mLadder: JSONObject? = null
    /**
     * Empty means no first Hype; otherwise it holds the mode whose row was tapped to choose it.
     */
    private var mHypeMode = ""
    /**
     * Step index per mode; a missing entry means step 0, and chosenHypeKey clamps it into range.
     */
    private val mStep = HashMap<String, Int>()
    /**
     * Replaced by the ladder's default in addFirstHype whenever it is not among the room's
     * currencies.
     */
    private var mCurrency = "sol"

    /** Coins the user turned off for the new room. */
    private var mCoinsOff: List<String> = emptyList()

    /**
     * True while create's request runs; rows are disabled and create returns at once, so a second
     * tap sends nothing.
     */
    private var mBusy = false
    /**
     * Set through HostTopics.pick's onBusy and disables the topics row while it is true.
     */
    private var mTopicBusy = false

    /** Counts openings, so an answer meant for an earlier opening is ignored. */
    private var mOpens = 0
    /**
     * Rebuilt on every draw by addFirstHype and read by create for the opening deposit.
     */
    private var mDeposit: HypeLine.DepositHold? = null

    val isOpen get() = mOrigin.isNotBlank()

    /**
     * close leaves the name, description and other choices in place, so open must reset them all.
     * The form is drawn before the ladder arrives and is drawn again when loadLadder succeeds.
     */
    fun open(origin: String) {
        mOrigin = origin
        mName = ""
        mDescription = ""
        mKind = "private"
        mLanguage = "en"
        mCountry = ""
        mThemes = emptyList()
        mSlug = ""
        mPng = null
        mPreview = null
        mLadder = null
        mHypeMode = ""
        mStep.clear()
        mCurrency = "sol"
        mBusy = false
        mTopicBusy = false
        mCoinsOff = emptyList()
        // Topic callbacks captured the old count, so they stop applying once this changes.
        mOpens++
        draw()
        loadLadder(origin)
    }

    /**
     * Clearing the origin is enough to stop draw and to make pending ladder and crop answers miss
     * their origin check.
     */
    fun close() {
        mOrigin = ""
        mPng = null
        mPreview = null
        mLadder = null
        content.removeAllViews()
    }

    /**
     * Any failure becomes null and is then ignored on the main thread, so a failed load leaves the
     * none-sold note shown.
     */
    private fun loadLadder(origin: String) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val ladder = try {
                WikApi.hypeLadder(host.applicationContext, origin)
            } catch (_: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                // The activity may be finishing by the time the network answers; touching its
                // views then is skipped.
                if (host.isFinishing || host.isDestroyed) return@withContext
                if (mOrigin != origin) return@withContext
                val l = ladder ?: return@withContext
                mLadder = l
                draw()
            }
        }
    }

    /**
     * Each handler changes one field and calls this, so the order of the cards below is the order
     * the user sees.
     */
    fun draw() {
        if (!isOpen) return
        content.removeAllViews()
        val origin = mOrigin
        val hostName = RoomRegistry.hostOf(origin)

        // The header shows the cropped preview if there is one, otherwise a default room face;
        // tapping it opens the picture picker unless a create is running.
        RoomPageFrame.header(
            host, content,
            title = tr(R.string.roomcreate_title_label),
            sub = tr(R.string.roomcreate_on_host_format, hostName),
            fo = DisplayPrefs.getFontOffset(host.applicationContext),
            picture = { pic, size ->
                val shown = mPreview
                if (shown != null) pic.setImageBitmap(shown)
                else RoomPageFrame.roomFace(this.host, pic, size, origin, "1f4ac", 0)
            }
        ).setOnClickListener { if (!mBusy) this.host.pickRoomPicture() }

        val room = host.pageCard(content, tr(R.string.common_the_room_label))
        // The dialog limits the name to 64 characters, and create trims it and cuts it to 64
        // again.
        host.actionRow(room, tr(R.string.common_name_label), mName.ifBlank { tr(R.string.roomcreate_name_the_room_label) },
            enabled = !mBusy,
            onClick = {
                WikDialogs.askText(host, tr(R.string.common_name_label), tr(R.string.roomcreate_room_name_label), mName,
                    64, "OK", onTake = { mName = it; draw() })
            })
        host.actionRow(room, tr(R.string.common_picture_upload_a_photo_label),
            sub = tr(if (mPng != null) R.string.roomcreate_chosen_tap_to_pick_another_label else R.string.roomcreate_optional_square_shown_to_everyone_label),
            enabled = !mBusy,
            onClick = { this.host.pickRoomPicture() })
        host.actionRow(room, tr(R.string.common_description_label), mDescription.ifBlank { tr(R.string.roomcreate_optional_a_line_about_the_room_label) },
            enabled = !mBusy,
            onClick = {
                WikDialogs.askText(host, tr(R.string.common_description_label), tr(R.string.common_what_the_room_is_for_label),
                    mDescription, 280, "OK", onTake = { mDescription = it; draw() })
            })

        val who = host.pageCard(content, tr(R.string.common_who_can_enter_label))
        // An unknown kind falls back to showing its raw value and an empty subtitle.
        host.actionRow(who, RoomSettingsPage.KIND_TITLE[mKind] ?: mKind, sub = RoomSettingsPage.KIND_SUB[mKind] ?: "", enabled = !mBusy,
            onClick = {
                val entries = RoomSettingsPage.KINDS.map {
                    ChoiceList.Entry(it, "${RoomSettingsPage.KIND_TITLE[it] ?: it}\n${RoomSettingsPage.KIND_SUB[it] ?: ""}")
                }
                WikDialogs.choose(host, tr(R.string.common_who_can_enter_label_2), ChoiceList.Spec(
                    listId = "room_kind", entries = entries, current = mKind))
                { mKind = it; draw(); true }
            })

        if (mKind == "public") {
            // Language, country and topics only matter for a public room.
            val find = host.pageCard(content, tr(R.string.common_how_it_is_found_label))
            val lang = mLanguage.ifBlank { "en" }
            host.actionRow(find, tr(R.string.common_language_label), ShownNames.language(lang),
                enabled = !mBusy, onClick = {
                    ShownNames.askLanguage(host, tr(R.string.common_language_label), tr(R.string.common_en_cs_de_pt_br_label),
                        mLanguage.ifBlank { "en" }, "OK") {
                        mLanguage = it; draw()
                    }
                })
            // At most two characters, uppercased on entry; an empty value is shown as
            // international and sent as an empty country.
            host.actionRow(find, tr(R.string.common_country_label), mCountry.ifBlank { tr(R.string.common_international_label) },
                enabled = !mBusy, onClick = {
                    WikDialogs.askText(host, tr(R.string.common_country_label), tr(R.string.common_cz_us_empty_international_label),
                        mCountry, 2, "OK", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                        onTake = { mCountry = it.uppercase(); draw() })
                })

            HostTopics.warm(host, origin)
            // Captured now, so a topic answer arriving after the page was
            // reopened is not applied.
            val opens = mOpens
            val shown = ShownNames.topicsSorted(mThemes.map { it to RoomRegistry.topicName(it) })
            // The row is disabled while topics are being fetched, so a second pick cannot start
            // alongside the first.
            host.actionRow(find, tr(R.string.common_topics_label),
                sub = shown.joinToString(", ") { it.second }.ifBlank { tr(R.string.common_none_a_public_room_needs_one_label) },
                enabled = !mBusy && !mTopicBusy, onClick = {
                    HostTopics.pick(host, origin, tr(R.string.common_topics_label), mThemes, "OK",
                        stillHere = { isOpen && mOpens == opens },
                        onBusy = { mTopicBusy = it; draw() },
                        onOk = { mThemes = it; draw() })
                })
            find.addView(host.noteView(tr(R.string.roomcreate_a_public_room_needs_a_language_label)))
        }

        val addr = host.pageCard(content, tr(R.string.roomcreate_address_title))
        // A blank address is shown with the made-from-the-name label and is left out of the
        // request.
        host.actionRow(addr,
            if (mSlug.isBlank()) tr(R.string.roomcreate_made_from_the_name_label)
            else "$hostName · ${WikRoomLinks.handleShown(mSlug)}",
            sub = tr(R.string.roomcreate_lowercase_letters_digits_and_label), enabled = !mBusy,
            onClick = {
                WikDialogs.askText(host, tr(R.string.roomcreate_address_label),
                    "my-room", mSlug, 48, "OK", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                    onTake = { mSlug = it.lowercase(); draw() })
            })

        // The coin row comes before the first Hype, and both read the same coinsOff result, so
        // they agree on which currencies count.
        addCoins()
        addFirstHype(origin)

        val btns = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            SizeTokens.framePadLR(this, 0, dp(20), 0, 0)
        }
        // The button stays clickable while busy, but it is dimmed to half opacity and create
        // returns early.
        btns.addView(WikViews.pill(host,
            if (mBusy) tr(R.string.roomcreate_creating_label) else tr(R.string.roomcreate_create_the_room_label), on = true,
            onTap = { create() })
            .apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = 0; alpha = if (mBusy) 0.5f else 1f })
        content.addView(btns)
    }

    /** The optional first Hype for the new room and the deposit for it, when
     *  the host sells them. */
    private fun addFirstHype(origin: String) {
        val row = host.pageCard(content, tr(R.string.roomcreate_start_with_a_hype_label))
        // The previous draw's deposit row was just removed with the other views, so the reference
        // is cleared and set again only when a deposit row is actually built below.
        mDeposit = null
        val sub = tr(if (mHypeMode.isBlank()) R.string.roomcreate_no_first_hype_label
            else R.string.roomcreate_a_first_hype_is_chosen_label)
        host.actionRow(row, sub, tr(R.string.roomcreate_optional_hype_lifts_the_room_on_label))
        val l = mLadder
        // A ladder without "open" set to true counts as nothing sold, the same as no ladder.
        if (l == null || !l.optBoolean("open", false)) {
            row.addView(host.noteView(HypeLine.noneSold(origin)))
            return
        }
        val coins = coinsOff()
        val coinList = HypeLine.roomCurrenciesOf(l, coins)
        // All currencies may be turned off, which leaves nothing to price a Hype in.
        if (coinList.isEmpty()) {
            row.addView(host.noteView(tr(R.string.w163c_error_hype_no_coin)))
            return
        }
        // The chosen currency may have just been turned off; for example, if the user disables it,
        // the ladder's default for the remaining coins takes over.
        if (mCurrency !in coinList) mCurrency = HypeLine.roomDefaultOf(l, coins)
        for (mode in HypeLine.MODES) {
            val steps = HypeLine.stepsOf(l, mode)
            if (steps.isEmpty()) continue
            // Tapping the chosen mode clears it, and tapping another mode chooses that one, so at
            // most one mode is chosen.
            val chosen = mHypeMode == mode
            HypeLine.add(host, row, origin, steps, mStep[mode] ?: 0, mode, mCurrency, coinList,
                chosen,
                onStep = { mStep[mode] = it; draw() },
                onCurrency = { mCurrency = it; draw() },
                onButton = { _ -> if (!mBusy) { mHypeMode = if (chosen) "" else mode; draw() } },
                chooseLabel = tr(if (chosen) R.string.roomcreate_chosen_label else R.string.roomcreate_choose_label))
        }
        // The deposit row uses the same currency and coin list as the mode rows above it.
        mDeposit = HypeLine.depositRow(host, row, mCurrency, coinList, "create",
            HypeLine.targetsOf(l))
    }

    /**
     * The coins this host offers for a room, when its `room_coins` feature is
     * on. Fewer than two leave nothing to choose, so none are offered then.
     */
    private fun coinsOffered(): List<String> {
        if (!WikFeatures.isOn("room_coins", mOrigin)) return emptyList()
        val offered = HypeLine.coinsOffered(mLadder)
        // For example, a host that offers one coin gives an empty list, so the coin row is hidden
        // and no coin counts as turned off.
        return if (offered.size >= 2) offered else emptyList()
    }

    /**
     * The coins turned off by the user that this host still offers.
     */
    private fun coinsOff(): List<String> {
        val offered = coinsOffered()
        // A coin the user turned off drops out when the host stops offering it or the feature is
        // off, without clearing mCoinsOff.
        return mCoinsOff.filter { it in offered }
    }

    /**
     * The row for choosing which offered coins the room takes; shown only
     * when the host offers a choice.
     */
    private fun addCoins() {
        val offered = coinsOffered()
        if (offered.isEmpty()) return
        val active = coinsOff()
        val row = host.pageCard(content, tr(R.string.w163c_coins_section_label))
        host.actionRow(row, tr(R.string.w163c_coins_label), HypeLine.coinsSub(offered, active), enabled = !mBusy,
            onClick = {
                HypeLine.pickCoins(host, offered, active, "OK") { mCoinsOff = it; draw() }
            })
    }

    /**
     * The key of the chosen first-Hype step, or empty when none is chosen or
     * the step has no price in the chosen currency.
     */
    private fun chosenHypeKey(): String {
        // Returns empty when any link is missing; create then treats the room as having no first
        // Hype and takes no deposit.
        val l = mLadder ?: return ""
        if (mHypeMode.isBlank()) return ""
        val steps = HypeLine.stepsOf(l, mHypeMode)
        if (steps.isEmpty()) return ""
        // A stale index is clamped; for example, step 5 on a mode with 3 steps picks index 2.
        val step = steps[(mStep[mHypeMode] ?: 0).coerceIn(0, steps.size - 1)]
        // A step with no price in the current currency counts as not chosen, even when its mode is
        // chosen.
        if (HypeLine.priceOf(step, mCurrency).isBlank()) return ""
        return step.optString("key", "")
    }

    /**
     * Receives the result of pickRoomPicture; a null uri (nothing picked) or a closed page does
     * nothing.
     */
    fun onPicturePicked(uri: Uri?) {
        if (uri == null || !isOpen) return
        val origin = mOrigin
        PictureCrop.open(host, host.lifecycleScope, uri, ConfigSets.Limits.roomIconSidePx, tr(R.string.common_room_picture_label),
            { host.toast(tr(R.string.common_that_picture_could_not_be_read_toast)) }) { png, bmp ->
            // Ignore a crop that finishes after the page was closed or moved to another host.
            if (isOpen && mOrigin == origin) {
                mPng = png; mPreview = bmp; draw()
            }
        }
    }

    private fun create() {
        if (mBusy || !isOpen) return
        // Checked here as well, since a name made only of spaces passes the dialog.
        val name = mName.trim().take(64)
        if (name.isBlank()) return host.toast(tr(R.string.roomcreate_name_the_room_toast))

        val body = JSONObject().put("name", name).put("kind", mKind)
        if (mDescription.isNotBlank()) body.put("description", mDescription)
        if (mKind == "public") {
            // A public room is refused locally without a topic, before anything is sent.
            if (mThemes.isEmpty()) return host.toast(tr(R.string.roomcreate_pick_at_least_one_topic_toast))
            body.put("language", mLanguage.ifBlank { "en" }).put("country", mCountry)
                .put("themes", org.json.JSONArray(mThemes))
        }
        if (mSlug.isNotBlank()) body.put("slug", mSlug)
        val off = coinsOff()
        // Only the turned-off coins that the host still offers are sent.
        if (off.isNotEmpty()) body.put("hype_coins_off", org.json.JSONArray(off))

        val origin = mOrigin
        val png = mPng
        // These values are captured before the request, so edits made while it runs do not change
        // what is handed to onRoomCreated.
        val mintedKey = chosenHypeKey()
        val mintedCur = mCurrency
        val mintedV2 = mLadder?.optBoolean("v2", false) == true
        // The deposit is only taken when a first Hype was chosen.
        val openingRate = if (mintedKey.isBlank()) ""
            else HypeLine.depositIn(host, mDeposit, mintedCur, "create")
        // Drawn at once so every row shows as disabled and the button reads as creating.
        mBusy = true
        draw()
        host.lifecycleScope.launch(Dispatchers.IO) {
            var room: RoomRegistry.ServerRoom? = null
            var said = ""
            // Holds an empty string on success or the message to show on failure; room stays null
            // on every failure path.
            val why = try {
                val r = host.api(origin, "POST", "/rooms", body).optJSONObject("room")
                room = RoomRegistry.ServerRoom.from(r)
                if (room == null) tr(R.string.roomcreate_the_server_answered_without_a_room_label) else ""
            } catch (e: ApiError) {
                // Known server error codes get their own message; any other code is shown through
                // WikErrors.text inside the generic failure text.
                when (e.error) {
                    "slug_reserved" -> tr(R.string.roomcreate_that_address_is_put_aside_on_format, RoomRegistry.hostOf(origin))
                    "slug_taken" -> tr(R.string.roomcreate_that_address_is_taken_label)
                    "missing_tags" -> tr(R.string.common_a_public_room_needs_a_language_label)
                    "room_cap" -> tr(R.string.roomcreate_room_limit_reached_on_that_server_label)
                    "invalid_slug" -> tr(R.string.roomcreate_address_lowercase_letters_digits_label)
                    "invalid_tags" -> tr(R.string.common_language_is_a_code_like_en_label)
                    "not_allowed" -> tr(R.string.roomcreate_this_wallet_may_not_create_rooms_label)
                    else -> tr(R.string.roomcreate_create_failed_format, WikErrors.text(e.error))
                }
            } catch (e: Exception) {
                // Non-API failures, such as a host that cannot be reached, are turned into text by
                // HubOnly.
                HubOnly.unreachableText(e, origin)
            }
            // The picture can only be uploaded once the room exists; an answer
            // that arrives after the account changed is dropped.
            val gen = AccountScope.gen(origin)
            var uploaded: RoomRegistry.ServerRoom? = null
            if (room != null && png != null) {
                try {
                    val slug = room.slug
                    val after = WikApi.uploadRoomIcon(host.applicationContext, origin,
                        // By id while the room has no slug.
                        if (slug.isNullOrBlank()) room.id else slug, png)
                    // The stale error is caught by the generic branch below, so the user sees the
                    // picture-not-sent message while the room itself is still passed on.
                    if (AccountScope.isStale(origin, gen, "room icon (create)")) throw AccountScope.staleError()
                    uploaded = RoomRegistry.ServerRoom.from(after.optJSONObject("room"))
                } catch (e: ApiError) {
                    // The room is made either way; the failed picture is only reported.
                    said = RoomSettingsPage.pictureError(e.error, origin)
                } catch (_: Exception) {
                    said = tr(R.string.roomcreate_the_picture_could_not_be_sent_label)
                }
            }
            // Uses the room as returned by the upload when it succeeded, since that answer comes
            // after the icon was set, otherwise the room as created.
            val made = uploaded ?: room
            withContext(Dispatchers.Main) {
                // Cleared before the finishing check, so the flag is never left set.
                mBusy = false
                if (host.isFinishing || host.isDestroyed) return@withContext
                // With no room, the specific reason is shown, or a generic one if there is none,
                // and the form is redrawn with its rows enabled again.
                if (made == null) {
                    host.toast(why.ifBlank { tr(R.string.roomcreate_create_failed_toast) })
                    draw()
                    return@withContext
                }
                // A picture failure is only reported in a toast, and the created room is still
                // handed on.
                if (said.isNotBlank()) host.toast(said)
                host.onRoomCreated(origin, made, mintedKey, mintedCur, mintedV2, openingRate)
            }
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 20 at density 2.625 gives 52.5 + 0.5, which is 53.
     */
    private fun dp(v: Int) = (v * host.resources.displayMetrics.density + 0.5f).toInt()
}
