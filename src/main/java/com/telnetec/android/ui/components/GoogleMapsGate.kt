package com.telnetec.android.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.MapConsentChoice
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.ComposeMapColorScheme
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings

/** Tag on the in-map consent prompt, for UI tests. */
const val MAP_CONSENT_PROMPT_TAG = "map.consent.prompt"

internal const val PRIVACY_URL = "https://app.example/datenschutzerklarung/"

/** UI settings shared by every map of the app: no zoom buttons or map toolbar. */
val telneTecMapUiSettings = MapUiSettings(zoomControlsEnabled = false, mapToolbarEnabled = false)

/**
 * Initializes the Maps SDK with the latest renderer and records whether the legacy
 * renderer was picked instead.
 */
fun startGoogleMapsSdk(context: Context) {
    // The callback reports the renderer actually in use, which can be the legacy one even though
    // the latest was requested. TelneTecGoogleMap reads this flag to decide whether to load the
    // raw dark style.
    MapsInitializer.initialize(context, MapsInitializer.Renderer.LATEST) { renderer ->
        MapsRendererState.isLegacy.value = renderer == MapsInitializer.Renderer.LEGACY
    }
}

/**
 * True when the user granted Google Maps consent and the Maps SDK is available.
 */
@Composable
fun rememberMapsAllowed(): Boolean = ServiceLocator.mapConsent.choice
    .collectAsState().value == MapConsentChoice.GRANTED &&
    ServiceLocator.mapConsent.ensureSdk()

/**
 * Replaces a Google map until the user consents. With [compactForKeyboard] the prompt
 * drops the icon and title, uses the short text and puts its buttons in a row.
 */
@Composable
fun MapConsentGate(
    modifier: Modifier = Modifier,
    compactForKeyboard: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Because && short-circuits, rememberMapsAllowed calls ensureSdk only after consent is
    // GRANTED.
    if (rememberMapsAllowed()) {
        content()
    } else {
        val mapConsent = ServiceLocator.mapConsent
        // This branch also runs when consent is GRANTED but ensureSdk fails. In that case
        // showRefuse is false, so only the enable and privacy buttons appear.
        val state = mapConsent.choice.collectAsState().value
        // The refuse button is offered only while the choice is still UNKNOWN. After a refusal,
        // and always in compact mode, it is hidden.
        val showRefuse = !compactForKeyboard && state == MapConsentChoice.UNKNOWN
        MapConsentPrompt(
            compactForKeyboard = compactForKeyboard,
            showRefuse = showRefuse,
            onGrant = mapConsent::grant,
            onRefuse = mapConsent::refuse,
            modifier = modifier,
        )
    }
}

/**
 * In-map consent block that fills the same area as the map would.
 */
@Composable
private fun MapConsentPrompt(
    compactForKeyboard: Boolean,
    showRefuse: Boolean,
    onGrant: () -> Unit,
    onRefuse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    Box(
        modifier = modifier
            .background(Color(0xFF0D0D0D))
            .testTag(MAP_CONSENT_PROMPT_TAG),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(if (compactForKeyboard) 12.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(if (compactForKeyboard) 4.dp else 12.dp),
        ) {
            if (!compactForKeyboard) {
                Icon(
                    imageVector = Icons.Default.Map,
                    contentDescription = null,
                    tint = TelneTecPrimary,
                    modifier = Modifier.size(40.dp),
                )
                Text(
                    text = stringResource(R.string.map_consent_title),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = stringResource(
                    if (compactForKeyboard) R.string.map_consent_body_short else R.string.map_consent_body
                ),
                color = Color.White.copy(alpha = 0.75f),
                style = if (compactForKeyboard) {
                    MaterialTheme.typography.bodySmall
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                textAlign = TextAlign.Center,
            )
            // Both buttons are held as lambdas so the compact row and the full column can place
            // them without duplicating their setup.
            val grantButton: @Composable () -> Unit = {
                Button(
                    onClick = onGrant,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TelneTecPrimary,
                        contentColor = Color.Black,
                    ),
                ) { Text(stringResource(R.string.map_consent_allow)) }
            }
            val privacyButton: @Composable () -> Unit = {
                TextButton(onClick = { uriHandler.openUri(PRIVACY_URL) }) {
                    Text(stringResource(R.string.profile_privacy))
                }
            }
            if (compactForKeyboard) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    grantButton()
                    privacyButton()
                }
            } else {
                grantButton()
                // The privacy link stays last in both layouts, after the grant and optional refuse
                // buttons.
                if (showRefuse) {
                    TextButton(onClick = onRefuse) {
                        Text(stringResource(R.string.map_consent_refuse))
                    }
                }
                privacyButton()
            }
        }
    }
}

/**
 * A [GoogleMap] with the app's defaults: dark color scheme, shared UI settings and the
 * `R.raw.map_style_dark` style on the legacy renderer. Renders nothing until maps are allowed.
 */
@Composable
fun TelneTecGoogleMap(
    cameraPositionState: CameraPositionState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    isMyLocationEnabled: Boolean = false,
    onMapClick: ((LatLng) -> Unit)? = null,
    onMapLongClick: ((LatLng) -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // Returning before anything is composed leaves an empty slot with no prompt. Callers that want
    // the prompt wrap this in MapConsentGate.
    if (!rememberMapsAllowed()) return

    val context = LocalContext.current
    // Only an explicit true loads the raw style. Any other value passes null, leaving the dark
    // look to mapColorScheme.
    val mapStyleOptions = if (MapsRendererState.isLegacy.collectAsState().value == true) {
        MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_dark)
    } else {
        null
    }

    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraPositionState,
        properties = MapProperties(
            mapStyleOptions = mapStyleOptions,
            isMyLocationEnabled = isMyLocationEnabled,
        ),
        uiSettings = telneTecMapUiSettings,
        contentPadding = contentPadding,
        mapColorScheme = ComposeMapColorScheme.DARK,
        onMapClick = onMapClick,
        onMapLongClick = onMapLongClick,
        content = content,
    )
}

/**
 * Animates the camera to the given point. When the Maps SDK isn't available the
 * position is set directly instead.
 *
 * Returns true when the camera was animated.
 */
suspend fun CameraPositionState.moveTo(
    latitude: Double,
    longitude: Double,
    zoom: Float? = null,
    durationMs: Int,
): Boolean {
    val target = LatLng(latitude, longitude)
    // Without the SDK there is no map to animate. Setting the position directly still leaves the
    // state at the target, and a null zoom keeps the current zoom.
    if (!ServiceLocator.mapConsent.ensureSdk()) {
        // fromLatLngZoom resets tilt and bearing to 0, so this path can change them while the
        // animated path keeps them.
        position = CameraPosition.fromLatLngZoom(target, zoom ?: position.zoom)
        return false
    }
    // newLatLng keeps the map's current zoom, matching the fallback above.
    val update = if (zoom != null) {
        CameraUpdateFactory.newLatLngZoom(target, zoom)
    } else {
        CameraUpdateFactory.newLatLng(target)
    }
    // This suspends until the animation ends. If it is interrupted, it throws instead of returning
    // true.
    animate(update, durationMs)
    return true
}

/** Animates the camera to fit [bounds]; does nothing when the Maps SDK isn't available. */
suspend fun CameraPositionState.fitBounds(
    bounds: LatLngBounds,
    paddingPx: Int,
    durationMs: Int,
) {
    // Unlike moveTo, this sets no fallback position, so the camera stays where it was.
    if (!ServiceLocator.mapConsent.ensureSdk()) return
    animate(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx), durationMs)
}
