package chat.noko.core.auth

import kotlinx.serialization.Serializable

// en: Wraps the user as `{ "user": {...} }`.
// ko: 사용자를 `{ "user": {...} }` 형태로 감싼다.
@Serializable
internal data class UserEnvelope(
    val user: AuthUser,
)
