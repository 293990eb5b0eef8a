package chat.noko.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Apple StoreKit 2 signed transaction sent for verification. */
@Serializable
data class AppleVerifyRequest(@SerialName("signedTransaction") val signedTransaction: String)

/** Google Play purchase sent for verification. */
@Serializable
data class GoogleVerifyRequest(val purchaseToken: String, val productId: String)

/** Answer of a purchase verification. */
@Serializable
data class BillingVerifyResponse(val ok: Boolean = false, val tier: String? = null)

/** Answer of a credit-pack verification. */
@Serializable
data class CreditVerifyResponse(
    val ok: Boolean = false,
    @SerialName("credit_micros") val creditMicros: Long = 0,
)

/** Answer of GET /v1/app/version. */
@Serializable
data class AppVersionManifest(
    val latest: String = "",
    @SerialName("min_supported") val minSupported: String = "",
    val url: String = "",
    /** Set when the server retires this app altogether. */
    val sunset: Boolean = false,
)
