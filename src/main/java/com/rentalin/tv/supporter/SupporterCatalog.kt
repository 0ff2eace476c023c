/*
 * Holds the fixed lists of themes, avatars and backgrounds, each tagged with the tier that unlocks
 * it, and derives everything else from them. The option functions turn those lists into picker
 * rows for a SupporterState, labelling each row by comparing tiers. theme() resolves a theme id to
 * a catalog entry, builds a custom colour theme, or falls back to the first theme. required(),
 * valid() and effective() check a saved Appearance against the same lists. effective() swaps any
 * unknown or locked avatar, theme or background for "account", "phantom" or "plain".
 */
package com.rentalin.tv.supporter

import android.graphics.Color

/** The selectable themes, avatars, and backgrounds, with the tier each one
 *  needs.
 */
object SupporterCatalog {

    /**
     * Order matters: theme() falls back to themes[0], so "phantom" must stay first. Entries given
     * no tier take ThemeChoice's default of SUPPORTER. Only "aurora" and "ember" pass a second
     * colour, so only they have an end colour that differs from the start.
     */
    val themes = listOf(
        ThemeChoice("phantom", "Phantom Red", 0xFFD6192B.toInt(), tier = SupporterTier.FREE),
        ThemeChoice("arctic",  "Arctic",      0xFF247CA8.toInt(), tier = SupporterTier.FREE),
        ThemeChoice("jade",   "Jade",          0xFF187E63.toInt(), tier = SupporterTier.FREE),
        ThemeChoice("violet", "Violet",       0xFF7952C7.toInt(), tier = SupporterTier.FREE),
        ThemeChoice("rose",   "Rose",          0xFFB14372.toInt()),
        ThemeChoice("amber",  "Amber",         0xFF966813.toInt()),
        ThemeChoice("aurora", "Aurora",        0xFF326FC4.toInt(), 0xFF914DD0.toInt(), SupporterTier.PLUS),
        ThemeChoice("ember",  "Ember",         0xFFBB345E.toInt(), 0xFFB76827.toInt(), SupporterTier.PLUS),
    )

    /**
     * Lookups use firstOrNull on id, so ids must stay unique or later duplicates are never
     * reached. "account" is the avatar effective() falls back to, and avatarOptions relabels it
     * when there is no photo.
     */
    val avatars = listOf(
        AvatarChoice("account", "Account photo", 0xFFD6192B.toInt(), SupporterTier.FREE),
        AvatarChoice("ghost",     "Phantom",       0xFFD6192B.toInt(), SupporterTier.FREE),
        AvatarChoice("star",      "Astronaut",     0xFF7952C7.toInt()),
        AvatarChoice("orbit",     "Explorer",      0xFF247CA8.toInt()),
        AvatarChoice("cat",       "Night Cat",     0xFF187E63.toInt()),
        AvatarChoice("crown",     "Royal Fox",     0xFF966813.toInt()),
        AvatarChoice("spark",     "Robot",         0xFFB14372.toInt()),
        AvatarChoice("moon",      "Snow Owl",      0xFF435AA5.toInt()),
        AvatarChoice("bear",      "Bear",          0xFF435A45.toInt()),
        AvatarChoice("panda",     "Panda",          0xFF716657.toInt()),
        AvatarChoice("red_panda", "Red Panda",      0xFF3B5448.toInt()),
        AvatarChoice("dog",       "Retriever",      0xFF486B87.toInt()),
        AvatarChoice("rabbit",    "Rabbit",         0xFF8B6171.toInt()),
        AvatarChoice("tiger",     "Tiger",          0xFF967539.toInt()),
        AvatarChoice("penguin",   "Penguin",        0xFF356581.toInt()),
        AvatarChoice("dragon",    "Emerald Dragon", 0xFF626978.toInt(), SupporterTier.SUPPORTER),
        AvatarChoice("wolf",      "Silver Wolf",    0xFF626978.toInt(), SupporterTier.SUPPORTER),
        AvatarChoice("samurai",   "Samurai",        0xFF626978.toInt(), SupporterTier.SUPPORTER),
        AvatarChoice("inventor",  "Inventor",       0xFF626978.toInt(), SupporterTier.SUPPORTER),
        AvatarChoice("octopus",   "Sea Captain",    0xFF626978.toInt(), SupporterTier.SUPPORTER),
        AvatarChoice("lion",      "Celestial Lion", 0xFF626978.toInt(), SupporterTier.SUPPORTER),
        AvatarChoice("golem",     "Crystal Golem",  0xFF626978.toInt(), SupporterTier.PLUS),
        AvatarChoice("cyber",     "Cyberpunk",      0xFF626978.toInt(), SupporterTier.PLUS),
        AvatarChoice("phoenix",   "Phoenix",        0xFF626978.toInt(), SupporterTier.PLUS),
        AvatarChoice("stag",      "Forest Stag",    0xFF626978.toInt(), SupporterTier.PLUS),
        AvatarChoice("vampire",   "Vampire",        0xFF626978.toInt(), SupporterTier.PLUS),
        AvatarChoice("alien",     "Alien Diplomat", 0xFF626978.toInt(), SupporterTier.PLUS),
        AvatarChoice("nova",      "Nova",           0xFF326FC4.toInt(), SupporterTier.PLUS),
        AvatarChoice("eclipse",   "Eclipse",        0xFF914DD0.toInt(), SupporterTier.PLUS),
    )

    /**
     * "plain" is the background effective() falls back to, so it has to stay in this list and stay
     * FREE.
     */
    val backgrounds = listOf(
        BackgroundChoice("slate",  "Slate",  SupporterTier.FREE),
        BackgroundChoice("ocean",  "Ocean",  SupporterTier.FREE),
        BackgroundChoice("forest", "Forest", SupporterTier.FREE),
        BackgroundChoice("plain",  "Default", SupporterTier.FREE),
        BackgroundChoice("night",  "Nightfall"),
        BackgroundChoice("aurora", "Northern Lights"),
        BackgroundChoice("cinema", "Cinema"),
        BackgroundChoice("orbit",  "Deep Space"),
    )

    /** The picker rows of the profile screen, in catalog order. A choice the account's tier
     *  doesn't unlock names the tier it needs, e.g. "Emerald Dragon · Supporter". */
    fun themeOptions(state: SupporterState) = themes.map { SupporterOption(it.id, locked(it.label, it.tier, state)) }
    /**
     * Locks rows in the same way as themeOptions, through locked().
     */
    fun backgroundOptions(state: SupporterState) = backgrounds.map { SupporterOption(it.id, locked(it.label, it.tier, state)) }

    /** The avatar row; "account" shows the account photo only when the account has one. */
    fun avatarOptions(state: SupporterState): List<SupporterOption> = avatars.map {
        // A null or blank photo turns the label "Account photo" into "Account". The tier suffix is
        // still checked, but a FREE entry never gets one.
        SupporterOption(it.id, locked(if (it.id == "account" && state.photo.isNullOrBlank()) "Account" else it.label, it.tier, state))
    }

    /**
     * Tiers are compared by enum ordinal, and a choice is locked only when it needs a strictly
     * higher tier. For example, "aurora" needs PLUS (ordinal 2), and a SUPPORTER state (ordinal 1)
     * gives "Aurora · Supporter Plus", while a PLUS state shows just "Aurora". state.tier reads
     * the clock through tierAt, so the same state can produce different labels once verification
     * goes stale.
     */
    private fun locked(label: String, tier: SupporterTier, state: SupporterState) =
        if (tier.ordinal > state.tier.ordinal) "$label · ${tier.label}" else label

    /** Theme ids of the form `custom_RRGGBB`: a custom colour rather than a
     *  catalogue entry.
     */
    fun isCustom(id: String): Boolean = id.matches(Regex("^custom_[0-9A-Fa-f]{6}$"))

    /**
     * The catalog is checked first, then the custom form, and anything else resolves to themes[0].
     * substring(7) drops the seven characters of "custom_". For example, "custom_1a2b3c" becomes
     * the label "Custom #1A2B3C" with the colour parsed from "#1a2b3c".
     */
    fun theme(id: String): ThemeChoice =
        themes.firstOrNull { it.id == id }
            ?: if (isCustom(id)) {
                // No end or tier is passed here, so a custom theme has a single colour and the
                // default SUPPORTER tier. That makes required() report SUPPORTER for it, and
                // effective() keeps it only for SUPPORTER or PLUS.
                ThemeChoice(
                    id,
                    "Custom #${id.substring(7).uppercase()}",
                    Color.parseColor("#${id.substring(7)}"),
                )
            } else themes[0]

    /** The tier a saved appearance demands — whatever the most exclusive
     *  piece of it needs. */
    fun required(a: Appearance): SupporterTier = listOf(
        theme(a.theme).tier,
        avatars.firstOrNull { it.id == a.avatar }?.tier ?: SupporterTier.FREE,
        backgrounds.firstOrNull { it.id == a.background }?.tier ?: SupporterTier.FREE,
    ).maxBy { it.ordinal }

    /** Whether every id in `a` is one the catalogue knows. */
    fun valid(a: Appearance): Boolean =
        (themes.any { it.id == a.theme } || isCustom(a.theme)) &&
            avatars.any { it.id == a.avatar } &&
            backgrounds.any { it.id == a.background }

    /** Swaps any choice the tier doesn't unlock back to its free default.
     */
    fun effective(a: Appearance, t: SupporterTier): Appearance = Appearance(
        avatar = if (avatars.any { it.id == a.avatar && it.tier.ordinal <= t.ordinal }) a.avatar else "account",
        // Known or custom themes are kept only if their tier is unlocked.
        theme = if (
            (themes.any { it.id == a.theme } || isCustom(a.theme)) &&
            theme(a.theme).tier.ordinal <= t.ordinal
        ) a.theme else "phantom",
        background = if (backgrounds.any { it.id == a.background && it.tier.ordinal <= t.ordinal }) a.background else "plain",
    )
}
