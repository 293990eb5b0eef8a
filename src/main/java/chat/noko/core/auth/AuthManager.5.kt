package chat.noko.core.auth

// Verification flows for Apple and Google purchases and credits: obtain a token and
// API client, call the server, then refresh the profile or usage.
object AuthManager {
    @Volatile
    private var api: AuthApi? = null

    suspend fun verifyApplePurchase(signedTransaction: String) {
        // The token is obtained before the API client, and the profile refresh runs only if the
        // server call returns without throwing.
        val token = requireToken()
        requireApi().verifyApplePurchase(token, signedTransaction)
        refreshProfile()
    }

    suspend fun verifyAppleCredit(signedTransaction: String) {
        val token = requireToken()
        requireApi().verifyAppleCredit(token, signedTransaction)
        // Credits change usage rather than the profile, so usage is re-fetched with force = true
        // to bypass any cached value right after the server accepts the transaction.
        fetchUsage(force = true)
    }

    suspend fun verifyGooglePurchase(purchaseToken: String, productId: String) {
        val token = requireToken()
        requireApi().verifyGooglePurchase(token, purchaseToken, productId)
        refreshProfile()
    }

    suspend fun verifyGoogleCredit(purchaseToken: String, productId: String) {
        val token = requireToken()
        requireApi().verifyGoogleCredit(token, purchaseToken, productId)
        fetchUsage(force = true)
    }

}
