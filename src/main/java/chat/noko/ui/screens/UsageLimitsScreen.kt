package chat.noko.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.AuthUser
import chat.noko.core.auth.UsageSnapshot
import chat.noko.core.auth.authErrorText
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome
import chat.noko.core.billing.isStoreDistribution
import chat.noko.core.billing.webCheckoutError
import androidx.compose.runtime.rememberUpdatedState
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_credits_balance
import chat.noko.shared.resources.billing_credits_body
import chat.noko.shared.resources.billing_credits_pack_large
import chat.noko.shared.resources.billing_credits_pack_small
import chat.noko.shared.resources.billing_credits_title
import chat.noko.shared.resources.billing_current_plan
import chat.noko.shared.resources.billing_manage_subscription
import chat.noko.shared.resources.billing_plan_halo
import chat.noko.shared.resources.billing_plan_title
import chat.noko.shared.resources.billing_portal_error
import chat.noko.shared.resources.billing_premium_active
import chat.noko.shared.resources.billing_purchase_declined
import chat.noko.shared.resources.billing_purchase_failed
import chat.noko.shared.resources.billing_purchase_in_progress
import chat.noko.shared.resources.billing_purchase_ineligible
import chat.noko.shared.resources.billing_purchase_pending
import chat.noko.shared.resources.billing_purchase_unavailable
import chat.noko.shared.resources.billing_suspended_body
import chat.noko.shared.resources.billing_upsell_body
import chat.noko.shared.resources.billing_upsell_cta
import chat.noko.shared.resources.billing_upsell_headline
import chat.noko.shared.resources.common_percent
import chat.noko.shared.resources.noko_mark
import chat.noko.shared.resources.settings_account_billing
import chat.noko.shared.resources.settings_account_usage
import chat.noko.shared.resources.settings_account_usage_split
import chat.noko.shared.resources.settings_account_usage_split_cached
import chat.noko.shared.resources.settings_account_usage_full_detail
import chat.noko.shared.resources.settings_account_usage_status_critical
import chat.noko.shared.resources.settings_account_usage_status_full
import chat.noko.shared.resources.settings_account_usage_status_low
import chat.noko.shared.resources.settings_account_usage_status_plenty
import chat.noko.shared.resources.settings_account_usage_total
import chat.noko.shared.resources.settings_account_usage_weekly
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.NokoUsageBar
import chat.noko.ui.components.NokoUsageMeter
import chat.noko.ui.components.SparkleFloatLayer
import chat.noko.ui.components.StarField
import chat.noko.ui.components.WebCheckoutWaitingRow
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoConnectedButtonShapes
import chat.noko.ui.components.pollWebCheckout
import chat.noko.ui.components.rememberMascotFloat
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoMotionSpeed
import chat.noko.ui.motion.rememberHeadlineShimmer
import chat.noko.ui.motion.rememberStarTrailsRotation
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.UrlOpener
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.theme.nokoBrandPurple
import chat.noko.ui.theme.nokoCardShape
import chat.noko.ui.util.accountPlanLabel
import chat.noko.ui.util.formatTokens
import chat.noko.ui.util.isPremiumTier
import chat.noko.ui.util.MIN_VIABLE_REMAINING_MICROS
import chat.noko.ui.util.NAV_LOAD_DEFER_MS
import chat.noko.ui.util.rememberQuotaResetCountdown
import chat.noko.ui.util.rememberQuotaResetDuration
import chat.noko.ui.util.remainingWithCreditsMicros
import chat.noko.ui.util.weeklyRemainingWithCreditsMicros
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Micro-units in one credit.
private const val MICROS_PER_CREDIT = 10_000L

// Hero card colours, starting from the brand purple.
private val HeroTop = nokoBrandPurple
private val HeroBottom = Color(0xFF4630B8)
private val HaloGlow = Color(0xFFEDE7FF)
private val HeadlineBase = Color(0xFFD8CCFF)
private val HeroError = Color(0xFFFFB4AB)

@Composable
fun UsageLimitsScreen(onBack: () -> Unit) {
    val authState by AuthManager.state.collectAsState()
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)

    val signedInUser = (authState as? AuthState.SignedIn)?.user
    // Re-fetch whenever the signed-in account changes.
    val userKey = signedInUser?.id
    val currentUser = (authState as? AuthState.SignedIn)?.user

    // Seed from the cached snapshot so a warm open paints instantly.
    val seeded = remember(userKey) { AuthManager.cachedUsage() }
    // Keying on userKey resets the snapshot, error and loading flag when the account changes, so
    // one user's usage never shows under another.
    val snapshotState = remember(userKey) { mutableStateOf(seeded) }
    var snapshot by snapshotState
    val errorState = remember(userKey) { mutableStateOf<String?>(null) }
    var error by errorState
    // The spinner shows only when there is no cached snapshot to paint.
    val loadingState = remember(userKey) { mutableStateOf(seeded == null) }
    var loading by loadingState
    // True while the account has a suspended subscription.
    val suspendedSubState = remember { mutableStateOf(false) }
    var suspendedSub by suspendedSubState
    val reduceMotionState = rememberUpdatedState(reduceMotion)

    // Unit key: this check runs once while the screen stays composed, not again per account.
    LaunchedEffect(Unit) { suspendedSub = PurchaseManager.hasSuspendedSubscription() }

    // A new userKey cancels the running fetch, including its delay, and starts another.
    LaunchedEffect(userKey) {
        // Signed out, there is nothing to fetch, so clear the spinner and stop.
        if (userKey == null) {
            loading = false
            return@LaunchedEffect
        }
        // A painted snapshot stays visible while it refreshes, with no spinner over it.
        if (snapshot == null) loading = true
        error = null
        // Brief delay before fetching fresh usage.
        delay(NAV_LOAD_DEFER_MS)
        try {
            snapshot = AuthManager.fetchUsage()
        } catch (e: Throwable) {
            // Keep what painted; only an empty screen shows the error.
            if (snapshot == null) {
                error = authErrorText(e)
            }
        } finally {
            // Clears the spinner on success, failure or cancellation alike.
            loading = false
        }
    }

    NokoScreenScaffold(
        title = stringResource(Res.string.settings_account_billing),
        onBack = onBack,
    ) { paddingValues ->
        UsageLimitsScreenContent(
            currentUser = currentUser, snapshot = snapshotState, suspendedSub = suspendedSubState, reduceMotion = reduceMotionState, loading = loadingState, error = errorState, padding = paddingValues
        )
    }
}

/** True when in-app purchases are unsupported and this is not a store
 distribution build. */
private val webRail get() = !PurchaseManager.isSupported && !isStoreDistribution()

/**
 * Any error not matched above falls back to the generic failure message, so the when stays
 * exhaustive without listing every error case.
 */
private fun purchaseFailureRes(error: PurchaseError): StringResource = when (error) {
    PurchaseError.PAYMENT_DECLINED -> Res.string.billing_purchase_declined
    PurchaseError.INELIGIBLE -> Res.string.billing_purchase_ineligible
    PurchaseError.PENDING -> Res.string.billing_purchase_pending
    PurchaseError.UNAVAILABLE -> Res.string.billing_purchase_unavailable
    else -> Res.string.billing_purchase_failed
}

@Composable
private fun PurchaseFailureText(error: PurchaseError, softColor: Color, errorColor: Color) {
    Text(
        text = stringResource(purchaseFailureRes(error)),
        // A pending purchase is not a real failure, so it gets the softer colour.
        color = if (error == PurchaseError.PENDING) softColor else errorColor,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SuspendedSubscriptionCard() {
    val urlOpener = rememberUrlOpener()
    // The error container colour spans the full width, so the suspended state stands out from
    // ordinary cards.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = nokoCardShape,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        SuspendedSubscriptionCardContent(urlOpener)
    }
}

@Composable
private fun CreditsCard(creditMicros: Long?, loading: Boolean, onPurchased: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    val urlOpener = rememberUrlOpener()
    val pricesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val purchasingIdState = remember { mutableStateOf<String?>(null) }
    val failedErrorState = remember { mutableStateOf<PurchaseError?>(null) }
    val pollingState = remember { mutableStateOf(false) }
    val pollBaselineState = remember { mutableStateOf(0L) }
    // Runs once while the card stays composed; where purchases are unsupported the price map stays
    // empty.
    LaunchedEffect(Unit) {
        if (PurchaseManager.isSupported) {
            pricesState.value = PurchaseManager.creditPackPrices()
        }
    }
    // Reading the flag through a delegate keys the effect below on it, so each change restarts
    // that effect and cancels any poll still running.
    val polling by pollingState
    // While a web checkout is pending, poll until it lands, then stop polling and report
    // the purchase if it went through.
    LaunchedEffect(polling) {
        if (!pollingState.value) return@LaunchedEffect
        val landed = pollWebCheckout { awaitCreditsLanded(pollBaselineState) }
        pollingState.value = false
        if (landed) onPurchased()
    }
    NokoSectionCard { CreditsCardContent(creditMicros, loading, scope, onPurchased, urlOpener, pricesState, purchasingIdState, pollingState, failedErrorState, pollBaselineState) }
}

/**
 * Halo upsell card: a full-width, transparent surface with 12dp rounded corners. Its content
 * shows [planLabel] and follows [reduceMotion].
 */
@Composable
private fun HaloUpsellCard(planLabel: String, reduceMotion: Boolean) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = Color.Transparent,
    ) {
        // Arguments go in the order (reduceMotion, planLabel), which is the reverse of this
        // function's parameters.
        HaloUpsellCardContent(reduceMotion, planLabel)
    }
}

/**
 * Canvas of 48 shooting stars. The stars are generated once with a randomly seeded [Random] and
 * drawn with the angle from [rememberStarTrailsRotation], which only animates when [reduceMotion]
 * is off. The star set is remembered without keys, so it stays stable for the composable's lifetime.
 */
@Composable
private fun StarTrails(reduceMotion: Boolean, modifier: Modifier = Modifier) {
    // 48 stars generated once from a random seed; remembered without keys so the field never jumps.
    val stars = remember {
        val rng = Random(Random.nextInt())
        List(48) {
            // Each star gets speed 0.9 to 1.9, a trail length of 8 to 16, and opacity 0.4 to 1.0.
            TrailStar(
                angle = rng.nextFloat() * 360f,
                radius = 0.9f + rng.nextFloat() * 1.0f,
                sweep = 8f + rng.nextFloat() * 8f,
                glow = 0.4f + rng.nextFloat() * 0.6f,
            )
        }
    }
    val t = rememberStarTrailsRotation(active = !reduceMotion)
    Canvas(modifier = modifier, onDraw = starTrails(t, stars))
}

/**
 * The headline with a white band sweeping across a [HeadlineBase] gradient. The gradient is
 * shifted along its axis, not rotated. Under Reduce Motion the text is drawn in plain white
 * without the gradient.
 *
 * The gradient is applied as the text style's brush.
 */
@Composable
private fun ShimmerHeadline(text: String, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    val style = MaterialTheme.typography.titleMedium
    if (reduceMotion) {
        // Static white text, no shimmer.
        Text(
            text = text, modifier = modifier, color = Color.White, textAlign = TextAlign.Center,
            style = style
        )
        // Returning here keeps rememberHeadlineShimmer from being called, so no shimmer animation
        // runs under Reduce Motion.
        return
    }
    val t by rememberHeadlineShimmer()
    // Slide the band from one band-width before the start across three band-widths.
    val bandW = 480f
    // The band moves three widths per unit of t, starting one width back: t = 0.5 gives x = 240,
    // so the band spans 240 to 720.
    val x = t * bandW * 3f - bandW
    // The end point is fixed at (bandW, bandW / 3) from the start, so the sweep keeps the same
    // diagonal slope and only shifts.
    val gradient = Brush.linearGradient(
        colors = listOf(HeadlineBase, Color.White, HeadlineBase),
        start = Offset(x, 0f), end = Offset(x + bandW, bandW / 3f),
    )
    Text(
        text = text, modifier = modifier,
        textAlign = TextAlign.Center, style = style.copy(brush = gradient)
    )
}

private data class TrailStar(val angle: Float, val radius: Float, val sweep: Float, val glow: Float)

// Animated halo hero: a sparkle layer, a canvas glow and the mark image inside stacked boxes.
@Composable
private fun HaloHero(reduceMotion: Boolean) {
    val floats = rememberMascotFloat(reduceMotion, "halo")
    val pop by floats.pop
    val bob = floats.bob
    val phase = floats.phase

    Box(
        modifier = Modifier.fillMaxWidth().height(150.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Each provider is keyed on its state object, so a new state yields a new lambda. A null
        // state falls back to a fixed value: bob 0, phase 0.15.
        val bobProvider = remember(bob) { { bob?.value ?: 0f } }
        val phaseProvider = remember(phase) { { phase?.value ?: 0.15f } }
        SparkleFloatLayer(
            brand = HaloGlow,
            bob = bobProvider,
            phase = phaseProvider,
        )
        // The glow is skipped entirely when phase is null.
        if (phase != null) {
            Canvas(modifier = Modifier.matchParentSize()) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                // The radius breathes between 0.61 and 0.71 of half the width, one cycle per unit
                // of phase. For a 300 px wide box, r runs from about 91.5 to 106.5 px.
                val r = size.width / 2f * (0.66f + 0.05f * sin(phase.value * 2 * PI).toFloat())
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(HaloGlow.copy(alpha = 0.42f), HaloGlow.copy(alpha = 0.18f), HaloGlow.copy(alpha = 0f)),
                        center = Offset(cx, cy),
                        radius = r,
                    ),
                    radius = r,
                    center = Offset(cx, cy),
                )
                // A faint outer bloom reaches 1.6× the glow radius.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFB692FF).copy(alpha = 0.06f), Color(0xFFB692FF).copy(alpha = 0.02f), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = r * 1.6f,
                    ),
                    radius = r * 1.6f,
                    center = Offset(cx, cy),
                )
            }
        }
        Box(
            modifier = Modifier.size(140.dp).graphicsLayer {
                // At pop = 1 the mark and rays grow by 4%.
                scaleX = 1f + 0.04f * pop
                scaleY = 1f + 0.04f * pop
                translationY = (bob?.value ?: 0f) * 1.2f
            },
            contentAlignment = Alignment.Center,
        ) {
            // Drawn before the Image and inside the scaled box, so the rays sit behind the mark
            // and pop and bob with it.
            Canvas(modifier = Modifier.matchParentSize()) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                val sway = 0.6f * sin((phase?.value ?: 0f) * 2 * PI).toFloat()
                // The sway is at most ±0.6, so the ray set tilts by at most ±0.9 degrees.
                val rotate = Math.toRadians((sway * 1.5f).toDouble()).toFloat()
                val counterRotate = Math.toRadians((-sway * 1.5f).toDouble()).toFloat()
                val rayCount = 8
                for (i in 0 until rayCount) {
                    val a = (i.toFloat() / rayCount) * (2 * PI).toFloat()
                    // Rays 0 and 4 point along the horizontal axis. They are wider and reach the
                    // box edge at 0.5 of the width.
                    val isMajor = i % 4 == 0
                    val halfW = size.width * if (isMajor) 0.012f else 0.009f
                    val outer = size.width * if (isMajor) 0.5f else 0.44f
                    // Ray colours alternate between even and odd indices.
                    val col = if (i % 2 == 0) Color(0xFFE5D2FF) else Color(0xFFB692FF)
                    val rotA = a + rotate
                    val baseStart = Offset(cx + cos(rotA + counterRotate) * halfW, cy + sin(rotA + counterRotate) * halfW)
                    val baseEnd = Offset(cx + cos(rotA - counterRotate) * halfW, cy + sin(rotA - counterRotate) * halfW)
                    val tip = Offset(cx + cos(rotA) * outer, cy + sin(rotA) * outer)
                    val path = Path().apply {
                        moveTo(baseStart.x, baseStart.y); lineTo(baseEnd.x, baseEnd.y); lineTo(tip.x, tip.y); close()
                    }
                    drawPath(path, color = col.copy(alpha = if (isMajor) 0.9f else 0.75f))
                }
            }
            Image(
                painter = painterResource(Res.drawable.noko_mark),
                contentDescription = null,
                modifier = Modifier.size(140.dp),
            )
        }
    }
}

@Composable
private fun UsageCard(snap: UsageSnapshot?, loading: Boolean, reduceMotion: Boolean) {
    NokoSectionCard(spacing = 8.dp) {
        usageCardContent(snap, loading, reduceMotion)
    }
}

@Composable
private fun UsageResetRow() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Outlined.Schedule,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(16.dp)
        )
        Text(
            rememberQuotaResetCountdown(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Runs [draw] with the local progress (0..1) when [p] falls inside the
 * [start, start + window) slice; does nothing otherwise.
 */
private inline fun cometWindow(
    p: Float,
    start: Float,
    window: Float = 0.10f,
    draw: (local: Float) -> Unit
) {
    // The slice is half-open, so at p == start + window the next slice draws instead of both. A
    // zero window never draws, so there is no division by zero. Local progress stays in [0, 1).
    if (p >= start && p < start + window) {
        draw((p - start) / window)
    }
}

/**
 * One comet: a streak fading from transparent at the tail to [color] at
 * [head], with a head dot. [tailOffset] is the direction the tail trails
 * behind the head; [fade] scales the alpha of both.
 */
private fun DrawScope.drawComet(
    head: Offset,
    tailOffset: Offset,
    fade: Float,
    color: Color = Color.White,
    strokeWidth: Float = 1.8.dp.toPx(),
    headRadius: Float = 1.8.dp.toPx()
) {
    val tail = head + tailOffset
    // The gradient runs from tail to head so the tail end is transparent. The line is dimmed to
    // 0.9 of fade so the head dot reads brighter.
    drawLine(
        brush = Brush.linearGradient(
            colors = listOf(Color.Transparent, color),
            start = tail,
            end = head
        ),
        start = tail,
        end = head,
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
        alpha = fade * 0.9f
    )
    drawCircle(color, radius = headRadius, center = head, alpha = fade)
}

/** Micros → "$1.7937": whole dollars plus the first 4 fractional digits. */
private fun formatMicros(micros: Long): String {
    val dollars = micros / 1_000_000
    // Truncates rather than rounds. For example, 1_793_700 micros gives frac "793700", kept as
    // "7937", so "$1.7937"; 5_000 micros pads to "005000" and shows "$0.0050".
    val frac = (micros % 1_000_000).toString().padStart(6, '0').take(4)
    return "$$dollars.$frac"
}

// Read/write helpers for the plan card's portal state.
private fun planCardPortalBusy(portalBusy: MutableState<Boolean>) = portalBusy.value

/**
 * The same name takes one argument to read and two to write.
 */
private fun planCardPortalBusy(portalBusy: MutableState<Boolean>, value: Boolean) { portalBusy.value = value }

private fun planCardPortalError(portalError: MutableState<Boolean>) = portalError.value

private fun planCardPortalError(portalError: MutableState<Boolean>, value: Boolean) { portalError.value = value }

// Read/write helpers for the upsell card's purchase state.
private fun haloUpsellPurchasing(purchasing: MutableState<Boolean>) = purchasing.value

private fun haloUpsellPurchasing(purchasing: MutableState<Boolean>, value: Boolean) { purchasing.value = value }

private fun haloUpsellPolling(polling: MutableState<Boolean>) = polling.value

private fun haloUpsellPolling(polling: MutableState<Boolean>, value: Boolean) { polling.value = value }

private fun haloUpsellFailedError(failedError: MutableState<PurchaseError?>) = failedError.value

private fun haloUpsellFailedError(failedError: MutableState<PurchaseError?>, value: PurchaseError?) { failedError.value = value }

/** Current position of the shimmer headline animation. */
private fun shimmerHeadlineT(t: State<Float>) = t.value

/** Current pop-in scale of the hero chip. */
private fun haloHeroPop(pop: State<Float>) = pop.value

/** Current animated value of the weekly usage meter. */
private fun usageCardWeeklyAnimated(weeklyAnimated: State<Float>) = weeklyAnimated.value

/** Scrollable body of the usage screen: suspension notice, plan, credits, usage and load error. */
@Composable
private fun UsageLimitsScreenContent(
    currentUser: AuthUser?,
    snapshot: MutableState<UsageSnapshot?>,
    suspendedSub: MutableState<Boolean>,
    reduceMotion: State<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    padding: PaddingValues,
) {
    // Top padding sits outside the scroll so the viewport starts below the top bar. The 16dp and
    // bottom padding sit inside it, so the last card can scroll clear of the bottom bar and its
    // inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = padding.calculateTopPadding())
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The suspension notice goes first, above the plan card.
        if (suspendedSub.value) {
            SuspendedSubscriptionCard()
        }
        PlanCard(currentUser, reduceMotion.value)
        // creditMicros is null until a snapshot loads. A purchase reloads the snapshot so the
        // balance reflects it.
        CreditsCard(
            creditMicros = snapshot.value?.credit_micros,
            loading = loading.value,
            onPurchased = { refreshUsageSnapshot(snapshot) },
        )
        UsageCard(snapshot.value, loading.value, reduceMotion.value)
        // The error shows only when no snapshot exists. After a failed reload, earlier data stays
        // on screen and the error stays hidden.
        if (error.value != null && snapshot.value == null) {
            NokoErrorText(
                error.value,
                Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Row shown for a suspended subscription: the suspension notice and a button that opens
 * the store's subscription manager.
 */
@Composable
private fun SuspendedSubscriptionCardContent(urlOpener: UrlOpener) {
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(Res.string.billing_suspended_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.weight(1f),
        )
        val haptics = rememberNokoHaptics()
        // Keyed on haptics and urlOpener so the click lambda is rebuilt only when one of them
        // changes.
        val onManage = remember(haptics, urlOpener) {
            {
                haptics.tap()
                // Opens the store's subscription page for this product and package.
                urlOpener.open("https://play.google.com/store/account/subscriptions?sku=chat.noko.halo.monthly&package=chat.noko")
            }
        }
        TextButton(onClick = onManage) {
        }
    }
}

/**
 * A static comet mark: the head sits towards the lower-right corner and the tail
 * reaches back towards the upper-left, both sized from the canvas.
 */
@Composable
private fun CometGlyph(
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    // The caller's modifier comes first and the 18 dp size is added after it, so any padding or
    // placement the caller passes still applies.
    Canvas(modifier = modifier.size(18.dp)) {
        // On a 100×100 canvas the head sits at (70, 70) with a tail offset of (-58, -58), a stroke
        // of 14 and a head radius of 17.
        drawComet(
            head = Offset(size.width * 0.7f, size.height * 0.7f),
            tailOffset = Offset(-size.width * 0.58f, -size.height * 0.58f),
            fade = 1f,
            color = tint,
            strokeWidth = size.minDimension * 0.14f,
            headRadius = size.minDimension * 0.17f,
        )
    }
}

@Composable
private fun CreditsCardButtonLabel(
    productId: String,
    label: String,
    priceText: String?,
    purchasingProductId: MutableState<String?>,
) {
    // The in-progress text wins over the price, so only the pack being bought shows it.
    val text = when {
        purchasingProductId.value == productId ->
            stringResource(Res.string.billing_purchase_in_progress)
        // For example "100 credits" with "€1.99" gives "100 credits · €1.99".
        priceText != null -> "$label · $priceText"
        else -> label
    }
    Text(text = text, textAlign = TextAlign.Center)
}

// Content of the filled tonal button used for a credit pack.
@Composable
private fun RowScope.CreditsCardFilledButtonContent(text: @Composable () -> Unit) = text()

// Content of the outlined button used for a credit pack.
@Composable
private fun RowScope.CreditsCardOutlinedButtonContent(text: @Composable () -> Unit) = text()

// Replaces the balance's semantics with a single spoken description.
private fun Modifier.CreditsCardBalanceDescription(balanceDesc: String): Modifier = clearAndSetSemantics {
    // Child semantics are dropped, so a screen reader speaks only balanceDesc.
    contentDescription = balanceDesc
}

/**
 * Starts a purchase of [productId]: through the platform store when it is supported,
 * otherwise through the web rail. Does nothing while a purchase or a poll is already
 * running.
 */
private fun CoroutineScope.creditsCardBuy(
    productId: String,
    purchasingProductId: MutableState<String?>,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    onPurchased: suspend () -> Unit,
    pollBaseline: MutableState<Long>,
    urlOpener: UrlOpener,
) {
    when {
        // Both branches need no purchase running and no poll active, so only one purchase runs at
        // a time. The store is tried first. When neither branch matches, the call does nothing.
        purchasingProductId.value == null && !polling.value && PurchaseManager.isSupported -> {
            // Set before launching so a second tap arriving before the coroutine starts is
            // ignored.
            purchasingProductId.value = productId
            // Clears any earlier error so it is not shown during the new attempt.
            failedError.value = null
            launch {
                try {
                    runCreditsPurchase(productId, onPurchased, purchasingProductId, failedError)
                } finally {
                    // Runs on success, failure and cancellation, so the buttons always become
                    // usable again.
                    purchasingProductId.value = null
                }
            }
        }
        purchasingProductId.value == null && !polling.value && webRail -> {
            purchasingProductId.value = productId
            failedError.value = null
            launch {
                // The web checkout reports no result here; it starts polling the balance instead.
                runWebCheckout(pollBaseline, productId, urlOpener, polling, failedError, purchasingProductId)
            }
        }
    }
}

/**
 * The state holders belong to the caller. This reads them for display and hands them to
 * creditsCardBuy, which updates them.
 */
@Composable
private fun ColumnScope.CreditsCardContent(
    creditMicros: Long?,
    creditsLoading: Boolean,
    scope: CoroutineScope,
    onPurchased: suspend () -> Unit,
    urlOpener: UrlOpener,
    prices: MutableState<Map<String, String>>,
    purchasingId: MutableState<String?>,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    pollBaseline: MutableState<Long>,
) {
    // Title row: glyph + heading.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CometGlyph(Modifier.size(20.dp))
        Text(stringResource(Res.string.billing_credits_title), style = MaterialTheme.typography.titleMedium)
    }

    // Balance: a comet count (+ comet glyph) tinted primary when above zero,
    // a LoadingIndicator while loading, otherwise an em dash. The row's
    // semantics are replaced by one phrase: the balance string when a count
    // exists, otherwise the title alone.
    // Credit micros → whole comets.
    val balance = creditMicros?.div(MICROS_PER_CREDIT)
    // Integer division truncates, so 25_000 micros shows as 2 comets. A null creditMicros leaves
    // balance null, and the description then falls back to the title.
    val balanceDesc = balance?.let { stringResource(Res.string.billing_credits_balance, it) }
        ?: stringResource(Res.string.billing_credits_title)
    Row(
        Modifier.height(40.dp).clearAndSetSemantics { contentDescription = balanceDesc },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A known balance takes priority over loading, so a refresh keeps showing the last count
        // instead of the indicator.
        when {
            balance != null -> {
                // Zero or a negative balance is tinted onSurfaceVariant, like the dash.
                val balanceColor = if (balance > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                Text(balance.toString(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, color = balanceColor)
                CometGlyph(Modifier.size(22.dp), balanceColor)
            }
            creditsLoading -> LoadingIndicator(Modifier.size(28.dp))
            else -> Text("—", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Text(stringResource(Res.string.billing_credits_body), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

    // Pack buttons: small outlined, large filled tonal. Both disable while a
    // purchase or a web checkout poll is in flight.
    run {
        val priceById = prices.value
        // The two comet packs, shown as connected buttons.
        val packs = listOf(
            "chat.noko.credits.small" to Res.string.billing_credits_pack_small,
            "chat.noko.credits.large" to Res.string.billing_credits_pack_large,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween), verticalAlignment = Alignment.Top) {
            packs.forEachIndexed { index, (productId, labelRes) ->
                val label = stringResource(labelRes)
                // The price is null until prices has an entry for this ID, and the label is passed
                // that null.
                val price = priceById[productId]
                // Remembered so the click handler stays stable across recompositions.
                val onPurchase = remember(productId, scope, onPurchased, urlOpener) {
                    {
                        scope.creditsCardBuy(
                            productId = productId,
                            purchasingProductId = purchasingId,
                            polling = polling,
                            failedError = failedError,
                            onPurchased = onPurchased,
                            pollBaseline = pollBaseline,
                            urlOpener = urlOpener,
                        )
                    }
                }
                // A pack is buyable only if the store or the web rail is available and no purchase
                // or web checkout poll is pending. This keeps a second purchase from starting
                // while one is unresolved.
                val enabled = (PurchaseManager.isSupported || webRail) && purchasingId.value == null && !polling.value
                // Shared label content for both button styles.
                val text: @Composable () -> Unit = { CreditsCardButtonLabel(productId, label, price, purchasingId) }
                // The shape comes from the button's index among packs.size, so adding or
                // reordering packs changes the shape of each button in the group.
                val shapes = nokoConnectedButtonShapes(nokoButtonPositionForIndex(index, packs.size))
                val haptics = rememberNokoHaptics()
                // The haptic tap fires before the purchase starts. The key on onPurchase picks up
                // a new handler when its inputs change.
                val onPurchaseTap = remember(haptics, onPurchase) { { haptics.tap(); onPurchase() } }
                // Only the large pack ID gets the filled tonal style. Any other ID falls through
                // to outlined.
                if (productId == "chat.noko.credits.large") {
                    FilledTonalButton(
                        onClick = onPurchaseTap,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shapes = shapes,
                        content = { CreditsCardFilledButtonContent(text) },
                    )
                } else {
                    OutlinedButton(
                        onClick = onPurchaseTap,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shapes = shapes,
                        content = { CreditsCardOutlinedButtonContent(text) },
                    )
                }
            }
        }
        // While a web checkout is being polled, show the waiting row;
        // cancelling stops the polling.
        if (polling.value) {
            // Clearing polling hides this row and, through enabled, makes the pack buttons
            // available again.
            val onCancel = remember { { polling.value = false } }
            WebCheckoutWaitingRow(onCancel)
        }
    }

    // The failure text is shown whenever an error is set, whether or not a purchase or poll is
    // still pending.
    failedError.value?.let {
        PurchaseFailureText(it, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun PlanCard(user: AuthUser?, reduceMotion: Boolean) {
    val premium = isPremiumTier(user?.tier)
    // Non-premium users get only the upsell card; the plan section card is never drawn for them.
    if (!premium) {
        HaloUpsellCard(accountPlanLabel(user?.tier), reduceMotion)
        return
    }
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
					val portalBusyState = remember { mutableStateOf(false) }
					var portalBusy by portalBusyState
					val portalErrorState = remember { mutableStateOf(false) }
					var portalError by portalErrorState
					// Web rail is checked first, so it wins over the platform checks; a null URL
					// here means either the portal flow or, on other platforms, a disabled button.
					val manageUrl = when {
						webRail -> null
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
							} else if (webRail && !portalBusy) {
								// Set before launching so a second tap while the request runs is
								// ignored, alongside the disabled button.
								portalBusy = true
								// Clears any earlier failure so a retry starts without the old
								// error text.
								portalError = false
								scope.launch {
									runPlanPortal(urlOpener, portalErrorState, portalBusyState)
								}
							}
						},
						enabled = (manageUrl != null || webRail) && !portalBusy,
						modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
					) {
						Text(stringResource(chat.noko.shared.resources.Res.string.billing_manage_subscription))
					}
					if (portalError) {
						NokoErrorText(stringResource(Res.string.billing_portal_error))
					}
			}
}

// This part of the screen file holds the upsell card's content: the starry
// backdrop, the plan title and chip, the headline, the purchase button and the
// polling and error states. Members used here but declared further up:
//   private val webRail: Boolean
//   private fun HaloHero(reduceMotion: Boolean)
//   private fun PurchaseFailureText(error: PurchaseError, softColor: Color, errorColor: Color)
//   private fun ShimmerHeadline(text: String, reduceMotion: Boolean, modifier: Modifier)
//   private fun StarTrails(reduceMotion: Boolean, modifier: Modifier)

/**
 * Content of the upsell card: a vertical gradient backdrop with a star field
 * and star trails, the plan title and chip, the halo hero, a shimmer headline,
 * the purchase button, and the web-checkout waiting and failure states.
 */
@Composable
private fun HaloUpsellCardContent(reduceMotion: Boolean, planLabel: String) {
    val scope = rememberCoroutineScope()
    val urlOpener = rememberUrlOpener()
    // Drives the button label and, through enabled, blocks a second purchase.
    val purchasingState = remember { mutableStateOf(false) }
    val purchasing by purchasingState
    // True while waiting for the web checkout to complete.
    val pollingState = remember { mutableStateOf(false) }
    var polling by pollingState
    val failedErrorState = remember { mutableStateOf<PurchaseError?>(null) }
    val failedError by failedErrorState

    // Restarts each time polling changes and returns at once while polling is false.
    LaunchedEffect(polling) {
        if (!polling) return@LaunchedEffect
        pollHaloUpsell(pollingState)
    }

    val haloHaptics = rememberNokoHaptics()
    // The button stays disabled while a purchase or web checkout is in flight, so repeated taps
    // cannot start a second purchase. It also needs either in-app purchase support or the web
    // rail.
    val enabled = (PurchaseManager.isSupported || webRail) && !purchasing && !polling

    Box(
        Modifier.background(
            Brush.verticalGradient(colors = listOf(HeroTop, HeroBottom)),
        ),
    ) {
        // matchParentSize sizes the backdrop layers to the Box without affecting its measurement,
        // so the Column alone sets the card's height. Declared first, they draw behind the
        // content.
        StarField(modifier = Modifier.matchParentSize(), reduceMotion = reduceMotion)
        StarTrails(reduceMotion = reduceMotion, modifier = Modifier.matchParentSize())

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Plan name and a non-interactive plan chip.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(Res.string.billing_plan_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
                // The chip is disabled so it cannot be tapped, so its look comes from the disabled
                // colour slots, not the enabled ones.
                AssistChip(
                    onClick = {},
                    enabled = false,
                    label = { HaloUpsellPlanLabel(planLabel) },
                    colors = AssistChipDefaults.assistChipColors(
                        disabledContainerColor = Color.White.copy(alpha = 0.14f),
                        disabledLabelColor = Color.White,
                    ),
                    border = null,
                )
            }

            HaloHero(reduceMotion = reduceMotion)

            ShimmerHeadline(
                text = stringResource(Res.string.billing_upsell_headline),
                reduceMotion = reduceMotion,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                stringResource(Res.string.billing_upsell_body),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            Button(
                onClick = remember(haloHaptics, scope, urlOpener) {
                    {
                        haloUpsellClick(
                            haloHaptics,
                            scope,
                            purchasingState,
                            pollingState,
                            failedErrorState,
                            urlOpener,
                        )
                    }
                },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = nokoBrandPurple,
                    disabledContainerColor = Color.White.copy(alpha = 0.24f),
                    disabledContentColor = Color.White.copy(alpha = 0.65f),
                ),
            ) {
                HaloUpsellButtonLabel(purchasingState)
            }

            if (polling) {
                // Dismissing the waiting row clears polling, which re-enables the button unless a
                // purchase is still running.
                WebCheckoutWaitingRow({ polling = false }, tint = Color.White)
            }
            // Shown while failedError is non-null. Within this card, only haloUpsellClick and the
            // purchase it starts change it.
            failedError?.let { error ->
                PurchaseFailureText(
                    error = error,
                    softColor = Color.White.copy(alpha = 0.78f),
                    errorColor = HeroError,
                )
            }
        }
    }
}

// Star trails: arcs circling a pole 0.9 h above the canvas, rotated by the animation progress.
private fun starTrails(t: State<Float>, stars: List<TrailStar>): DrawScope.() -> Unit = {
    val h = size.height
    val centre = Offset(size.width * 0.5f, -h * 0.9f)
    val spin = t.value * 360f
    val stroke = 1.dp.toPx()
    stars.forEach { s ->
        val r = h * s.radius
        // Only the band between 40° and 140° is drawn.
        val a = (s.angle + spin).mod(360f)
        // Angles follow drawArc: 0° points right and 90° straight down, so this band keeps the
        // arcs that dip below the pole into the canvas. return@forEach skips only this star.
        if (a < 40f || a > 140f) return@forEach
        // Bounding square of the circle of radius r around the pole, shared by both arcs.
        val arcTopLeft = Offset(centre.x - r, centre.y - r)
        val arcSize = Size(2f * r, 2f * r)
        // A faint full trail, then a brighter short segment ending at the head.
        drawArc(
            Color.White, a - s.sweep, s.sweep, useCenter = false,
            topLeft = arcTopLeft, size = arcSize, alpha = 0.10f * s.glow,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // Covers the last 35% of the sweep with the same end angle a.
        drawArc(
            Color.White, a - s.sweep * 0.35f, s.sweep * 0.35f, useCenter = false,
            topLeft = arcTopLeft, size = arcSize, alpha = 0.22f * s.glow,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // The star at the head of the arc.
        val rad = a * PI.toFloat() / 180f
        // y grows downward, so positive sin puts the head below the pole. This matches drawArc's
        // clockwise angles, so the head sits at angle a, where both arcs end.
        val head = centre + Offset(r * cos(rad), r * sin(rad))
        drawCircle(Color.White, 1.3.dp.toPx(), head, 0.5f * s.glow)
    }
}

// Two comets, each crossing the canvas during its own 10% window of the phase.
private fun haloHeroComets(phase: State<Float>): DrawScope.() -> Unit = {
    val p = phase.value
    val win = 0.10f
    fun slot(start: Float) = if (p >= start && p < start + win) ((p - start) / win) else null
    slot(0.62f)?.let { q ->
        val start = Offset(size.width * (0.88f - 0.28f * q), size.height * (0.08f + 0.64f * q))
        // The windows 0.18–0.28 and 0.62–0.72 never overlap. sin(qπ) is 0 at both window edges and
        // 1 at mid-window. For example, at p = 0.67, q = 0.5 and x = 0.74 w.
        drawComet(start, Offset(34.dp.toPx(), -26.dp.toPx()), sin(q * PI.toFloat()))
    }
    slot(0.18f)?.let { q ->
        val start = Offset(size.width * (0.12f + 0.26f * q), size.height * (0.10f + 0.60f * q))
        drawComet(start, Offset(-34.dp.toPx(), -26.dp.toPx()), sin(q * PI.toFloat()))
    }
}

// Pops the hero in with a scale and fade, and bobs it vertically.
private fun haloHeroLayer(bob: State<Float>?, pop: State<Float>): GraphicsLayerScope.() -> Unit = {
    val s = 0.80f + 0.20f * pop.value
    scaleX = s
    scaleY = s
    alpha = pop.value
    // Vertical bob of up to 3dp.
    translationY = (bob?.value ?: 0f) * 3.dp.toPx()
}

/**
 * With a null phase the ring stays still: breathe is 1 and no glint is drawn.
 */
private fun haloHeroRing(phase: State<Float>?): DrawScope.() -> Unit = {
    val p = phase?.value
    val rW = 54.dp.toPx()
    val rH = 13.dp.toPx()
    val cy = size.center.y - 34.dp.toPx()
    val cx = size.center.x
    val rectTopLeft = Offset(cx - rW / 2f, cy - rH / 2f)
    val rectSize = Size(rW, rH)

    val twoPi = 2f * PI.toFloat()
    // Soft glow ring, breathing three times per phase cycle.
    val breathe = p?.let { 0.85f + 0.15f * sin(p * 3f * twoPi) } ?: 1f
    drawOval(
        color = HaloGlow, topLeft = rectTopLeft, size = rectSize, alpha = 0.25f * breathe,
        style = Stroke(width = 7.dp.toPx()),
    )
    // Bright core on top — the same ring, just brighter.
    drawOval(
        color = Color.White, topLeft = rectTopLeft, size = rectSize, alpha = 0.98f,
        style = Stroke(width = 3.5f.dp.toPx()),
    )
    if (p != null) {
        // A glint circling the ring three times per phase cycle.
        val g = (p * 3f).mod(1f)
        // mod keeps g in [0, 1) as p·3 passes 1. For example, p = 0.5 gives g = 0.5 and θ = π,
        // which is the left end of the ellipse.
        val theta = g * twoPi
        val gx = size.center.x + (rW / 2f) * cos(theta)
        val gy = cy + (rH / 2f) * sin(theta)
        drawCircle(HaloGlow, 4.dp.toPx(), Offset(gx, gy), 0.45f)
        drawCircle(Color.White, 2.dp.toPx(), Offset(gx, gy), 0.95f)
    }
}

// Content of the usage card: the cost meter, the optional weekly bar and, in debug builds,
// the raw cost and token totals.
@Composable
private fun ColumnScope.usageCardContent(snap: UsageSnapshot?, loading: Boolean, reduceMotion: Boolean) {
    if (snap == null) {
        // No snapshot yet: no progress value while loading, otherwise an empty meter.
        NokoUsageMeter(
            icon = Icons.Rounded.DataUsage,
            title = stringResource(Res.string.settings_account_usage),
            progress = if (loading) null else 0f,
            reduceMotion = reduceMotion,
        )
        UsageResetRow()
        return
    }
    val used = snap.cost_used_micros
    val limit = snap.cost_limit_micros
    // A limit of zero or less means no limit: remaining becomes Long.MAX_VALUE, so the meter can
    // never read as exhausted. Remaining counts the credit balance too, so a spent window with
    // credits left is not exhausted.
    val remaining = if (limit > 0) snap.remainingWithCreditsMicros() else Long.MAX_VALUE
    val exhausted = limit > 0 && remaining < MIN_VIABLE_REMAINING_MICROS
    // Guarded so a missing limit never divides by zero; overspend clamps to 1. Example: 4,500,000
    // used of 5,000,000 gives 0.9, which shows as critical.
    val fraction = if (limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 0f
    // Treated as exhausted when fewer than 2,000 microdollars remain.
    val displayFraction = if (exhausted) 1f else fraction
    val chipText = stringResource(
        when {
            exhausted -> Res.string.settings_account_usage_status_full
            fraction >= 0.9f -> Res.string.settings_account_usage_status_critical
            fraction >= 0.8f -> Res.string.settings_account_usage_status_low
            else -> Res.string.settings_account_usage_status_plenty
        }
    )

    // The warn flag uses the same 0.9 threshold as the critical status.
    NokoUsageMeter(
        icon = Icons.Rounded.DataUsage,
        title = stringResource(Res.string.settings_account_usage),
        progress = displayFraction,
        reduceMotion = reduceMotion,
        critical = exhausted || fraction >= 0.9f,
        // Once exhausted, the detail tells how long until the window lets the user chat again.
        detail = if (exhausted) {
            stringResource(Res.string.settings_account_usage_full_detail, rememberQuotaResetDuration())
        } else {
            null
        },
        status = chipText,
    )

    // Weekly limit bar, only when a weekly limit is set.
    if (snap.weekly_cost_limit_micros > 0L) {
        // Weekly overspend also clamps to 1, so the bar and the percent never go past 100.
        val weeklyFraction =
            (snap.weekly_cost_used_micros.toFloat() / snap.weekly_cost_limit_micros).coerceIn(0f, 1f)
        val weeklyAnim = animateFloatAsState(
            targetValue = weeklyFraction,
            animationSpec = LocalNokoMotion.current.effects(NokoMotionSpeed.SLOW),
            label = "weeklyFill",
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.settings_account_usage_weekly), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // toInt() rounds down, so 0.999 shows as 99 percent.
            Text(stringResource(Res.string.common_percent, (weeklyAnim.value * 100).toInt()), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Keyed on the State object, so the same lambda is kept across recompositions and the bar
        // reads the animated value each time it calls it.
        val weeklyProgress = remember(weeklyAnim) { { weeklyAnim.value } }
        // The weekly bar turns critical once the week's allowance and the credits are spent.
        NokoUsageBar(
            progress = weeklyProgress,
            reduceMotion = reduceMotion,
            critical = snap.weeklyRemainingWithCreditsMicros() < MIN_VIABLE_REMAINING_MICROS,
        )
    }

    if (NokoConfig.isDebug) {
        Text(
            stringResource(Res.string.settings_account_usage_total, formatMicros(used), formatMicros(limit)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Token breakdown; the cached count is shown only when non-zero.
        val tokensText = if (snap.cached_tokens > 0) {
            stringResource(
                Res.string.settings_account_usage_split_cached,
                formatTokens(snap.prompt_tokens),
                formatTokens(snap.cached_tokens),
                formatTokens(snap.completion_tokens),
            )
        } else {
            stringResource(Res.string.settings_account_usage_split, formatTokens(snap.prompt_tokens), formatTokens(snap.completion_tokens))
        }
        Text(tokensText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // The reset row also appears when there is no snapshot.
    UsageResetRow()
}

@Composable
private fun HaloUpsellPlanLabel(planLabel: String) {
    Text(stringResource(Res.string.billing_current_plan, planLabel))
}

// Ignored while a purchase or poll is running; otherwise buys through the store
// when supported, or falls back to the web rail.
private fun haloUpsellClick(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    purchasing: MutableState<Boolean>,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    urlOpener: UrlOpener,
) {
    if (haloUpsellPurchasing(purchasing) || haloUpsellPolling(polling)) return
    haptics.tap()
    // Each new attempt first clears any earlier failure.
    haloUpsellFailedError(failedError, null)
    // With no store support and no web rail, the tap only gives haptic feedback and clears the
    // error.
    when {
        PurchaseManager.isSupported -> {
            // Set before launching so that a second tap arriving before the coroutine starts is
            // rejected by the guard above.
            haloUpsellPurchasing(purchasing, true)
            scope.launch { runHaloPurchase(purchasing, failedError) }
        }
        webRail -> {
            // The web rail also sets purchasing, so the button shows the in-progress label on this
            // path too.
            haloUpsellPurchasing(purchasing, true)
            scope.launch { runHaloWebCheckout(urlOpener, polling, failedError, purchasing) }
        }
    }
}

@Composable
private fun RowScope.HaloUpsellButtonLabel(purchasing: MutableState<Boolean>) {
    Text(
        stringResource(
            if (haloUpsellPurchasing(purchasing)) {
                Res.string.billing_purchase_in_progress
            } else {
                Res.string.billing_upsell_cta
            },
        )
    )
}

private suspend fun runWebCheckout(
        pollBaseline: MutableState<Long>,
        productId: String,
        urlOpener: UrlOpener,
        polling: MutableState<Boolean>,
        failedError: MutableState<PurchaseError?>,
        purchasingId: MutableState<String?>
) {
    val snapshot = runCatching { AuthManager.fetchUsage(force = true) }.getOrNull()
    // The baseline is recorded before checkout opens; if the snapshot fails it falls back to zero,
    // so any positive balance then counts as landed.
    pollBaseline.value = snapshot?.credit_micros ?: 0L
    runCatching { AuthManager.startWebCheckout(productId) }
            .onSuccess { url ->
                urlOpener.open(url)
                polling.value = true
            }
            .onFailure { failedError.value = webCheckoutError(it) }
    // Cleared whether starting checkout succeeded or failed.
    purchasingId.value = null
}
