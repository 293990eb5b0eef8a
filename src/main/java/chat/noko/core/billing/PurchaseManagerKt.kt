@file:JvmName("PurchaseManagerKt")

package chat.noko.core.billing

import chat.noko.core.auth.AuthException
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo

// ── Product ids ─────────────────────────────────────────────────────────────────────────────────

const val HALO_PRODUCT_ID = "chat.noko.halo.monthly"
const val CE_PRODUCT_ID = "chat.noko.ce"
const val CREDIT_PRODUCT_SMALL = "chat.noko.credits.small"
const val CREDIT_PRODUCT_LARGE = "chat.noko.credits.large"
/**
 * Lists both credit pack ids, small then large; a new pack id must be added here as well.
 */
val CREDIT_PRODUCT_IDS = listOf(CREDIT_PRODUCT_SMALL, CREDIT_PRODUCT_LARGE)

/** The `product` values used for web checkout. */
const val WEB_PRODUCT_CE = "ce"
/**
 * These are web checkout values, not store product ids, so they must not be mixed with the ids
 * above.
 */
const val WEB_PRODUCT_HALO = "halo"

// ── Manage subscription URLs ────────────────────────────────────────────────────────────────────
// The Play URL opens the app's own subscription page (sku+package params).

const val PLAY_SUBSCRIPTION_URL =
    "https://play.google.com/store/account/subscriptions?sku=$HALO_PRODUCT_ID&package=chat.noko"

/**
 * Opens the general subscriptions page, with no product or app parameters.
 */
const val APPLE_SUBSCRIPTION_URL = "https://apps.apple.com/account/subscriptions"

/** The Play store listing. */
const val PLAY_LISTING_URL = "https://play.google.com/store/apps/details?id=chat.noko"

// ── Distribution module ─────────────────────────────────────────────────────────────────────────
// Store distribution means the Play build or iOS.

fun isStoreDistribution(): Boolean = NokoConfig.isPlayDistribution || PlatformInfo.isIos

/** Maps a web-checkout failure to a [PurchaseError]: an [AuthException] with HTTP 501 reads
 *  [PurchaseError.UNAVAILABLE]; anything else reads a generic [PurchaseError.FAILED]. */
fun webCheckoutError(t: Throwable): PurchaseError =
    if ((t as? AuthException)?.httpStatus == 501) PurchaseError.UNAVAILABLE else PurchaseError.FAILED
