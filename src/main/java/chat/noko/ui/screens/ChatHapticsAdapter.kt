/*
 * Implements ChatHaptics by passing each call, and the stream tick strength, unchanged to the
 * wrapped NokoHaptics.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatHaptics
import chat.noko.ui.platform.NokoHaptics

class ChatHapticsAdapter(private val haptics: NokoHaptics) : ChatHaptics {
    override fun tap() = haptics.tap()
    override fun streamTick(strength: Float) = haptics.streamTick(strength)
    override fun reject() = haptics.reject()
    override fun confirm() = haptics.confirm()
}
