package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.core.auth.AuthUser
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_current_plan
import chat.noko.shared.resources.billing_manage_subscription
import chat.noko.shared.resources.billing_plan_halo
import chat.noko.shared.resources.billing_plan_title
import chat.noko.shared.resources.billing_portal_error
import chat.noko.shared.resources.billing_premium_active
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PlanCard(
	user: AuthUser,
	reduceMotion: Boolean,
) {
	val planLabel = stringResource(Res.string.billing_plan_halo)

			// --- Plan card ---
			NokoSectionCard {
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.SpaceBetween,
						verticalAlignment = Alignment.CenterVertically,
					) {
						Text(
							text = stringResource(Res.string.billing_plan_title),
							style = MaterialTheme.typography.titleMedium,
						)
						// Display-only chip: it is disabled, and the disabled colors are set so it
						// reads as a normal label rather than greyed out.
						AssistChip(
							onClick = {},
							enabled = false,
							label = { Text(stringResource(Res.string.billing_current_plan, planLabel)) },
							colors = AssistChipDefaults.assistChipColors(
								disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
								disabledLabelColor = MaterialTheme.colorScheme.onSurface,
							),
						)
					}

					Text(
						text = stringResource(Res.string.billing_premium_active),
						style = MaterialTheme.typography.bodyMedium,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
					)

					// Platform-aware "Manage subscription" affordance.
					// - Android: deep-link to the Google Play subscriptions page
					//   for this subscription.
					// - iOS: deep-link to Apple's App Store subscriptions page.
					// - Web rail: request a customer portal session and open it.
					val urlOpener = rememberUrlOpener()
					val scope = rememberCoroutineScope()
					var portalBusy by remember { mutableStateOf(false) }
					var portalError by remember { mutableStateOf(false) }
					// Web rail is checked first, so it wins over the platform checks; a null URL
					// here means either the portal flow or, on other platforms, a disabled button.
					val manageUrl = when {
						getWebRail() -> null
						PlatformInfo.isAndroid -> "https://play.google.com/store/account/subscriptions?sku=chat.noko.halo.monthly&package=chat.noko"
						PlatformInfo.isIos -> "https://apps.apple.com/account/subscriptions"
						else -> null
					}
					val manageHaptics = rememberNokoHaptics()
					OutlinedButton(
						onClick = {
							manageHaptics.tap()
							if (manageUrl != null) {
								urlOpener.open(manageUrl)
							} else if (getWebRail() && !portalBusy) {
								// Set before launching so a second tap while the request runs is
								// ignored, alongside the disabled button.
								portalBusy = true
								// Clears any earlier failure so a retry starts without the old
								// error text.
								portalError = false
								scope.launch {
									try {
										// The portal session is given the API base URL as its
										// return address.
										val returnUrl = chat.noko.api.runtime.ApiConfig.apiBaseUrl()
										val result = chat.noko.api.runtime.RuntimeServices.apiClient.createPortalSession(returnUrl)
										urlOpener.open(result.url)
									} catch (e: Exception) {
										portalError = true
									} finally {
										portalBusy = false
									}
								}
							}
						},
						enabled = (manageUrl != null || getWebRail()) && !portalBusy,
						modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
					) {
						Text(stringResource(chat.noko.shared.resources.Res.string.billing_manage_subscription))
					}
					if (portalError) {
						NokoErrorText(stringResource(Res.string.billing_portal_error))
					}
			}
}
