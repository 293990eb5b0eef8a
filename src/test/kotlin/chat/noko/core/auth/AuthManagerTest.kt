/*
 * Runs AuthManager, the process-wide sign-in state, against StubBackend. StubAuthenticator answers
 * the passkey prompts, and a plain HttpClient acts as the browser that opens approval URLs. Before
 * each test the server properties are set, then the manager is initialised and signed out, so
 * every test starts from SignedOut. The tests cover dev login at boot, passkey and browser sign-up
 * and sign-in, device-code linking, token refresh with forced sign-out, suspension, profile edits,
 * sessions and passkeys, usage caching, network errors, reports, checkout and where inference is
 * routed.
 */
package chat.noko.core.auth

import chat.noko.core.AgeBracket
import chat.noko.core.bootSecureInit
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ChatRequestMessage
import chat.noko.stubs.StubAuthenticator
import chat.noko.stubs.StubBackend
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class AuthManagerTest {
    private val stub = StubBackend().start()
    private val authenticator = StubAuthenticator()

    /**
     * The properties must be set before init and signOut, so both reach this test's server.
     */
    @BeforeTest fun signedOut() = runBlocking {
        System.setProperty("noko.api.server", stub.baseUrl)
        System.setProperty("noko.llm.base", stub.llmBase)
        AuthManager.init()
        AuthManager.signOut()
    }

    @AfterTest fun stop() = stub.stop()

    /** What a browser does with the URL the program shows. */
    private fun openInBrowser(url: String): String =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString()).body()

    /**
     * The cast fails unless the state is SignedIn, so it also checks that the user is signed in.
     */
    private fun user() = (AuthManager.state.value as AuthState.SignedIn).user

    @Test
    fun debugBootSignsInByDevLoginAndSignOutRevokesTheSession() = runBlocking {
        // Debug mode is on only for the boot call and is turned off again in finally, even if boot
        // throws.
        NokoConfig.install(isDebug = true, dbgDevLoginEmail = "dana@example.test")
        try { bootSecureInit() } finally { NokoConfig.install(isDebug = false) }
        assertEquals("dana", user().nickname)
        // The sealed session survives a restart.
        val id = user().id
        // Initialising again reads back the sealed session, giving the same user id.
        AuthManager.init()
        assertEquals(id, user().id)
        // Keeps the current access token to show, after sign-out, that the server no longer
        // accepts it.
        val refresh = AuthManager.ensureFreshAccess()!!
        AuthManager.signOut()
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
        assertFailsWith<AuthException> { AuthApi(stub.baseUrl).getMe(refresh) }
        // Makes Unit the last expression, so runBlocking returns Unit for the test.
        Unit
    }

    @Test
    fun passkeySignUpThenSignInOnThisDevice() = runBlocking {
        // The begin step returns the options the authenticator signs, and the finish step turns
        // its payload into the new user.
        val begun = AuthManager.passkeySignupBegin("Moth", AgeBracket.Adult)
        val created = authenticator.create(begun.options.toString()) as PasskeyResult.Success
        val id = AuthManager.passkeySignupFinish(begun.signupId, created.payloadJson).id
        AuthManager.signOut()
        val assertion = authenticator.get(AuthManager.passkeyLoginBegin()) as PasskeyResult.Success
        assertEquals(id, AuthManager.passkeyLoginFinish(assertion.payloadJson).id)
        assertEquals("Moth", user().nickname)
        // A second sign-up under the same nickname is refused up front.
        assertEquals(409, assertFailsWith<AuthException> { AuthManager.passkeySignupBegin("moth", null) }.httpStatus)
    }

    @Test
    fun browserSignInAndSignUpCompleteWhenTheUrlIsOpened() = runBlocking {
        val login = AuthManager.bridgeLoginStart()
        // The code stays pending until the browser opens the URL.
        assertEquals(DEVICE_STATUS_PENDING, AuthManager.devicePoll(login.device_code).status)
        openInBrowser(login.url)
        assertEquals(DEVICE_STATUS_APPROVED, AuthManager.devicePoll(login.device_code).status)
        assertEquals("desktop", user().nickname)
        AuthManager.signOut()
        val signup = AuthManager.bridgeSignupStart("Kestrel", AgeBracket.Teen)
        // Both sign-ups start, but the one completed first takes the name and the other polls as
        // "taken".
        val taken = AuthManager.bridgeSignupStart("Kestrel", AgeBracket.Teen)
        openInBrowser(signup.url)
        AuthManager.devicePoll(signup.device_code)
        assertEquals("Kestrel", user().nickname)
        openInBrowser(taken.url)
        assertEquals("taken", AuthManager.devicePoll(taken.device_code).status)
    }

    @Test
    fun deviceCodeIsApprovedBySignedInClientAndDenied() = runBlocking {
        val phone = AuthApi(stub.baseUrl)
        val phoneToken = phone.devLogin("phone-owner").tokens.access_token
        val start = AuthManager.deviceStart()
        // The signed-in client looks up the pending code by its short user_code before approving
        // it.
        assertEquals(DEVICE_STATUS_PENDING, phone.deviceInfo(phoneToken, start.user_code).status)
        phone.deviceApprove(phoneToken, start.user_code)
        AuthManager.devicePoll(start.device_code)
        assertEquals("phone-owner", user().nickname)
        // Now this client approves and denies other devices' codes.
        val other = phone.deviceStart()
        // Both clients reach the server from one host, so the code reports the same network.
        assertTrue(AuthManager.deviceLinkInfo(other.user_code).same_network)
        AuthManager.denyDeviceLink(other.user_code)
        assertEquals(DEVICE_STATUS_DENIED, phone.devicePoll(other.device_code).status)
        val third = phone.deviceStart()
        AuthManager.approveDeviceLink(third.user_code)
        assertEquals("phone-owner", phone.devicePoll(third.device_code).user?.nickname)
    }

    @Test
    fun expiringAccessIsRefreshedAndAFailedRefreshSignsOut() = runBlocking {
        // A 30-second lifetime makes ensureFreshAccess refresh at once, so the token changes.
        stub.accessTtlSeconds = 30
        AuthManager.devLogin("fresh")
        val first = (AuthManager.state.value as AuthState.SignedIn).accessToken
        val second = AuthManager.ensureFreshAccess()!!
        assertNotEquals(first, second)
        assertEquals("fresh", AuthApi(stub.baseUrl).getMe(second).nickname)
        // The session is revoked elsewhere: the next refresh fails and the app signs out.
        val api = AuthApi(stub.baseUrl)
        val other = api.devLogin("fresh").tokens.access_token
        // Another session revokes the first one listed, which is this app's, so the stored refresh
        // no longer works.
        val mine = api.listSessions(other).first().id
        api.revokeSession(other, mine)
        assertNull(AuthManager.ensureFreshAccess())
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
    }

    @Test
    fun unauthorizedIsRefreshedOnceAndSuspensionIsShown() = runBlocking {
        AuthManager.devLogin("rex")
        // A 401 triggers one refresh, reported as Refreshed.
        assertEquals(AuthFailureKind.Refreshed, reactToAuthFailure(AuthException("Sign-in expired", 401)))
        stub.suspendAccount("rex")
        // After suspension the next call throws, and the state stays Suspended until it is
        // dismissed.
        val e = assertFailsWith<AuthException> { AuthManager.fetchUsage(force = true) }
        assertEquals("Your account has been suspended", e.authErrorText())
        assertIs<AuthState.Suspended>(AuthManager.state.value)
        AuthManager.dismissSuspended()
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
    }

    @Test
    fun profileNicknameAvatarAndAccountDeletion() = runBlocking {
        // Another account claims this nickname first, so the later rename conflicts.
        AuthApi(stub.baseUrl).devLogin("taken-name")
        val id = AuthManager.devLogin("ivy").id
        assertEquals("Ivy B", AuthManager.setNickname("Ivy B").nickname)
        val conflict = assertFailsWith<AuthException> { AuthManager.setNickname("taken-name") }
        assertEquals(409, conflict.httpStatus)
        assertEquals("That nickname is taken", authErrorText(conflict))
        val withAvatar = AuthManager.uploadAvatar(byteArrayOf(9, 8, 7), "image/png")
        assertTrue(openInBrowser(withAvatar.avatar_url!!).isNotEmpty())
        assertNull(AuthManager.deleteAvatar().avatar_url)
        AuthManager.refreshProfile()
        assertEquals("Ivy B", user().nickname)
        AuthManager.deleteAccount()
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
        // Signing in again under the same name creates a new account with a different id.
        assertNotEquals(id, AuthManager.devLogin("ivy").id)
    }

    @Test
    fun sessionsAndPasskeysAreListedRevokedAndDeleted() = runBlocking {
        AuthManager.devLogin("sam")
        val otherDevice = AuthApi(stub.baseUrl).devLogin("sam").tokens.access_token
        val sessions = AuthManager.listSessions()
        assertEquals(2, sessions.size)
        // The last listed session is the other device's, so its token stops working.
        AuthManager.revokeSession(sessionId = sessions.last().id)
        assertEquals(1, AuthManager.listSessions().size)
        assertFailsWith<AuthException> { AuthApi(stub.baseUrl).getMe(otherDevice) }
        val created = authenticator.create(AuthManager.passkeyRegisterBegin()) as PasskeyResult.Success
        AuthManager.passkeyRegisterFinish(created.payloadJson)
        // Registering through the browser adds a second passkey next to the one created on the
        // device.
        openInBrowser(AuthManager.passkeyBridgeStart().url)
        val keys = AuthManager.listPasskeys()
        assertEquals(2, keys.size)
        AuthManager.deletePasskey(passkeyId = keys.first().id)
        assertEquals(1, AuthManager.listPasskeys().size)
    }

    @Test
    fun usageIsCountedFromServedRequestsAndCachedFor20Seconds() = runBlocking {
        AuthManager.devLogin("uma")
        assertEquals(0, AuthManager.fetchUsage().prompt_tokens)
        assertEquals(0, AuthManager.cachedUsage()?.prompt_tokens)
        val token = AuthManager.ensureFreshAccess()!!
        val session = ApiClient.configure(token, ApiContext.resolveFresh().baseUrl)
        ApiClient.streamChat(session, ChatRequest("stub/storyteller-small", listOf(ChatRequestMessage("user", "count these five words")))).toList()
        // Without force, the cached count of 0 is returned, and the served request shows only
        // after a forced fetch.
        assertEquals(0, AuthManager.fetchUsage().prompt_tokens)
        assertEquals(4, AuthManager.fetchUsage(force = true).prompt_tokens)
        AuthManager.invalidateUsageCache()
        assertNull(AuthManager.cachedUsage())
    }

    @Test
    fun unreachableServerGivesTheNetworkText() = runBlocking {
        // Points the server at a closed local port, so sign-in fails to connect and the state
        // stays SignedOut.
        System.setProperty("noko.api.server", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        val e = assertFailsWith<java.net.ConnectException> { AuthManager.devLogin("nobody") }
        assertEquals("The server is having trouble right now. Please try again later.", e.authErrorText())
        assertEquals(AuthState.SignedOut, AuthManager.state.value)
    }

    @Test
    fun reportsAMessage() = runBlocking {
        AuthManager.devLogin("rita")
        AuthManager.reportMessage(modelId = "stub/storyteller-small", reportedContent = "bad reply", reason = "harmful")
        // The server records each report as model, content and reason.
        assertEquals(Triple("stub/storyteller-small", "bad reply", "harmful"), stub.messageReports.single())
    }

    @Test
    fun checkoutAnswersUnpaidAndGrantsNothing() = runBlocking {
        AuthManager.devLogin("carl")
        assertTrue("not available" in openInBrowser(AuthManager.startCeCheckout()))
        assertTrue(openInBrowser(AuthManager.webPortalUrl()).isNotEmpty())
        // The trial is refused with 402 Payment Required, and hasByok stays false until the server
        // grants the entitlement and the profile is refreshed.
        assertEquals(402, assertFailsWith<AuthException> { AuthManager.startByokTrial() }.httpStatus)
        AuthManager.refreshProfile()
        assertTrue(!AuthManager.hasByok())
        stub.grantEntitlement("carl", ENTITLEMENT_BYOK)
        AuthManager.refreshProfile()
        assertTrue(AuthManager.hasByok())
    }

    @Test
    fun inferenceGoesThroughTheServerWhenSignedInElseToTheLocalProvider() = runBlocking {
        // Signed out, inference goes directly to the provider base. Signed in, it goes through the
        // server's inference path unless ceDirect is set.
        assertEquals(stub.llmBase, ApiContext.resolveFresh("sk-key").baseUrl)
        AuthManager.devLogin("pat")
        val resolved = ApiContext.resolveFresh("sk-key")
        assertTrue(resolved.viaServer)
        assertEquals(stub.baseUrl + "/v1/inference", resolved.baseUrl)
        assertEquals(stub.llmBase, ApiContext.resolveFresh("sk-key", ceDirect = true).baseUrl)
        assertEquals(stub.baseUrl, NokoConfig.apiServerBase)
    }
}
