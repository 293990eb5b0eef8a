/*
 * Maps a badge slug to its icon, name and description string resources, and its BadgeTone. Five
 * slugs are known. Any other value, including an empty string or a known slug in different case,
 * gets the question-mark icon and the unknown strings. Every result keeps the slug it was given,
 * so callers can still tell unknown badges apart.
 */
package chat.noko.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Handyman
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.WorkspacePremium
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_badge_beta_tester
import chat.noko.shared.resources.account_badge_beta_tester_desc
import chat.noko.shared.resources.account_badge_creator
import chat.noko.shared.resources.account_badge_creator_desc
import chat.noko.shared.resources.account_badge_halo
import chat.noko.shared.resources.account_badge_halo_desc
import chat.noko.shared.resources.account_badge_staff
import chat.noko.shared.resources.account_badge_staff_desc
import chat.noko.shared.resources.account_badge_trust_safety
import chat.noko.shared.resources.account_badge_trust_safety_desc
import chat.noko.shared.resources.account_badge_unknown
import chat.noko.shared.resources.account_badge_unknown_desc

/**
 * Matching is exact and case-sensitive, so "Staff" falls to the else branch. Trust-and-safety and
 * halo share PRIMARY, and staff alone uses ERROR. Creator shares SECONDARY with the unknown
 * fallback, so tone by itself cannot tell them apart. To add a badge, add a branch here and a name
 * and description resource pair.
 */
fun badgeVisual(slug: String): BadgeVisual =
    when (slug) {
        "trust_safety" -> BadgeVisual(
            slug = slug,
            icon = Icons.Rounded.VerifiedUser,
            nameRes = Res.string.account_badge_trust_safety,
            descriptionRes = Res.string.account_badge_trust_safety_desc,
            tone = BadgeTone.PRIMARY,
        )
        "halo" -> BadgeVisual(
            slug = slug,
            icon = Icons.Rounded.WorkspacePremium,
            nameRes = Res.string.account_badge_halo,
            descriptionRes = Res.string.account_badge_halo_desc,
            tone = BadgeTone.PRIMARY,
        )
        "staff" -> BadgeVisual(
            slug = slug,
            icon = Icons.Rounded.Handyman,
            nameRes = Res.string.account_badge_staff,
            descriptionRes = Res.string.account_badge_staff_desc,
            tone = BadgeTone.ERROR,
        )
        "creator" -> BadgeVisual(
            slug = slug,
            icon = Icons.Rounded.Brush,
            nameRes = Res.string.account_badge_creator,
            descriptionRes = Res.string.account_badge_creator_desc,
            tone = BadgeTone.SECONDARY,
        )
        "beta_tester" -> BadgeVisual(
            slug = slug,
            icon = Icons.Rounded.Science,
            nameRes = Res.string.account_badge_beta_tester,
            descriptionRes = Res.string.account_badge_beta_tester_desc,
            tone = BadgeTone.TERTIARY,
        )
        else -> BadgeVisual(
            slug = slug,
            icon = Icons.Rounded.QuestionMark,
            nameRes = Res.string.account_badge_unknown,
            descriptionRes = Res.string.account_badge_unknown_desc,
            tone = BadgeTone.SECONDARY,
        )
    }
