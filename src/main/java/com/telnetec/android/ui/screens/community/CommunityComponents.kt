package com.telnetec.android.ui.screens.community

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.data.model.APIGroup
import com.telnetec.android.data.model.GroupMembership
import com.telnetec.android.data.model.MemberStatus
import com.telnetec.android.data.model.Visibility
import com.telnetec.android.ui.components.RemoteImage
import com.telnetec.android.ui.theme.TelneTecCardBackground
import com.telnetec.android.ui.theme.TelneTecPrimary

// -------------------------------------------------------------------------
// Colours of the community screens (status badges, action buttons, icons)
// -------------------------------------------------------------------------

val ColorRed = Color(0xFFFF453A)
val ColorGreen = Color(0xFF30D158)
val ColorBlue = Color(0xFF0A84FF)
val ColorOrange = Color(0xFFFF9F0A)
val ColorYellow = Color(0xFFFFD60A)
val ColorPurple = Color(0xFFBF5AF2)

/**
 * A colour from "#RRGGBB" or "#AARRGGBB" (the '#' may be left out); null for anything else.
 */
fun parseHexColor(hex: String): Color? {
    val digits = hex.trim().removePrefix("#")
    val value = digits.toLongOrNull(16) ?: return null
    return when (digits.length) {
        6 -> Color(0xFF000000L or value)
        8 -> Color(value)
        else -> null
    }
}

/** The title a group is shown under: its title, or its slug when the title is blank. */
fun groupDisplayTitle(title: String, slug: String?): String = title.ifBlank { slug.orEmpty() }

/**
 * The entries of the community tab for the given meta groups, in the order given: the groups
 * with the Connect and Marketplace slugs become those entries, any other one lists its subgroups.
 * Null (not loaded, no position) gives no entries.
 */
fun metaGroupEntries(metaGroups: List<APIGroup>?): List<MetaGroupEntry> =
    metaGroups.orEmpty().map { group ->
        when (group.slug) {
            MetaGroupSlug.CONNECT -> MetaGroupEntry.Connect
            MetaGroupSlug.MARKETPLACE -> MetaGroupEntry.Marketplace
            else -> MetaGroupEntry.Subgroups(group.id, group.title, group.description, group.color)
        }
    }

/**
 * The newest position any location provider still holds, as latitude to longitude; null without
 * location permission or without a fix. Nothing is requested from the providers.
 */
@SuppressLint("MissingPermission")
fun lastKnownLocation(context: Context): Pair<Double, Double>? {
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // A provider that throws (disabled, no permission after all) just gives no fix.
    return manager.allProviders
        .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        .maxByOrNull { it.elapsedRealtimeNanos }
        ?.let { it.latitude to it.longitude }
}

// -------------------------------------------------------------------------
// Rows and cards
// -------------------------------------------------------------------------

/**
 * A group in a list: icon, title, visibility and tags; tapping it calls [onClick]. [content]
 * (action buttons) is laid out at full width under the row.
 */
@Composable
internal fun GroupRow(
    group: APIGroup,
    onClick: () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    val tint = group.color?.let(::parseHexColor) ?: TelneTecPrimary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TelneTecCardBackground)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(44.dp).background(tint.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Groups, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    groupDisplayTitle(group.title, group.slug),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val visibility = stringResource(
                    if (group.visibility == Visibility.PRIVATE) R.string.community_private else R.string.community_public,
                )
                Text(
                    (listOf(visibility) + group.tagsArray).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (group.visibility == Visibility.PRIVATE) {
                Icon(Icons.Default.Lock, contentDescription = null, tint = Color.White.copy(alpha = 0.4f), modifier = Modifier.size(16.dp))
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.4f))
        }
        if (content != null) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), propagateMinConstraints = true) {
                content()
            }
        }
    }
}

/** [GroupRow] that opens the group. */
@Composable
internal fun GroupRow(
    group: APIGroup,
    navController: NavController,
    content: (@Composable () -> Unit)? = null,
) {
    val onClick = remember(navController, group) { OpenGroupAction(navController, group) }
    GroupRow(group, onClick, content)
}

/**
 * A card leading to another screen: a tinted icon, title, optional subtitle and, when [badge] is
 * above zero, a count in [badgeColor].
 */
@Composable
internal fun MetaEntryCard(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String?,
    badge: Int = 0,
    badgeColor: Color = TelneTecPrimary,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TelneTecCardBackground)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(44.dp).background(tint.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.White)
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.6f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (badge > 0) {
            Box(
                modifier = Modifier.background(badgeColor, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("$badge", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Color.White)
            }
            Spacer(Modifier.width(6.dp))
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.4f))
    }
}

/** A section title with a leading icon. */
@Composable
internal fun SectionHeader(icon: ImageVector, title: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = TelneTecPrimary, modifier = Modifier.size(20.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Color.White)
    }
}

/** A small rounded label in [color] on a faint fill of the same colour. */
@Composable
internal fun PillBadge(text: String, color: Color) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier = Modifier
            .background(color.copy(alpha = 0.18f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Label and colour of a member's role badge. */
@Composable
internal fun membershipBadgeInfo(status: MemberStatus): Pair<String, Color> = when (status) {
    MemberStatus.OWNER -> stringResource(R.string.community_role_owner) to ColorOrange
    MemberStatus.ADMIN -> stringResource(R.string.community_role_admin) to ColorOrange
    MemberStatus.MODERATOR -> stringResource(R.string.community_role_moderator) to ColorBlue
    else -> stringResource(R.string.community_role_member) to TelneTecPrimary
}

/**
 * A member in a list: avatar, name and username, then [actions] at the end. A null [onClick]
 * leaves the row without a tap action.
 */
@Composable
internal fun MemberRow(
    member: GroupMembership,
    onClick: (() -> Unit)?,
    actions: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TelneTecCardBackground)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(member.avatar, Modifier.size(40.dp).clip(CircleShape))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                member.memberDisplayName,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            member.username?.let {
                Text("@$it", style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.6f), maxLines = 1)
            }
        }
        actions()
    }
}
