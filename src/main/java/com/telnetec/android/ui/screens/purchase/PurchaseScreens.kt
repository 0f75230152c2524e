/*
 * Shows two Compose purchase screens. The customer's screen fetches a QR token from the purchase
 * service, renders it to a bitmap and refetches it after each delay the server returns, stopping
 * at the first failure until the user retries. The host's screen loads the locations once and lets
 * the host pick one, optionally filtered to those near the device. It then launches a QR scanner
 * and hands the scanned contents, the chosen location id and its three state holders to
 * scanPurchase. The nearby filter gets its position from recentOrFreshPosition, which asks the
 * enabled providers at once and settles through answer, withdrawing every outstanding request once
 * one answers or time runs out.
 */
package com.telnetec.android.ui.screens.purchase

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.PurchaseScanResult
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecOnPrimary
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

// Purchase screens:
// * My Code - the customer's own QR, rendered locally from a token fetched from the API
// and refetched on the token's refresh delay.
// * Scan - the host picks the location being served, scans the customer's code and sees
// the points result.

@Composable
fun PurchaseQrScreen(navController: NavController) {
    val context = LocalContext.current
    var token by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Bumped only by the retry button; because it is the LaunchedEffect key, each bump cancels any
    // running loop and starts a fresh one.
    var reloadToken by remember { mutableStateOf(0) }

    // Refetch the token after each refresh delay until a fetch fails.
    LaunchedEffect(reloadToken) {
        // The loop ends only through the break below, or when the effect is cancelled by leaving
        // the screen or changing the key.
        while (true) {
            val result = runCatching { ServiceLocator.purchaseService.fetchQrToken() }
            result.onSuccess {
                token = it.token
                errorMessage = null
            }
            result.onFailure {
                errorMessage =
                    userFacingMessage(it, context.getString(R.string.profile_generic_error))
            }
            // On failure getOrNull is null, so the loop stops here and no further refresh is
            // scheduled until retry bumps reloadToken.
            val grant = result.getOrNull() ?: break
            // For example, a refreshDelayMs of 30000 waits 30 seconds before the next fetch, and
            // that fetch replaces the token shown.
            delay(grant.refreshDelayMs.toLong())
        }
    }
    // The QR bitmap is rebuilt only when the token string changes, not on every recomposition.
    val bitmap = remember(token) { token?.let { qrBitmap(it) } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PurchaseTopBar(title = stringResource(R.string.purchase_my_code_title), controller = navController)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.purchase_my_code_hint),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // A bitmap wins over an error: once any token has been shown, a later failed refresh
            // leaves the old code on screen and the error text is not shown.
            when {
                bitmap != null ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.purchase_my_code_title),
                        modifier = Modifier
                            .size(280.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(12.dp),
                    )

                errorMessage != null ->
                    ErrorView(
                        message = errorMessage.orEmpty(),
                        onRetry = { reloadToken++ },
                    )

                else -> LoadingView()
            }
            if (bitmap != null) {
                Text(
                    text = stringResource(R.string.purchase_my_code_refresh_note),
                    color = Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
fun PurchaseScanScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var locations by remember { mutableStateOf<List<APILocation>>(emptyList()) }
    var selectedLocationId by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The scanning, result and error states are kept as holder objects so they can be passed to
    // scanPurchase, which runs outside this composable; the delegated vars read and write the same
    // holders here.
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val resultState = remember { mutableStateOf<PurchaseScanResult?>(null) }
    var result by resultState
    val scanErrorState = remember { mutableStateOf<String?>(null) }
    var scanError by scanErrorState

    // Nearby mode: filters the list to locations within the chosen radius.
    var nearby by remember { mutableStateOf(false) }
    // Starts at the smallest choice, 50 m.
    var radiusMeters by remember { mutableStateOf(NEARBY_RADIUS_CHOICES.first()) }
    var radiusMenuOpen by remember { mutableStateOf(false) }
    // Latitude first, longitude second, as returned by recentOrFreshPosition; null whenever nearby
    // mode is off.
    var myPosition by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var positionLoading by remember { mutableStateOf(false) }
    var locationHint by remember { mutableStateOf<String?>(null) }

    /**
     * The locations with coordinates inside [radius] metres of [here].
     * Locations without coordinates are left out.
     */
    fun nearbyOf(here: Pair<Double, Double>, radius: Int): List<APILocation> = locations.filter { location ->
        val latitude = location.latitudeDouble ?: return@filter false
        val longitude = location.longitudeDouble ?: return@filter false
        val distance = FloatArray(1)
        // distanceBetween writes the distance in metres into distance[0], so the comparison below
        // is in metres; a location exactly on the radius is kept.
        Location.distanceBetween(here.first, here.second, latitude, longitude, distance)
        distance[0] <= radius
    }

    /** The locations to show - the full list, or the nearby subset when the switch is on. */
    val displayed: List<APILocation> =
        myPosition
            ?.takeIf { nearby }
            ?.let { here -> nearbyOf(here, radiusMeters) }
            ?: locations

    /** Re-point the selection at what is visible now: a single nearby venue is unambiguous. */
    fun syncSelection(list: List<APILocation>) {
        // With exactly one visible venue it is chosen for the host; otherwise a selection that has
        // dropped out of view is cleared, so the Scan button cannot target a hidden location. An
        // empty list therefore always clears the selection.
        if (list.size == 1) {
            selectedLocationId = list.first().id
        } else if (list.none { it.id == selectedLocationId }) {
            selectedLocationId = null
        }
    }

    /** Looks up the device position and switches nearby mode on once it is known. */
    fun enableNearby() {
        // Guards against a second lookup while one is in flight; the button is also disabled while
        // positionLoading is true.
        if (positionLoading) return
        positionLoading = true
        scope.launch {
            try {
                val position = recentOrFreshPosition(context)
                // A null position leaves nearby mode off and only shows the unavailable hint.
                if (position == null) {
                    locationHint = context.getString(R.string.purchase_scan_nearby_unavailable)
                } else {
                    myPosition = position
                    nearby = true
                    // The selection is synced against the freshly computed subset, since displayed
                    // still reflects the previous state during this callback.
                    syncSelection(nearbyOf(position, radiusMeters))
                }
            } finally {
                // Runs on success, on a null position and on cancellation, so the spinner on the
                // location button never sticks.
                positionLoading = false
            }
        }
    }

    // Fine grant enables nearby; a coarse-only grant explains why it stays off.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        when {
            // A permission missing from the result map reads as null, which is not true, so only
            // an explicit grant counts.
            grants[Manifest.permission.ACCESS_FINE_LOCATION] == true -> enableNearby()

            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true ->
                locationHint = context.getString(R.string.purchase_scan_nearby_needs_precise)

            else -> locationHint = context.getString(R.string.purchase_scan_nearby_unavailable)
        }
    }

    // Keyed on Unit, so the locations are fetched once while the screen stays in composition; the
    // error state has no retry path on this screen.
    LaunchedEffect(Unit) {
        runCatching { ServiceLocator.locationService.fetchLocations(true) }
            .onSuccess {
                locations = it
                // One location needs no picking - there is nothing to choose between.
                if (it.size == 1) selectedLocationId = it.first().id
            }
            .onFailure {
                loadError =
                    userFacingMessage(it, context.getString(R.string.profile_generic_error))
            }
        // Set after either outcome, so the screen leaves the loading state even on failure.
        isLoading = false
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { scan ->
        val contents = scan.contents
        val lid = selectedLocationId
        // A cancelled scan gives null contents, and a selection cleared while the scanner was open
        // gives a null id; both just re-enable the Scan button without a request.
        if (contents == null || lid == null) {
            scanning = false
            return@rememberLauncherForActivityResult
        }
        // scanPurchase resets the spinner only after the request settles. Until then the Scan
        // button stays disabled, which blocks a second submission.
        scope.launch { scanPurchase(contents, lid, context, resultState, scanErrorState, scanningState) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelneTecBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PurchaseTopBar(title = stringResource(R.string.purchase_scan_title), controller = navController)
        when {
            isLoading -> LoadingView()
            // The checks run in order: loading, then load error, then an empty list, so an empty
            // list is only reported after a successful fetch.
            loadError != null -> ErrorView(message = loadError.orEmpty())
            locations.isEmpty() ->
                Text(
                    text = stringResource(R.string.purchase_scan_no_locations),
                    modifier = Modifier.padding(24.dp),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )

            else ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Header row: title, the radius picker when nearby is on, and the nearby
                    // switch.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.purchase_scan_pick_location),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                        )
                        // Radius picker - visible only in nearby mode.
                        if (nearby) {
                            Box {
                                Text(
                                    text = radiusLabel(radiusMeters),
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(TelneTecCardBackground)
                                        .clickable { radiusMenuOpen = true }
                                        .padding(horizontal = 10.dp, vertical = 8.dp),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                DropdownMenu(
                                    expanded = radiusMenuOpen,
                                    onDismissRequest = { radiusMenuOpen = false },
                                ) {
                                    // Picking a radius syncs the selection straight away with the
                                    // new radius value, because radiusMeters in this closure would
                                    // still read the old value until recomposition.
                                    NEARBY_RADIUS_CHOICES.forEach { choice ->
                                        DropdownMenuItem(
                                            text = { Text(radiusLabel(choice)) },
                                            onClick = {
                                                radiusMeters = choice
                                                radiusMenuOpen = false
                                                myPosition?.let { here ->
                                                    syncSelection(nearbyOf(here, choice))
                                                }
                                            },
                                            trailingIcon = if (choice == radiusMeters) {
                                                ComposableSingletonsPurchaseScreens.selectedRadiusIcon
                                            } else {
                                                null
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // The nearby switch; location permission is requested at this point.
                        IconButton(
                            onClick = {
                                locationHint = null
                                when {
                                    // Turning nearby off also drops the position, so turning it on
                                    // again always looks the position up anew.
                                    nearby -> { nearby = false; myPosition = null }

                                    // With fine permission already granted the system dialog is
                                    // skipped; otherwise both fine and coarse are requested and
                                    // the launcher callback decides.
                                    ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                    ) == PackageManager.PERMISSION_GRANTED -> enableNearby()

                                    else -> permissionLauncher.launch(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                        ),
                                    )
                                }
                            },
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.8f), CircleShape),
                            enabled = !positionLoading,
                        ) {
                            if (positionLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = TelneTecPrimary,
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Filled.MyLocation,
                                    contentDescription = stringResource(
                                        if (nearby) R.string.purchase_scan_nearby_off
                                        else R.string.purchase_scan_nearby_on,
                                    ),
                                    tint = if (nearby) TelneTecPrimary
                                    else Color.White.copy(alpha = 0.85f),
                                )
                            }
                        }
                    }

                    when {
                        // The empty-nearby message takes precedence over a pending hint; at most
                        // one of them is shown.
                        nearby && displayed.isEmpty() ->
                            Text(
                                text = stringResource(
                                    R.string.purchase_scan_nearby_none,
                                    radiusLabel(radiusMeters),
                                ),
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodyMedium,
                            )

                        locationHint != null ->
                            Text(
                                text = locationHint.orEmpty(),
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                    }

                    // Each row selects its location on tap; the selected one gets a tinted
                    // background and a check icon.
                    displayed.forEach { location ->
                        val selected = location.id == selectedLocationId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (selected) TelneTecPrimary.copy(alpha = 0.18f)
                                    else TelneTecCardBackground,
                                )
                                .clickable { selectedLocationId = location.id }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = location.name,
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f),
                            )
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Filled.CheckCircle,
                                    contentDescription = null,
                                    tint = TelneTecPrimary,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        }
                    }

                    // Clears the previous result and error first, and sets scanning before
                    // launching so the button is disabled while the scanner is open.
                    Button(
                        onClick = {
                            scanError = null
                            result = null
                            scanning = true
                            scanLauncher.launch(
                                ScanOptions()
                                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                    .setPrompt(context.getString(R.string.purchase_scan_prompt))
                                    .setBeepEnabled(false)
                                    .setOrientationLocked(true),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectedLocationId != null && !scanning,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TelneTecPrimary,
                            contentColor = TelneTecOnPrimary,
                            disabledContainerColor = TelneTecPrimary.copy(alpha = 0.4f),
                            disabledContentColor = TelneTecOnPrimary,
                        ),
                    ) {
                        if (scanning) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = TelneTecOnPrimary,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.QrCodeScanner,
                                contentDescription = null,
                            )
                            Text(
                                text = stringResource(R.string.purchase_scan_action),
                                modifier = Modifier.padding(start = 8.dp),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Only one of scanError and result is expected after a scan, since both are
                    // cleared before each launch.
                    scanError?.let {
                        Text(
                            text = it,
                            color = TelneTecError,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    result?.let { outcome ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(TelneTecPrimary.copy(alpha = 0.15f))
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                text = stringResource(R.string.purchase_scan_success),
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // The customer name line is left out when the result carries no
                            // customer.
                            outcome.customer?.let {
                                Text(
                                    text = it.name,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            // The format string receives customerPoints first, then hostPoints.
                            Text(
                                text = stringResource(
                                    R.string.purchase_scan_points,
                                    outcome.customerPoints,
                                    outcome.hostPoints,
                                ),
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
        }
    }
}

@Composable
private fun PurchaseTopBar(
    title: String,
    controller: NavController,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back simply pops the navigation stack, for both screens.
        CircleIconButton(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
            onClick = { controller.popBackStack() },
        )
        Text(
            text = title,
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

// Radius choices for the nearby filter, in metres.
private val NEARBY_RADIUS_CHOICES = listOf(50, 100, 500, 1000)

// The token-scoped errors get concrete copy; anything else stays generic.
internal fun scanErrorMessage(context: Context, error: ApiException): String = when (error.errorCode) {
    "NOT_HOST" -> context.getString(R.string.purchase_error_not_host)
    "SELF_SCAN" -> context.getString(R.string.purchase_error_self_scan)
    "TOKEN_EXPIRED" -> context.getString(R.string.purchase_error_token_expired)
    "TOKEN_USED" -> context.getString(R.string.purchase_error_token_used)
    "TOKEN_INVALID" -> context.getString(R.string.purchase_error_token_invalid)
    "COOLDOWN" -> {
        // Seconds are rounded up to whole minutes: 61 seconds gives (61 + 59) / 60 = 2, 60 gives
        // 1, and 0 gives 0.
        val wait = error.retryAfterSeconds?.let { (it + 59) / 60 }
        // A missing or zero wait falls back to the cooldown message without a number.
        if (wait != null && wait > 0) {
            context.getString(R.string.purchase_error_cooldown_minutes, wait)
        } else {
            context.getString(R.string.purchase_error_cooldown)
        }
    }

    else -> userFacingMessage(error, context.getString(R.string.purchase_scan_failed))
}

// How long the current position may take before nearby filtering gives up.
private const val FRESH_POSITION_TIMEOUT_MS = 10_000L

// A cached fix older than this is not used as the position.
private const val MAX_POSITION_AGE_MS = 2 * 60 * 1000L

// The current device position, read with permission already granted (a SecurityException
// is caught too - callers treat a null as "no position"). A cached fix no older than
// maxAgeMs is used as-is; otherwise a current fix is requested from the enabled providers
// and awaited until the timeout.
@SuppressLint("MissingPermission")
suspend fun recentOrFreshPosition(
    context: Context,
    maxAgeMs: Long = MAX_POSITION_AGE_MS,
): Pair<Double, Double>? {
    // Without a LocationManager there is no position, and callers get null.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    )
    // Of the last known fixes from all three providers, the newest by elapsed-realtime timestamp
    // is kept; a provider that throws or has no fix is skipped.
    val cached = providers
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { location -> location.elapsedRealtimeNanos }
    // Nanoseconds are divided by 1,000,000 to compare in milliseconds; with the default limit of
    // 120000 ms, a fix taken 90 seconds ago is used and one taken 3 minutes ago is not.
    if (cached != null && (SystemClock.elapsedRealtimeNanos() - cached.elapsedRealtimeNanos) / 1_000_000L <= maxAgeMs) {
        return cached.latitude to cached.longitude
    }
    // No fix, or one too old: request the current position from the enabled gps and
    // network providers.
    val live = providers.dropLast(1).filter { provider ->
        runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
    }
    // With neither gps nor network enabled there is nothing to wait for, so null is returned at
    // once instead of waiting out the timeout.
    if (live.isEmpty()) return null
    // Null here means the 10 second timeout expired before any provider answered with a fix, or
    // every provider answered without one.
    val fresh = withTimeoutOrNull(FRESH_POSITION_TIMEOUT_MS) {
        suspendCancellableCoroutine<Location?> { continuation ->
            val pending = live.toMutableSet()
            // Every request registers a way to withdraw itself here before it starts, so both the
            // winning answer and cancellation can withdraw all of them.
            val cancels = mutableListOf<() -> Unit>()
            val mainLooper = Looper.getMainLooper()

            for (provider in live) {
                // getCurrentLocation exists from API 30 (Android 11); older devices use
                // requestSingleUpdate on the main looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    cancels += CancelSignalAction(signal)
                    val started = runCatching {
                        manager.getCurrentLocation(
                            provider, signal, context.mainExecutor,
                            LocationConsumer(provider, continuation, pending, cancels, this@withTimeoutOrNull),
                        )
                    }
                    // A request that fails to start counts as that provider answering with no fix,
                    // so the wait does not hang on it.
                    if (started.isFailure) answer(continuation, pending, cancels, this@withTimeoutOrNull, provider, null)
                } else {
                    val listener = FreshLocationListener(provider, continuation, pending, cancels, this@withTimeoutOrNull)
                    cancels += RemoveLocationUpdates(manager, listener)
                    if (runCatching { manager.requestSingleUpdate(provider, listener, mainLooper) }.isFailure) {
                        answer(continuation, pending, cancels, this@withTimeoutOrNull, provider, null)
                    }
                }
            }
            // Covers the timeout path: when withTimeoutOrNull cancels the wait, every request is
            // withdrawn, on the main looper.
            continuation.invokeOnCancellation(CleanupPoster(mainLooper, cancels, this@withTimeoutOrNull))
        }
    }
    // Returns latitude first, longitude second.
    return fresh?.let { location -> location.latitude to location.longitude }
}

/**
 * One provider's answer to [recentOrFreshPosition]'s wait: resumes [cont] with the first fix; a
 * null answer only resumes once every provider has answered without one.
 */
internal fun answer(
    cont: CancellableContinuation<Location?>,
    pending: MutableSet<String>,
    cleanups: List<() -> Unit>,
    scope: CoroutineScope,
    provider: String,
    location: Location?,
) {
    // isActive is false once the continuation has resumed or been cancelled, and remove returns
    // false for a provider already answered, so late and repeated answers are ignored.
    if (!cont.isActive || !pending.remove(provider)) return
    // An empty answer is held back while other providers are pending. For example, with gps and
    // network pending, a null from network leaves gps pending and returns; a later fix from gps
    // resumes with that fix.
    if (location == null && pending.isNotEmpty()) return
    // Every outstanding request is withdrawn before resuming; a failing withdrawal is swallowed so
    // the rest still run and the resume still happens.
    cleanups.forEach { cancel -> runCatching { cancel() } }
    cont.resume(location)
}

/**
 * Metres of 1000 or more are shown in whole kilometres, so 1000 gives "1 km" and 500 gives "500
 * m".
 */
private fun radiusLabel(meters: Int): String =
if (meters >= 1000) "${meters / 1000} km" else "$meters m"
