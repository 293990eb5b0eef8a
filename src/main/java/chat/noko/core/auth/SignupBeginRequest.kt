package chat.noko.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// en: Signup begin body: nickname + optional age bracket.
// ko: 회원가입 시작 요청 바디: nickname + 선택 연령 구간.
@Serializable
data class SignupBeginRequest(
    val nickname: String,
    @SerialName("age_bracket") val ageBracket: String? = null,
)
