package chat.noko.core.auth

import kotlinx.serialization.Serializable

// en: Web checkout request body carrying the product.
// ko: 웹 결제 요청 바디.
@Serializable
internal data class WebCheckoutRequest(
    val product: String,
)
