package chat.noko.ui.screens

import chat.noko.ui.motion.NokoPaneMotion

/** Navigates the panes to [target] and retains [previousTarget], if there is one. */
internal fun settingsPaneNavigate(
    paneSlots: SettingsPaneSlots,
    target: SettingsPaneTarget,
    paneMotion: NokoPaneMotion,
    previousTarget: SettingsPaneTarget?,
) {
    // The target is navigated to first, then the previous target is retained afterwards so it
    // stays kept alongside the new one; with no previous target, nothing is retained.
    paneSlots.navigateTo(target = target, motion = paneMotion)
    previousTarget?.let { paneSlots.retain(it, paneMotion) }
}
