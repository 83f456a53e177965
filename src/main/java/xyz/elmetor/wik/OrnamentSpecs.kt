/*
 * Holds fixed lookup tables for cosmetic ornaments and answers id-based queries against them.
 * There are four ordered id lists, one map from id to Spec covering frames, rings and inks, and
 * two separate maps that give art patterns a label and a drawable tile. A query tries SPECS first
 * and then the art maps. Labels resolve for both groups, but tiles resolve only for art ids. All
 * tables are read-only vals built once when the object initializes, so calls need no ordering.
 * Unknown ids, slots and preference keys throw IllegalArgumentException, except in spec and isArt,
 * which answer null or false. Adding an ornament means adding its id to the matching list and
 * either a Spec entry or entries in both art maps.
 */
package xyz.elmetor.wik

/**
 * Catalog of cosmetic ornaments.
 *
 * Frames, avatar rings and name inks are each described by a [Spec]: a named
 * style plus its colour stops. Art patterns are drawn from a drawable tile
 * ([ART_TILE]) and only carry a label and a tile.
 *
 * The slot decides where an ornament is used:
 *  - frame       : a border around a message.
 *  - avatar_ring : a ring drawn around a circular avatar.
 *  - name_ink    : a paint applied to a name's text.
 */
object OrnamentSpecs {

    /** The background-art pattern ids. */
    val ART_IDS: List<String> = listOf(
        "art_polka", "art_pinstripe", "art_graph_paper", "art_gingham", "art_waves_lines",
        "art_argyle", "art_triangles", "art_houndstooth", "art_honeycomb", "art_chevron",
        "art_plaid", "art_seigaiha", "art_greek_meander", "art_islamic_star",
        "art_quatrefoil", "art_deco_fans", "art_memphis", "art_halftone",
        "art_tumbling_blocks", "art_deco_sunburst", "art_retro_grid", "art_circuit",
        "art_code_rain", "art_pixel_hearts", "art_starfield",
    )

    /** The message-frame ids ("frame" slot). */
    val FRAME_IDS: List<String> = listOf(
        "frame_slate_line", "frame_sky_line", "frame_rose_line", "frame_mint_line", "frame_double_line",
        "frame_dashed", "frame_dotted", "frame_stitched", "frame_soft_glow", "frame_dusk_gradient",
        "frame_ocean_gradient", "frame_cyber_chamfer", "frame_pixel_8bit", "frame_deco_steps",
        "frame_rope", "frame_gold_leaf", "frame_silver_leaf", "frame_neon_pulse",
        "frame_greek_key", "frame_cross_stitch", "frame_ember", "frame_aurora", "frame_prism",
        "frame_royal_gems", "frame_cosmos",
    )

    /** The profile-ring ids ("avatar_ring" slot). */
    val RING_IDS: List<String> = listOf(
        "ring_slate", "ring_sky", "ring_rose", "ring_mint", "ring_sun",
        "ring_double", "ring_dashed", "ring_dotted", "ring_stitched",
        "ring_sunset", "ring_ocean", "ring_rope", "ring_scallop", "ring_sunburst",
        "ring_zigzag", "ring_gold", "ring_silver", "ring_neon", "ring_pearls",
        "ring_petals", "ring_stars", "ring_aurora", "ring_ember", "ring_prism",
        "ring_cosmos", "ring_royal",
    )

    /** The coloured-name ids ("name_ink" slot). */
    val INK_IDS: List<String> = listOf(
        "ink_coral", "ink_ocean", "ink_moss", "ink_amber", "ink_plum",
        "ink_teal", "ink_sunset", "ink_lagoon", "ink_meadow", "ink_berry",
        "ink_dusk", "ink_aurora", "ink_ember", "ink_glacier", "ink_orchid",
        "ink_jade", "ink_gold_leaf", "ink_silver_leaf", "ink_bronze", "ink_rose_gold",
        "ink_neon_cyber", "ink_vapor", "ink_sakura", "ink_mint_violet", "ink_holo",
        "ink_prism", "ink_pride", "ink_cosmos", "ink_solar",
    )

    /** Art-pattern ids, for fast membership checks. */
    private val ART_SET: Set<String> = ART_IDS.toHashSet()

    /** Display label per art-pattern id. */
    private val ART_LABEL: Map<String, Int> = mapOf(
        "art_polka" to R.string.orn_art_polka,
        "art_pinstripe" to R.string.orn_art_pinstripe,
        "art_graph_paper" to R.string.orn_art_graph_paper,
        "art_gingham" to R.string.orn_art_gingham,
        "art_waves_lines" to R.string.orn_art_waves_lines,
        "art_argyle" to R.string.orn_art_argyle,
        "art_triangles" to R.string.orn_art_triangles,
        "art_houndstooth" to R.string.orn_art_houndstooth,
        "art_honeycomb" to R.string.orn_art_honeycomb,
        "art_chevron" to R.string.orn_art_chevron,
        "art_plaid" to R.string.orn_art_plaid,
        "art_seigaiha" to R.string.orn_art_seigaiha,
        "art_greek_meander" to R.string.orn_art_greek_meander,
        "art_islamic_star" to R.string.orn_art_islamic_star,
        "art_quatrefoil" to R.string.orn_art_quatrefoil,
        "art_deco_fans" to R.string.orn_art_deco_fans,
        "art_memphis" to R.string.orn_art_memphis,
        "art_halftone" to R.string.orn_art_halftone,
        "art_tumbling_blocks" to R.string.orn_art_tumbling_blocks,
        "art_deco_sunburst" to R.string.orn_art_deco_sunburst,
        "art_retro_grid" to R.string.orn_art_retro_grid,
        "art_circuit" to R.string.orn_art_circuit,
        "art_code_rain" to R.string.orn_art_code_rain,
        "art_pixel_hearts" to R.string.orn_art_pixel_hearts,
        "art_starfield" to R.string.orn_art_starfield,
    )

    /** Maps each art-pattern id to its drawable tile. */
    private val ART_TILE: Map<String, Int> = mapOf(
        "art_polka" to R.drawable.orn_art_polka,
        "art_pinstripe" to R.drawable.orn_art_pinstripe,
        "art_graph_paper" to R.drawable.orn_art_graph_paper,
        "art_gingham" to R.drawable.orn_art_gingham,
        "art_waves_lines" to R.drawable.orn_art_waves_lines,
        "art_argyle" to R.drawable.orn_art_argyle,
        "art_triangles" to R.drawable.orn_art_triangles,
        "art_houndstooth" to R.drawable.orn_art_houndstooth,
        "art_honeycomb" to R.drawable.orn_art_honeycomb,
        "art_chevron" to R.drawable.orn_art_chevron,
        "art_plaid" to R.drawable.orn_art_plaid,
        "art_seigaiha" to R.drawable.orn_art_seigaiha,
        "art_greek_meander" to R.drawable.orn_art_greek_meander,
        "art_islamic_star" to R.drawable.orn_art_islamic_star,
        "art_quatrefoil" to R.drawable.orn_art_quatrefoil,
        "art_deco_fans" to R.drawable.orn_art_deco_fans,
        "art_memphis" to R.drawable.orn_art_memphis,
        "art_halftone" to R.drawable.orn_art_halftone,
        "art_tumbling_blocks" to R.drawable.orn_art_tumbling_blocks,
        "art_deco_sunburst" to R.drawable.orn_art_deco_sunburst,
        "art_retro_grid" to R.drawable.orn_art_retro_grid,
        "art_circuit" to R.drawable.orn_art_circuit,
        "art_code_rain" to R.drawable.orn_art_code_rain,
        "art_pixel_hearts" to R.drawable.orn_art_pixel_hearts,
        "art_starfield" to R.drawable.orn_art_starfield,
    )

    /** Every frame, ring and ink, addressable by id. */
    private val SPECS: Map<String, Spec> = listOf(
        // --- Frames ---
        Spec("frame_slate_line", "frame", "line",
            intArrayOf(0xFF6B7A90.toInt()), 3f, "", "", null, false, R.string.orn_frame_slate_line),
        Spec("frame_sky_line", "frame", "line",
            intArrayOf(0xFF3B8BFF.toInt()), 3f, "", "", null, false, R.string.orn_frame_sky_line),
        Spec("frame_rose_line", "frame", "line",
            intArrayOf(0xFFE0587E.toInt()), 3f, "", "", null, false, R.string.orn_frame_rose_line),
        Spec("frame_mint_line", "frame", "line",
            intArrayOf(0xFF2DBE8C.toInt()), 3f, "", "", null, false, R.string.orn_frame_mint_line),
        Spec("frame_double_line", "frame", "double",
            intArrayOf(0xFF8A8FB0.toInt()), 2f, "", "", null, false, R.string.orn_frame_double_line),
        Spec("frame_dashed", "frame", "dashed",
            intArrayOf(0xFF8A6BE0.toInt()), 3f, "", "", null, false, R.string.orn_frame_dashed),
        Spec("frame_dotted", "frame", "dots",
            intArrayOf(0xFFE8664D.toInt()), 4f, "", "", null, false, R.string.orn_frame_dotted),
        Spec("frame_stitched", "frame", "stitched",
            intArrayOf(0xFFC0553F.toInt(), 0xFFF4E7CC.toInt()), 7f, "", "", null, false, R.string.orn_frame_stitched),
        Spec("frame_soft_glow", "frame", "glow",
            intArrayOf(0xFF4C8DFF.toInt()), 3f, "", "", null, false, R.string.orn_frame_soft_glow),
        Spec("frame_dusk_gradient", "frame", "gradient",
            intArrayOf(0xFF5A6FD6.toInt(), 0xFFB04FB0.toInt(), 0xFFF07A8A.toInt()), 5f, "", "", null, false, R.string.orn_frame_dusk_gradient),
        Spec("frame_ocean_gradient", "frame", "gradient",
            intArrayOf(0xFF1FA3A8.toInt(), 0xFF3B7DDD.toInt()), 5f, "", "", null, false, R.string.orn_frame_ocean_gradient),
        Spec("frame_cyber_chamfer", "frame", "chamfer",
            intArrayOf(0xFF00E5FF.toInt(), 0xFFFF2BD6.toInt()), 3f, "", "", null, false, R.string.orn_frame_cyber_chamfer),
        Spec("frame_pixel_8bit", "frame", "pixel",
            intArrayOf(0xFF22B14C.toInt()), 6f, "", "", null, false, R.string.orn_frame_pixel_8bit),
        Spec("frame_deco_steps", "frame", "deco",
            intArrayOf(0xFFD9A21B.toInt(), 0xFFF4E3A0.toInt()), 3f, "", "", null, false, R.string.orn_frame_deco_steps),
        Spec("frame_rope", "frame", "rope",
            intArrayOf(0xFFB88A4A.toInt(), 0xFFE8D3A2.toInt()), 8f, "", "", null, false, R.string.orn_frame_rope),
        Spec("frame_gold_leaf", "frame", "metal",
            intArrayOf(0xFF8A5A00.toInt(), 0xFFE8B730.toInt(), 0xFFFFF0A0.toInt(), 0xFFD9A21B.toInt(), 0xFF8A5A00.toInt()),
            6f, "", "", null, false, R.string.orn_frame_gold_leaf),
        Spec("frame_silver_leaf", "frame", "metal",
            intArrayOf(0xFF5B6470.toInt(), 0xFFD8DEE6.toInt(), 0xFFFFFFFF.toInt(), 0xFF9AA3AE.toInt(), 0xFF5B6470.toInt()),
            6f, "", "", null, false, R.string.orn_frame_silver_leaf),
        Spec("frame_neon_pulse", "frame", "neon",
            intArrayOf(0xFF00E5FF.toInt(), 0xFFFF2BD6.toInt()), 3f, "", "", null, false, R.string.orn_frame_neon_pulse),
        Spec("frame_greek_key", "frame", "greek",
            intArrayOf(0xFFD9A21B.toInt(), 0xFF2E3550.toInt()), 14f, "", "", null, false, R.string.orn_frame_greek_key),
        Spec("frame_cross_stitch", "frame", "xstitch",
            intArrayOf(0xFFC0392B.toInt(), 0xFFF2E8D2.toInt()), 14f, "", "", null, false, R.string.orn_frame_cross_stitch),
        Spec("frame_ember", "frame", "ember",
            intArrayOf(0xFFFFD34D.toInt(), 0xFFF08A24.toInt(), 0xFFD1381F.toInt()), 5f, "", "", null, false, R.string.orn_frame_ember),
        Spec("frame_aurora", "frame", "conic_glow",
            intArrayOf(0xFF2FD7A0.toInt(), 0xFF3B8BFF.toInt(), 0xFFA259FF.toInt(), 0xFFE04FD0.toInt(), 0xFF2FD7A0.toInt()),
            5f, "", "", null, false, R.string.orn_frame_aurora),
        Spec("frame_prism", "frame", "conic",
            intArrayOf(0xFFFF4D4D.toInt(), 0xFFFFB02E.toInt(), 0xFFF4E04D.toInt(), 0xFF3DDC84.toInt(), 0xFF3B8BFF.toInt(), 0xFFA259FF.toInt(), 0xFFFF4D4D.toInt()),
            5f, "", "", null, false, R.string.orn_frame_prism),
        Spec("frame_royal_gems", "frame", "royal",
            intArrayOf(0xFF8A5A00.toInt(), 0xFFE8B730.toInt(), 0xFFFFF0A0.toInt(), 0xFFD9A21B.toInt(), 0xFF8A5A00.toInt()),
            7f, "", "", null, false, R.string.orn_frame_royal_gems),
        Spec("frame_cosmos", "frame", "cosmos",
            intArrayOf(0xFF4B2BC8.toInt(), 0xFF3B6BFF.toInt(), 0xFFE04FD0.toInt(), 0xFF4B2BC8.toInt()),
            6f, "", "", null, false, R.string.orn_frame_cosmos),
        // --- Avatar rings ---
        Spec("ring_slate", "avatar_ring", "solid", intArrayOf(0xFF6B7A90.toInt()), 0f, "", "", null, false, R.string.orn_ring_slate),
        Spec("ring_sky", "avatar_ring", "solid", intArrayOf(0xFF3B8BFF.toInt()), 0f, "", "", null, false, R.string.orn_ring_sky),
        Spec("ring_rose", "avatar_ring", "solid", intArrayOf(0xFFE0587E.toInt()), 0f, "", "", null, false, R.string.orn_ring_rose),
        Spec("ring_mint", "avatar_ring", "solid", intArrayOf(0xFF2DBE8C.toInt()), 0f, "", "", null, false, R.string.orn_ring_mint),
        Spec("ring_sun", "avatar_ring", "solid", intArrayOf(0xFFE8A33A.toInt()), 0f, "", "", null, false, R.string.orn_ring_sun),
        Spec("ring_double", "avatar_ring", "double", intArrayOf(0xFF1FA3A8.toInt()), 0f, "", "", null, false, R.string.orn_ring_double),
        Spec("ring_dashed", "avatar_ring", "dashed", intArrayOf(0xFF8A6BE0.toInt()), 0f, "", "", null, false, R.string.orn_ring_dashed),
        Spec("ring_dotted", "avatar_ring", "dots", intArrayOf(0xFFE8664D.toInt()), 0f, "", "", null, false, R.string.orn_ring_dotted),
        Spec("ring_stitched", "avatar_ring", "stitched", intArrayOf(0xFFC0553F.toInt(), 0xFFF4E7CC.toInt()), 0f, "", "", null, false, R.string.orn_ring_stitched),
        Spec("ring_sunset", "avatar_ring", "gradient",
            intArrayOf(0xFFE8553D.toInt(), 0xFFF29B2E.toInt(), 0xFFF7D156.toInt(), 0xFFF29B2E.toInt(), 0xFFE8553D.toInt()), 0f, "", "", null, false, R.string.orn_ring_sunset),
        Spec("ring_ocean", "avatar_ring", "gradient",
            intArrayOf(0xFF1B4FA8.toInt(), 0xFF2CB5D8.toInt(), 0xFF1FA38C.toInt(), 0xFF2CB5D8.toInt(), 0xFF1B4FA8.toInt()), 0f, "", "", null, false, R.string.orn_ring_ocean),
        Spec("ring_rope", "avatar_ring", "rope",
            intArrayOf(0xFFB88A4A.toInt(), 0xFFE8D3A2.toInt()), 0f, "", "", null, false, R.string.orn_ring_rope),
        Spec("ring_scallop", "avatar_ring", "scallop",
            intArrayOf(0xFFE6779A.toInt(), 0xFFF6C4D4.toInt()), 0f, "", "", null, false, R.string.orn_ring_scallop),
        Spec("ring_sunburst", "avatar_ring", "ticks",
            intArrayOf(0xFFE8A33A.toInt()), 0f, "", "", null, false, R.string.orn_ring_sunburst),
        Spec("ring_zigzag", "avatar_ring", "zigzag",
            intArrayOf(0xFFD1493F.toInt(), 0xFFF2E4C4.toInt()), 0f, "", "", null, false, R.string.orn_ring_zigzag),
        Spec("ring_gold", "avatar_ring", "metal",
            intArrayOf(0xFF8A5A00.toInt(), 0xFFE8B730.toInt(), 0xFFFFF0A0.toInt(), 0xFFD9A21B.toInt(), 0xFF8A5A00.toInt()), 0f, "", "", null, false, R.string.orn_ring_gold),
        Spec("ring_silver", "avatar_ring", "metal",
            intArrayOf(0xFF5B6470.toInt(), 0xFFD8DEE6.toInt(), 0xFFFFFFFF.toInt(), 0xFF9AA3AE.toInt(), 0xFF5B6470.toInt()), 0f, "", "", null, false, R.string.orn_ring_silver),
        Spec("ring_neon", "avatar_ring", "glow",
            intArrayOf(0xFF00E5FF.toInt(), 0xFFFF2BD6.toInt()), 0f, "", "", null, false, R.string.orn_ring_neon),
        Spec("ring_pearls", "avatar_ring", "pearls",
            intArrayOf(0xFFE9E1EE.toInt(), 0xFF6E5A8C.toInt()), 0f, "", "", null, false, R.string.orn_ring_pearls),
        Spec("ring_petals", "avatar_ring", "petals",
            intArrayOf(0xFFF29AB8.toInt(), 0xFFFFD6E3.toInt()), 0f, "", "", null, false, R.string.orn_ring_petals),
        Spec("ring_stars", "avatar_ring", "stars",
            intArrayOf(0xFF2B2F6B.toInt(), 0xFFFFD34D.toInt()), 0f, "", "", null, false, R.string.orn_ring_stars),
        Spec("ring_aurora", "avatar_ring", "gradient_glow",
            intArrayOf(0xFF2FD7A0.toInt(), 0xFF3B8BFF.toInt(), 0xFFA259FF.toInt(), 0xFFE04FD0.toInt(), 0xFF2FD7A0.toInt()), 0f, "", "", null, false, R.string.orn_ring_aurora),
        Spec("ring_ember", "avatar_ring", "flames",
            intArrayOf(0xFFD1381F.toInt(), 0xFFF08A24.toInt(), 0xFFFFD34D.toInt()), 0f, "", "", null, false, R.string.orn_ring_ember),
        Spec("ring_prism", "avatar_ring", "gradient",
            intArrayOf(0xFFFF4D4D.toInt(), 0xFFFFB02E.toInt(), 0xFFF4E04D.toInt(), 0xFF3DDC84.toInt(), 0xFF3B8BFF.toInt(), 0xFFA259FF.toInt(), 0xFFFF4D4D.toInt()), 0f, "", "", null, false, R.string.orn_ring_prism),
        Spec("ring_cosmos", "avatar_ring", "cosmos",
            intArrayOf(0xFF4B2BC8.toInt(), 0xFF3B6BFF.toInt(), 0xFFE04FD0.toInt(), 0xFF4B2BC8.toInt()), 0f, "", "", null, false, R.string.orn_ring_cosmos),
        Spec("ring_royal", "avatar_ring", "royal",
            intArrayOf(0xFF8A5A00.toInt(), 0xFFE8B730.toInt(), 0xFFFFF0A0.toInt(), 0xFFD9A21B.toInt(), 0xFF8A5A00.toInt()), 0f, "", "", null, false,
            R.string.orn_ring_royal),
        // --- Name inks ---
        Spec("ink_coral", "name_ink", "ink", intArrayOf(0xFFD9503F.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_coral),
        Spec("ink_ocean", "name_ink", "ink", intArrayOf(0xFF2F7FD8.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_ocean),
        Spec("ink_moss", "name_ink", "ink", intArrayOf(0xFF3E9B4F.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_moss),
        Spec("ink_amber", "name_ink", "ink", intArrayOf(0xFFBF7F0E.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_amber),
        Spec("ink_plum", "name_ink", "ink", intArrayOf(0xFFA04FC4.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_plum),
        Spec("ink_teal", "name_ink", "ink", intArrayOf(0xFF1C9C9A.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_teal),
        Spec("ink_sunset", "name_ink", "ink", intArrayOf(0xFFE0502F.toInt(), 0xFFC77A10.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_sunset),
        Spec("ink_lagoon", "name_ink", "ink", intArrayOf(0xFF16909A.toInt(), 0xFF3B7DDD.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_lagoon),
        Spec("ink_meadow", "name_ink", "ink", intArrayOf(0xFF2E9A52.toInt(), 0xFF5F9418.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_meadow),
        Spec("ink_berry", "name_ink", "ink", intArrayOf(0xFFC23B7A.toInt(), 0xFF7F4BC8.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_berry),
        Spec("ink_dusk", "name_ink", "ink", intArrayOf(0xFF5A6FD6.toInt(), 0xFFB04FB0.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_dusk),
        Spec("ink_aurora", "name_ink", "ink", intArrayOf(0xFF178A5A.toInt(), 0xFF3580F0.toInt(), 0xFFA259FF.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_aurora),
        Spec("ink_ember", "name_ink", "ink", intArrayOf(0xFFD1381F.toInt(), 0xFFF08A24.toInt(), 0xFFE5B030.toInt()), 0f, "linear", "", 0xFF4A1208.toInt(), false, R.string.orn_ink_ember),
        Spec("ink_glacier", "name_ink", "ink", intArrayOf(0xFF3F95D6.toInt(), 0xFF6CC8D4.toInt(), 0xFFA9D3F2.toInt()), 0f, "linear", "", 0xFF12315A.toInt(), false, R.string.orn_ink_glacier),
        Spec("ink_orchid", "name_ink", "ink", intArrayOf(0xFFC455B8.toInt(), 0xFF8A5BE0.toInt(), 0xFF4F7BE0.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_orchid),
        Spec("ink_jade", "name_ink", "ink", intArrayOf(0xFF1B8A63.toInt(), 0xFF4F9C34.toInt()), 0f, "linear", "", null, false, R.string.orn_ink_jade),
        Spec("ink_gold_leaf", "name_ink", "ink",
            intArrayOf(0xFF8A5A00.toInt(), 0xFFE8B730.toInt(), 0xFFFFF0A0.toInt(), 0xFFD9A21B.toInt(), 0xFF8A5A00.toInt()),
            0f, "linear", "v", 0xFF4A2E00.toInt(), true,
            R.string.orn_ink_gold_leaf),
        Spec("ink_silver_leaf", "name_ink", "ink",
            intArrayOf(0xFF5B6470.toInt(), 0xFFD8DEE6.toInt(), 0xFFFFFFFF.toInt(), 0xFF9AA3AE.toInt(), 0xFF5B6470.toInt()),
            0f, "linear", "v", 0xFF2E343B.toInt(), true,
            R.string.orn_ink_silver_leaf),
        Spec("ink_bronze", "name_ink", "ink",
            intArrayOf(0xFF6B3A17.toInt(), 0xFFC27A3A.toInt(), 0xFFF0B77A.toInt(), 0xFF9C5A25.toInt(), 0xFF6B3A17.toInt()),
            0f, "linear", "v", 0xFF3A1E0A.toInt(), true,
            R.string.orn_ink_bronze),
        Spec("ink_rose_gold", "name_ink", "ink",
            intArrayOf(0xFF9B4E55.toInt(), 0xFFE0A19B.toInt(), 0xFFFBE0D6.toInt(), 0xFFC17F7C.toInt(), 0xFF9B4E55.toInt()),
            0f, "linear", "v", 0xFF4F2326.toInt(), true,
            R.string.orn_ink_rose_gold),
        Spec("ink_neon_cyber", "name_ink", "ink", intArrayOf(0xFF00E5FF.toInt(), 0xFFFF2BD6.toInt()),
            0f, "linear", "", 0xFF0A0A25.toInt(), false, R.string.orn_ink_neon_cyber),
        Spec("ink_vapor", "name_ink", "ink", intArrayOf(0xFFFF71CE.toInt(), 0xFFB967FF.toInt(), 0xFF01CDFE.toInt()),
            0f, "linear", "", 0xFF2A1050.toInt(), false, R.string.orn_ink_vapor),
        Spec("ink_sakura", "name_ink", "ink", intArrayOf(0xFFF4A1C2.toInt(), 0xFFFBDDE8.toInt()),
            0f, "linear", "", 0xFF8F3A5C.toInt(), false, R.string.orn_ink_sakura),
        Spec("ink_mint_violet", "name_ink", "ink", intArrayOf(0xFF17D9A0.toInt(), 0xFF9945FF.toInt()),
            0f, "linear", "", 0xFF101030.toInt(), false, R.string.orn_ink_mint_violet),
        Spec("ink_holo", "name_ink", "ink", intArrayOf(), 0f, "cycle", "",
            0xFF1A1030.toInt(), false, R.string.orn_ink_holo),
        Spec("ink_prism", "name_ink", "ink",
            intArrayOf(0xFFFF4D4D.toInt(), 0xFFFFB02E.toInt(), 0xFFF4E04D.toInt(), 0xFF3DDC84.toInt(), 0xFF3B8BFF.toInt(), 0xFFA259FF.toInt()),
            0f, "linear", "", 0xFF14141F.toInt(), false, R.string.orn_ink_prism),
        Spec("ink_pride", "name_ink", "ink",
            intArrayOf(0xFFE40303.toInt(), 0xFFFF8C00.toInt(), 0xFFFFED00.toInt(), 0xFF008026.toInt(), 0xFF004DFF.toInt(), 0xFF750787.toInt()),
            0f, "bands", "v", 0xFF141420.toInt(), true,
            R.string.orn_ink_pride),
        Spec("ink_cosmos", "name_ink", "ink",
            intArrayOf(0xFF8F6BFF.toInt(), 0xFF4F86FF.toInt(), 0xFFF06AE0.toInt()),
            0f, "sparkle", "", 0xFF08061A.toInt(), false, R.string.orn_ink_cosmos),
        Spec("ink_solar", "name_ink", "ink",
            intArrayOf(0xFFFF5A36.toInt(), 0xFFFFB02E.toInt(), 0xFFFFF3B0.toInt(), 0xFFFFB02E.toInt(), 0xFFFF5A36.toInt()),
            0f, "glow", "", 0xFF4A1208.toInt(), false, R.string.orn_ink_solar),
    ).associateBy(Spec::id)

    /** The spec of a frame, ring or ink; null for art patterns and unknown ids. */
    fun spec(id: String): Spec? = SPECS[id]

    /**
     * Checks membership in ART_SET, a hash set copied from ART_IDS at initialization, so the
     * answer always agrees with ART_IDS and takes constant time on average. It does not consult
     * ART_LABEL or ART_TILE, so those two maps must be kept in step with ART_IDS for true here to
     * guarantee that tileRes and labelRes succeed. For example, isArt("art_plaid") is true, while
     * isArt("frame_rope") is false even though frame_rope is a known ornament; use spec for that
     * group. A caller can test isArt before tileRes to avoid the exception tileRes throws for
     * non-art ids.
     */
    fun isArt(id: String): Boolean = ART_SET.contains(id)

    /**
     * Resolves the string resource through labelRes and passes that resource id to tr, returning
     * whatever tr yields. It therefore works for frames, rings, inks and art patterns alike. It
     * inherits labelRes's failure: label("bogus") throws IllegalArgumentException with message
     * "ornament: bogus" before tr is ever called. The Spec field and the art map hold only
     * resource ids, so this is the path for turning an ornament id into displayable text. labelRes
     * is the variant to use where the raw resource id is wanted instead.
     */
    fun label(id: String): String = tr(labelRes(id))

    /**
     * Resolves the display-name resource with a two-stage lookup. The frame, ring and ink map is
     * searched first, then the art-pattern label map, and the lookup throws if neither has the id.
     * The shown ids never overlap between groups, since they use separate prefixes, so the order
     * only matters if one id were ever added to both; the Spec label would then win. Traces:
     * "ring_gold" is found in SPECS and returns R.string.orn_ring_gold. "art_halftone" misses
     * SPECS and returns R.string.orn_art_halftone from ART_LABEL. "art_unknown" misses both and
     * throws.
     */
    fun labelRes(id: String): Int {
        // Reading SPECS directly is equivalent to calling spec(id); a null here only means the id
        // is not a frame, ring or ink, and it may still be a valid art pattern. A Spec that is
        // found can still carry sparse data, such as an empty colour array (ink_holo, whose mode
        // is "cycle"), a null edge, or a thickness of 0 for every ring and ink. Code that reads
        // the other fields of the same Spec cannot assume a first colour stop or a non-null edge.
        val spec = SPECS[id]
        // The null check smart-casts spec to non-null, so the label field can be read without a
        // safe call. The check also keeps art ids from ever reaching the Spec path.
        if (spec != null) {
            // Returns the resource id stored in the Spec's label field, which is set in each Spec
            // constructor call in SPECS. No art map is consulted for these ids.
            return spec.label
        }
        // The Elvis operator turns a missing art label into an IllegalArgumentException whose
        // message carries the offending id, for example "ornament: art_missing". Null is never
        // returned, so callers of labelRes and label must pass only ids from the four lists, or
        // catch the exception. Art ids present in ART_IDS also need an ART_LABEL entry, or this
        // line throws for them.
        return ART_LABEL[id] ?: throw IllegalArgumentException("ornament: $id")
    }

    /**
     * Only art patterns have tiles. Frames, rings and inks are described by a Spec's style,
     * colours and thickness instead, and Spec has no tile field. The lookup throws rather than
     * returning null, so tileRes("frame_rope") fails with "art tile: frame_rope", and an art id
     * listed in ART_IDS but absent from ART_TILE fails the same way. Guarding with isArt avoids
     * the first case but not the second, so ART_IDS and ART_TILE must list the same ids.
     */
    fun tileRes(id: String): Int =
        ART_TILE[id] ?: throw IllegalArgumentException("art tile: $id")

    /**
     * Maps the slot strings stored in Spec.slot to their ordered id lists. For every shown Spec,
     * idsOfSlot(spec.slot) returns a list that contains that Spec's id. The list object itself is
     * returned, the same one held by FRAME_IDS, RING_IDS or INK_IDS, so its order is the
     * declaration order of that list. idsOfPref maps "decor_frame", "decor_ring" and "decor_ink"
     * to the same three lists. Art has no slot here: idsOfSlot("art") throws "ornament slot: art",
     * and callers wanting art ids must read ART_IDS directly.
     */
    fun idsOfSlot(slot: String): List<String> = when (slot) {
        "frame" -> FRAME_IDS
        "avatar_ring" -> RING_IDS
        "name_ink" -> INK_IDS
        else -> throw IllegalArgumentException("ornament slot: $slot")
    }

    /** Ids selectable under a decor preference key. */
    fun idsOfPref(key: String): List<String> = when (key) {
        "decor_frame" -> FRAME_IDS
        "decor_ring" -> RING_IDS
        "decor_ink" -> INK_IDS
        else -> throw IllegalArgumentException("ornament pref: $key")
    }

    /** Immutable description of one ornament. */
    class Spec(
        val id: String,
        /** "frame" | "avatar_ring" | "name_ink". */
        val slot: String,
        /** Renderer style. */
        val style: String,
        /** Colour stops (ARGB). */
        val colors: IntArray,
        /** Frame thickness; 0 for rings and inks. */
        val t: Float,
        /** Ink colouring mode: "linear", "cycle", "bands", "sparkle" or "glow"; "" otherwise. */
        val mode: String,
        /** "v" for vertical inks; "" otherwise. */
        val dir: String,
        /** Optional ARGB edge colour for inks; null when none. */
        val edge: Int?,
        /** Set for the metallic and pride inks. */
        val flip: Boolean,
        /** String resource of the display name. */
        val label: Int,
    )
}
