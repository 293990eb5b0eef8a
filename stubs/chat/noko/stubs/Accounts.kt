// Stands in for the app's backend: accounts, token pairs (refresh and expiry), profile, sessions,
// passkeys, device links, the browser ("bridge") sign-in pages, usage, billing (always unpaid) and
// message reports. The passkey ceremonies are a plain stand-in: a credential is an id plus the
// client data naming the challenge the server issued; no signature is checked.
package chat.noko.stubs

import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class Account(val id: String, val handle: String?, var nickname: String?, val createdAt: String) {
    var tier = "free"
    var avatarKey: String? = null
    var avatarUrl: String? = null
    val badges = mutableListOf<String>()
    /** (name, kind, expires_at) */
    val entitlements = mutableListOf<Triple<String, String, String?>>()
    @Volatile var suspended = false
    var ageBracket: String? = null
    // Usage, counted from the inference requests served for this account.
    var window = -1L
    var week = -1L
    var costMicros = 0L
    var weeklyCostMicros = 0L
    var promptTokens = 0L
    var completionTokens = 0L
    var cachedTokens = 0L
}

internal class Sess(val id: String, val accountId: String, val userAgent: String, val ip: String, val createdAt: String) {
    @Volatile var lastSeen: String = createdAt
    @Volatile var refresh: String = ""
}

internal class Passkey(val id: String, val accountId: String, val name: String, val createdAt: String)

internal class Link(
    val deviceCode: String,
    val userCode: String,
    val kind: String,
    val userAgent: String,
    val ip: String,
    val createdAt: Instant,
    val nickname: String? = null,
    val ageBracket: String? = null,
    val accountId: String? = null,
) {
    @Volatile var status = "pending"
    @Volatile var approvedFor: String? = null
    @Volatile var consumed = false
    val expired get() = Instant.now().isAfter(createdAt.plusSeconds(LINK_TTL_SECONDS))
}

internal const val LINK_TTL_SECONDS = 300L
private const val WINDOW_SECONDS = 18_000L
private const val WEEK_SECONDS = 604_800L
private const val FREE_WINDOW_LIMIT_MICROS = 200_000L
private const val FREE_WEEK_LIMIT_MICROS = 1_000_000L

internal class Accounts(private val stub: StubBackend) {
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Sess>()
    /** access token -> (session id, expiry) */
    private val access = ConcurrentHashMap<String, Pair<String, Instant>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val passkeys = ConcurrentHashMap<String, Passkey>()
    /** challenge -> purpose ("login" or "register:<account id>") */
    private val challenges = ConcurrentHashMap<String, String>()
    /** signup id -> (nickname, age bracket, challenge) */
    private val signups = ConcurrentHashMap<String, Triple<String, String?, String>>()
    private val links = ConcurrentHashMap<String, Link>()

    fun nicknameOf(accountId: String): String = accounts[accountId]?.nickname ?: ""

    fun byHandle(handle: String): Account? = accounts.values.firstOrNull { it.handle == handle }
    private fun byNickname(nick: String): Account? = accounts.values.firstOrNull { it.nickname.equals(nick, ignoreCase = true) }

    private fun newAccount(handle: String?, nickname: String?): Account {
        val a = Account("u_" + stub.token(9), handle, nickname, stub.now())
        accounts[a.id] = a
        return a
    }

    // ---- tokens -----------------------------------------------------------------------------

    private fun issue(a: Account, r: StubRequest): JsonObject {
        if (a.suspended) throw StubError(403, "account_suspended", "This account is suspended")
        val s = Sess("s_" + stub.token(9), a.id, r.ex.requestHeaders.getFirst("User-Agent") ?: "", ip(r), stub.now())
        sessions[s.id] = s
        return buildJsonObject { put("user", userJson(a)); put("tokens", rotate(s)) }
    }

    private fun rotate(s: Sess): JsonObject {
        refreshTokens.remove(s.refresh)
        s.refresh = "rt_" + stub.token()
        refreshTokens[s.refresh] = s.id
        val at = "at_" + stub.token()
        val exp = Instant.now().plusSeconds(stub.accessTtlSeconds)
        access[at] = s.id to exp
        return buildJsonObject {
            put("access_token", at)
            put("refresh_token", s.refresh)
            put("access_expires_at", exp.toString())
        }
    }

    /** The session and account behind the request's bearer access token. */
    fun authed(r: StubRequest): Pair<Sess, Account> {
        val tok = r.bearer() ?: throw StubError(401, "unauthorized", "Missing access token")
        val (sid, exp) = access[tok] ?: throw StubError(401, "unauthorized", "Unknown access token")
        if (Instant.now().isAfter(exp)) throw StubError(401, "token_expired", "Access token expired")
        val s = sessions[sid] ?: throw StubError(401, "unauthorized", "Session revoked")
        val a = accounts[s.accountId] ?: throw StubError(401, "unauthorized", "Account deleted")
        if (a.suspended) throw StubError(403, "account_suspended", "This account is suspended")
        s.lastSeen = stub.now()
        return s to a
    }

    private fun ip(r: StubRequest) = r.ex.remoteAddress?.address?.hostAddress ?: ""

    fun userJson(a: Account) = buildJsonObject {
        put("id", a.id)
        put("nickname", a.nickname)
        put("tier", a.tier)
        put("avatar_url", a.avatarUrl)
        put("avatar_key", a.avatarKey)
        put("badges", jsonStrings(a.badges))
        put("entitlements", buildJsonArray {
            a.entitlements.forEach { (n, k, e) -> add(buildJsonObject { put("name", n); put("kind", k); put("expires_at", e) }) }
        })
        put("created_at", a.createdAt)
    }

    private fun envelope(a: Account) = buildJsonObject { put("user", userJson(a)) }

    // ---- passkey stand-in ------------------------------------------------------------------

    private fun challenge(purpose: String): String = stub.token().also { challenges[it] = purpose }

    /** Reads a credential: its id and the challenge named in its client data. */
    private fun credential(r: StubRequest, type: String): Pair<String, String> {
        val cred = r.json()
        val id = cred.s("id") ?: throw StubError(400, "bad_request", "Credential has no id")
        val resp = cred["response"] as? JsonObject ?: throw StubError(400, "bad_request", "Credential has no response")
        val cd = resp.s("clientDataJSON") ?: throw StubError(400, "bad_request", "Credential has no client data")
        val client = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(cd))).jsonObject }
            .getOrElse { throw StubError(400, "bad_request", "Client data is not JSON") }
        // A WebAuthn relying party also checks the client data's origin and verifies the
        // authenticator data and signature. This code reads only the ceremony type and the
        // challenge, so any credential carrying a known id and an issued challenge is accepted.
        if (client.s("type") != type) throw StubError(400, "bad_request", "Wrong ceremony type")
        return id to (client.s("challenge") ?: throw StubError(400, "bad_request", "Client data has no challenge"))
    }

    private fun creationOptions(challenge: String, userId: String, name: String) = buildJsonObject {
        put("challenge", challenge)
        put("rp", buildJsonObject { put("id", "localhost"); put("name", "Noko") })
        put("user", buildJsonObject { put("id", userId); put("name", name); put("displayName", name) })
        put("pubKeyCredParams", buildJsonArray { add(buildJsonObject { put("type", "public-key"); put("alg", -7) }) })
        put("timeout", 60000)
        put("attestation", "none")
    }

    private fun checkNickname(nick: String, self: Account? = null) {
        if (nick.isBlank() || nick.length > 32) throw StubError(400, "invalid_nickname", "Nicknames are 1 to 32 characters")
        val other = byNickname(nick)
        if (other != null && other !== self) throw StubError(409, "nickname_taken", "That nickname is taken")
    }

    // ---- device links and the browser pages --------------------------------------------------

    private fun startLink(r: StubRequest, kind: String, nickname: String? = null, age: String? = null, accountId: String? = null): JsonObject {
        val code = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[stub.random.nextInt(20)] }.joinToString("")
        val userCode = code.take(4) + "-" + code.drop(4)
        val link = Link(
            "dc_" + stub.token(), userCode, kind, r.ex.requestHeaders.getFirst("User-Agent") ?: "", ip(r), Instant.now(),
            nickname, age, accountId,
        )
        links[link.deviceCode] = link
        return buildJsonObject {
            put("device_code", link.deviceCode)
            put("user_code", userCode)
            put("url", "${stub.baseUrl}/bridge/$userCode")
            put("expires_in", LINK_TTL_SECONDS)
            put("interval", 2)
        }
    }

    private fun linkByUserCode(code: String): Link =
        links.values.firstOrNull { it.userCode.equals(code, ignoreCase = true) } ?: throw StubError(404, "not_found", "Unknown code")

    /** The page the program opens in a browser: completes a pending browser sign-in, sign-up or passkey add. */
    fun completeBridge(r: StubRequest): String {
        val link = runCatching { linkByUserCode(r.path.removePrefix("/bridge/")) }.getOrNull() ?: return "This link is not valid."
        if (link.expired) { link.status = "expired"; return "This link has expired." }
        if (link.status != "pending") return "This link was already used."
        when (link.kind) {
            "bridge-login" -> {
                val handle = r.q("handle") ?: "desktop"
                val a = byHandle(handle) ?: byNickname(handle) ?: newAccount(handle, handle)
                link.approvedFor = a.id; link.status = "approved"
                return "Signed in as ${a.nickname ?: a.id}. Return to Noko."
            }
            "bridge-signup" -> {
                val nick = link.nickname ?: ""
                if (byNickname(nick) != null) { link.status = "taken"; return "The nickname $nick is taken." }
                val a = newAccount(null, nick).also { it.ageBracket = link.ageBracket }
                addPasskey(a, "Browser passkey")
                link.approvedFor = a.id; link.status = "approved"
                return "Account $nick created. Return to Noko."
            }
            "passkey-bridge" -> {
                val a = accounts[link.accountId] ?: return "The account no longer exists."
                addPasskey(a, "Browser passkey")
                link.status = "approved"
                return "A passkey was added to ${a.nickname ?: a.id}."
            }
            else -> return "Enter the code ${link.userCode} on a device where you are signed in to Noko."
        }
    }

    private fun addPasskey(a: Account, name: String, id: String = "pk_" + stub.token(9)) {
        passkeys[id] = Passkey(id, a.id, name, stub.now())
    }

    // ---- usage -----------------------------------------------------------------------------

    /** Rejects inference when the account's window or weekly allowance is spent. */
    fun checkQuota(a: Account) = synchronized(a) {
        roll(a)
        if (a.tier != "premium" && (a.costMicros >= FREE_WINDOW_LIMIT_MICROS || a.weeklyCostMicros >= FREE_WEEK_LIMIT_MICROS))
            throw StubError(429, "quota_exceeded", "Usage limit reached. It resets with the next window.")
    }

    fun recordUsage(a: Account, prompt: Int, completion: Int, cached: Int, costMicros: Long) = synchronized(a) {
        roll(a)
        a.promptTokens += prompt; a.completionTokens += completion; a.cachedTokens += cached
        a.costMicros += costMicros; a.weeklyCostMicros += costMicros
    }

    private fun roll(a: Account) {
        val sec = Instant.now().epochSecond
        if (sec / WINDOW_SECONDS != a.window) { a.window = sec / WINDOW_SECONDS; a.costMicros = 0 }
        if (sec / WEEK_SECONDS != a.week) { a.week = sec / WEEK_SECONDS; a.weeklyCostMicros = 0 }
    }

    private fun usageJson(a: Account) = synchronized(a) {
        roll(a)
        val premium = a.tier == "premium"
        val limit = if (premium) FREE_WINDOW_LIMIT_MICROS * 10 else FREE_WINDOW_LIMIT_MICROS
        val weekLimit = if (premium) FREE_WEEK_LIMIT_MICROS * 10 else FREE_WEEK_LIMIT_MICROS
        buildJsonObject {
            put("tier", a.tier)
            put("cost_used_micros", a.costMicros)
            put("cost_limit_micros", limit)
            put("weekly_cost_used_micros", a.weeklyCostMicros)
            put("weekly_cost_limit_micros", weekLimit)
            put("credit_micros", 0)
            put("prompt_tokens", a.promptTokens)
            put("completion_tokens", a.completionTokens)
            put("cached_tokens", a.cachedTokens)
            put("bars", buildJsonArray {
                add(buildJsonObject { put("label", "window"); put("used_micros", a.costMicros); put("limit_micros", limit) })
                add(buildJsonObject { put("label", "week"); put("used_micros", a.weeklyCostMicros); put("limit_micros", weekLimit) })
            })
        }
    }

    // ---- routes ----------------------------------------------------------------------------

    fun handle(r: StubRequest) {
        val p = r.path
        val ex = r.ex
        when (r.method to p) {
            "POST" to "/v1/auth/dev/login" -> {
                val handle = r.str("handle").trim()
                if (handle.isEmpty()) throw StubError(400, "bad_request", "Handle is empty")
                val a = byHandle(handle) ?: newAccount(handle, handle.substringBefore('@'))
                stub.sendJson(ex, 200, issue(a, r))
            }
            "POST" to "/v1/auth/refresh" -> {
                val sid = refreshTokens[r.str("refreshToken")] ?: throw StubError(401, "invalid_refresh", "Refresh token is not valid")
                val s = sessions[sid] ?: throw StubError(401, "invalid_refresh", "Session revoked")
                val a = accounts[s.accountId] ?: throw StubError(401, "invalid_refresh", "Account deleted")
                if (a.suspended) throw StubError(403, "account_suspended", "This account is suspended")
                stub.sendJson(ex, 200, buildJsonObject { put("tokens", rotate(s)) })
            }
            "POST" to "/v1/auth/logout" -> {
                refreshTokens.remove(r.str("refreshToken"))?.let { revoke(it) }
                stub.ok(ex)
            }
            "POST" to "/v1/auth/passkey/login/begin" -> stub.sendText(ex, 200, "application/json", buildJsonObject {
                put("challenge", challenge("login"))
                put("rpId", "localhost")
                put("timeout", 60000)
                put("userVerification", "preferred")
                put("allowCredentials", buildJsonArray { })
            }.toString())
            "POST" to "/v1/auth/passkey/login/finish" -> {
                val (id, ch) = credential(r, "webauthn.get")
                if (challenges.remove(ch) != "login") throw StubError(401, "invalid_challenge", "The sign-in request expired")
                val pk = passkeys[id] ?: throw StubError(401, "unknown_credential", "This passkey is not registered")
                val a = accounts[pk.accountId] ?: throw StubError(401, "unknown_credential", "Account deleted")
                stub.sendJson(ex, 200, issue(a, r))
            }
            "POST" to "/v1/auth/passkey/signup/begin" -> {
                val body = r.json()
                val nick = body.s("nickname")?.trim() ?: throw StubError(400, "bad_request", "Missing field: nickname")
                checkNickname(nick)
                val signupId = "su_" + stub.token(9)
                val ch = stub.token()
                signups[signupId] = Triple(nick, body.s("age_bracket"), ch)
                stub.sendJson(ex, 200, buildJsonObject {
                    put("signup_id", signupId)
                    put("options", creationOptions(ch, signupId, nick))
                    put("challenge", ch)
                })
            }
            "POST" to "/v1/auth/passkey/signup/attest" -> { signupOf(r); stub.ok(ex) }
            "POST" to "/v1/auth/passkey/signup/finish" -> {
                val (nick, age, ch) = signupOf(r)
                val (id, got) = credential(r, "webauthn.create")
                if (got != ch) throw StubError(400, "invalid_challenge", "The sign-up request does not match")
                checkNickname(nick)
                signups.remove(r.q("signup_id"))
                val a = newAccount(null, nick).also { it.ageBracket = age }
                addPasskey(a, "Passkey", id)
                stub.sendJson(ex, 200, issue(a, r))
            }
            "POST" to "/v1/auth/passkey/signup/cancel" -> { r.q("signup_id")?.let { signups.remove(it) }; stub.ok(ex) }
            "POST" to "/v1/auth/device/start" -> stub.sendJson(ex, 200, startLink(r, "device"))
            "POST" to "/v1/auth/passkey/bridge-login/start" -> stub.sendJson(ex, 200, startLink(r, "bridge-login"))
            "POST" to "/v1/auth/passkey/bridge-signup/start" -> {
                val body = r.json()
                val nick = body.s("nickname")?.trim() ?: throw StubError(400, "bad_request", "Missing field: nickname")
                checkNickname(nick)
                stub.sendJson(ex, 200, startLink(r, "bridge-signup", nick, body.s("age_bracket")))
            }
            "POST" to "/v1/auth/device/token" -> {
                val link = links[r.str("deviceCode")] ?: throw StubError(404, "not_found", "Unknown device code")
                if (link.status == "pending" && link.expired) link.status = "expired"
                stub.sendJson(ex, 200, buildJsonObject {
                    put("status", link.status)
                    put("interval", 2)
                    val acc = link.approvedFor?.let { accounts[it] }
                    if (link.status == "approved" && acc != null && !link.consumed) {
                        link.consumed = true
                        val issued = issue(acc, r)
                        put("user", issued["user"]!!)
                        put("tokens", issued["tokens"]!!)
                    }
                })
            }
            "GET" to "/v1/me" -> stub.sendJson(ex, 200, userJson(authed(r).second))
            "DELETE" to "/v1/me" -> {
                val a = authed(r).second
                accounts.remove(a.id)
                sessions.values.filter { it.accountId == a.id }.forEach { revoke(it.id) }
                passkeys.values.removeIf { it.accountId == a.id }
                stub.catalogue.dropCreator(a.id)
                stub.ok(ex)
            }
            "POST" to "/v1/me/nickname" -> {
                val a = authed(r).second
                val nick = r.str("nickname").trim()
                checkNickname(nick, a)
                a.nickname = nick
                stub.sendJson(ex, 200, envelope(a))
            }
            "PUT" to "/v1/me/avatar" -> {
                val a = authed(r).second
                val type = r.contentType.substringBefore(';').trim()
                if (type !in setOf("image/jpeg", "image/png", "image/webp")) throw StubError(415, "unsupported_type", "Avatars are JPEG, PNG or WebP")
                if (r.body.isEmpty()) throw StubError(400, "bad_request", "Empty image")
                if (r.body.size > 5_000_000) throw StubError(413, "too_large", "Avatars are at most 5 MB")
                a.avatarKey?.let { stub.files.remove("avatars/$it") }
                val key = a.id + "-" + stub.token(6)
                stub.files["avatars/$key"] = type to r.body
                a.avatarKey = key
                a.avatarUrl = "${stub.baseUrl}/files/avatars/$key"
                stub.sendJson(ex, 200, envelope(a))
            }
            "DELETE" to "/v1/me/avatar" -> {
                val a = authed(r).second
                a.avatarKey?.let { stub.files.remove("avatars/$it") }
                a.avatarKey = null; a.avatarUrl = null
                stub.sendJson(ex, 200, envelope(a))
            }
            "GET" to "/v1/me/sessions" -> {
                val (cur, a) = authed(r)
                stub.sendJson(ex, 200, buildJsonObject {
                    put("sessions", buildJsonArray {
                        sessions.values.filter { it.accountId == a.id }.sortedBy { it.createdAt }.forEach { s ->
                            add(buildJsonObject {
                                put("id", s.id); put("user_agent", s.userAgent); put("ip", s.ip)
                                put("created_at", s.createdAt); put("last_seen_at", s.lastSeen); put("current", s.id == cur.id)
                            })
                        }
                    })
                })
            }
            "GET" to "/v1/me/passkeys" -> {
                val a = authed(r).second
                stub.sendJson(ex, 200, buildJsonObject {
                    put("passkeys", buildJsonArray {
                        passkeys.values.filter { it.accountId == a.id }.sortedBy { it.createdAt }.forEach { k ->
                            add(buildJsonObject { put("id", k.id); put("name", k.name); put("created_at", k.createdAt) })
                        }
                    })
                })
            }
            "POST" to "/v1/me/device/approve", "POST" to "/v1/me/device/deny" -> {
                val a = authed(r).second
                val link = linkByUserCode(r.str("userCode"))
                if (link.kind != "device") throw StubError(400, "bad_request", "This code is not a device code")
                if (link.expired) { link.status = "expired"; throw StubError(410, "expired", "This code has expired") }
                if (link.status != "pending") throw StubError(409, "already_used", "This code was already used")
                if (p.endsWith("approve")) { link.approvedFor = a.id; link.status = "approved" } else link.status = "denied"
                stub.ok(ex)
            }
            "POST" to "/v1/auth/passkey/register/begin" -> {
                val a = authed(r).second
                stub.sendText(ex, 200, "application/json", creationOptions(challenge("register:${a.id}"), a.id, a.nickname ?: a.id).toString())
            }
            "POST" to "/v1/auth/passkey/register/finish" -> {
                val a = authed(r).second
                val (id, ch) = credential(r, "webauthn.create")
                if (challenges.remove(ch) != "register:${a.id}") throw StubError(400, "invalid_challenge", "The registration request expired")
                addPasskey(a, "Passkey", id)
                stub.ok(ex)
            }
            "POST" to "/v1/auth/passkey/bridge/start" -> {
                val a = authed(r).second
                val started = startLink(r, "passkey-bridge", accountId = a.id)
                stub.sendJson(ex, 200, buildJsonObject { put("url", started["url"]!!); put("expires_in", LINK_TTL_SECONDS) })
            }
            "POST" to "/v1/report/message" -> {
                authed(r)
                val body = r.json()
                val reason = body.s("reason") ?: ""
                if (reason.isBlank()) throw StubError(400, "bad_request", "A reason is required")
                stub.messageReports += Triple(body.s("model") ?: "", body.s("content") ?: "", reason)
                stub.ok(ex)
            }
            "GET" to "/v1/usage" -> stub.sendJson(ex, 200, usageJson(authed(r).second))
            "POST" to "/v1/billing/trial/byok",
            "POST" to "/v1/billing/apple/verify",
            "POST" to "/v1/billing/google/verify" -> {
                authed(r)
                throw StubError(402, "payment_required", "Purchases and trials are not available on this machine")
            }
            "POST" to "/v1/billing/web/checkout" -> {
                authed(r)
                val product = r.str("product")
                stub.sendJson(ex, 200, buildJsonObject { put("url", "${stub.baseUrl}/billing/checkout?product=$product") })
            }
            "POST" to "/v1/billing/web/portal" -> {
                authed(r)
                stub.sendJson(ex, 200, buildJsonObject { put("url", "${stub.baseUrl}/billing/portal") })
            }
            else -> when {
                r.method == "DELETE" && p.startsWith("/v1/me/sessions/") -> {
                    val a = authed(r).second
                    val s = sessions[p.substringAfterLast('/')]?.takeIf { it.accountId == a.id } ?: throw StubError(404, "not_found", "No such session")
                    revoke(s.id)
                    stub.ok(ex)
                }
                r.method == "DELETE" && p.startsWith("/v1/me/passkeys/") -> {
                    val a = authed(r).second
                    val k = passkeys[p.substringAfterLast('/')]?.takeIf { it.accountId == a.id } ?: throw StubError(404, "not_found", "No such passkey")
                    passkeys.remove(k.id)
                    stub.ok(ex)
                }
                r.method == "GET" && p.startsWith("/v1/me/device/") -> {
                    authed(r)
                    val link = linkByUserCode(p.substringAfterLast('/'))
                    if (link.status == "pending" && link.expired) link.status = "expired"
                    stub.sendJson(ex, 200, buildJsonObject {
                        put("user_agent", link.userAgent); put("created_at", link.createdAt.toString()); put("status", link.status)
                        put("ip", link.ip); put("same_network", link.ip == ip(r))
                    })
                }
                else -> throw StubError(404, "not_found", "No route for ${r.method} $p")
            }
        }
    }

    private fun signupOf(r: StubRequest) =
        signups[r.q("signup_id") ?: ""] ?: throw StubError(404, "not_found", "Unknown sign-up")

    private fun revoke(sid: String) {
        val s = sessions.remove(sid) ?: return
        refreshTokens.remove(s.refresh)
        access.entries.removeIf { it.value.first == sid }
    }
}
