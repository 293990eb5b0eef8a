package chat.noko.core.billing

/**
 * The ways a purchase or checkout can fail.
 */
enum class PurchaseError { CANCELLED, PENDING, UNAVAILABLE, PAYMENT_DECLINED, INELIGIBLE, FAILED }
