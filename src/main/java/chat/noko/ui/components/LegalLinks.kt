/*
 * Shows a full-width footer of four tonal link buttons, passed as the containers of
 * EqualWidthFlowRow. Each button takes a localized label and a URL constant. A click gives a
 * haptic tap and then hands the URL to the platform URL opener.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.shared.resources.*
import org.jetbrains.compose.resources.stringResource

@Composable
fun SettingsFooterLinks(modifier: Modifier = Modifier) {
    EqualWidthFlowRow(
        modifier = modifier.fillMaxWidth(),
        containers = {
            FooterLinkButton(stringResource(Res.string.settings_footer_country_uk), UKRAINIAN_SITE_URL)
            FooterLinkButton(stringResource(Res.string.settings_footer_support), SUPPORT_URL)
            FooterLinkButton(stringResource(Res.string.settings_footer_privacy), PRIVACY_URL)
            FooterLinkButton(stringResource(Res.string.settings_footer_terms), TERMS_URL)
        },
    )
}

@Composable
private fun FooterLinkButton(label: String, url: String) {
    val haptics = rememberNokoHaptics()
    val urlOpener = rememberUrlOpener()
    // Keyed on haptics, urlOpener and url, so recompositions reuse one click lambda until any of
    // them changes.
    val handleClick = remember(haptics, urlOpener, url) {
        {
            // The tap runs before the URL is opened, so the feedback comes at the moment of the
            // click.
            haptics.tap()
            urlOpener.open(url)
        }
    }
    // A minimum height of 48dp keeps the button tall even when its label is short.
    FilledTonalButton(
        modifier = Modifier.heightIn(min = 48.dp),
        onClick = handleClick,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}
