/*
 * Shows one product, loaded by id, and switches between a loading view, an error view with retry,
 * and the full detail content. A LaunchedEffect keyed on the product id and a retry counter
 * fetches the product into remembered state, and every branch below reads that state. Several
 * choices depend on who is viewing: creator versus viewer, signed in or not, and free versus
 * priced. Together they decide which controls and sections appear. Two remembered flags open the
 * delete confirmation dialog and the report sheet, which are drawn after the scrolling column. Two
 * plain helpers at the end decide whether the message button shows and build the postal code
 * label.
 */
package com.telnetec.android.ui.screens.details

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.Session
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.ProductLocation
import com.telnetec.android.data.model.ReportContentType
import com.telnetec.android.data.remote.userFacingMessage
import com.telnetec.android.ui.components.CategoryBadge
import com.telnetec.android.ui.components.CollapsibleSection
import com.telnetec.android.ui.components.DetailActionBar
import com.telnetec.android.ui.components.DetailActions
import com.telnetec.android.ui.components.ErrorView
import com.telnetec.android.ui.components.FavoriteButton
import com.telnetec.android.ui.components.HeroHeader
import com.telnetec.android.ui.components.LoadingView
import com.telnetec.android.ui.components.ReportOverflowButton
import com.telnetec.android.ui.components.ReportSheet
import com.telnetec.android.ui.components.WebShareLink
import com.telnetec.android.ui.navigation.openCategory
import com.telnetec.android.ui.navigation.openConversation
import com.telnetec.android.ui.navigation.openLocation
import com.telnetec.android.ui.screens.messaging.CircleIconButton
import com.telnetec.android.ui.screens.messaging.ConfirmDialog
import com.telnetec.android.ui.theme.TelneTecBackground
import com.telnetec.android.ui.theme.TelneTecError
import com.telnetec.android.ui.theme.TelneTecPrimary
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Product detail: hero, core detail, ratings, description, tags/postal/categories,
// locations, and report.

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProductDetailScreen(navController: NavController, productId: String) {
    // The context is captured once so the fetch coroutine, the toast and the website and share
    // actions can resolve strings and launch intents outside composable scope.
    val context = LocalContext.current
    // The scope is bound to this composition, so a delete still running when the screen leaves
    // composition is cancelled rather than finishing against a stale NavController.
    val scope = rememberCoroutineScope()
    // These values are remembered across recompositions and drive every branch of the when below.
    var product by remember { mutableStateOf<APIProduct?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // retryCount holds no meaningful number; incrementing it only changes a LaunchedEffect key,
    // which restarts the fetch.
    var retryCount by remember { mutableIntStateOf(0) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showReportSheet by remember { mutableStateOf(false) }

    // A change to either key cancels any fetch in flight and starts a new one, so a retry or a new
    // productId always refetches.
    LaunchedEffect(productId, retryCount) {
        // The flags are reset before the request so the loading view replaces the error view at
        // once when the user taps retry.
        isLoading = true
        error = null
        try {
            product = ServiceLocator.productService.fetchProduct(productId)
        } catch (e: Exception) {
            // The localized fallback is resolved here and handed to userFacingMessage, and the
            // result is kept for the error view.
            error = e.userFacingMessage(context.getString(R.string.detail_could_not_load_product))
        }
        // The flag is cleared on both the success and the failure path, so the when falls through
        // to either the error view or the content.
        isLoading = false
    }

    // Copying the delegated state into a local val lets the compiler smart-cast it to non-null in
    // the else branch.
    val p = product
    // Order matters: loading wins over everything, then a missing product shows the error, and
    // only a loaded product reaches the content.
    when {
        isLoading -> LoadingView(Modifier.fillMaxSize().background(TelneTecBackground))
        p == null -> Box(Modifier.fillMaxSize().background(TelneTecBackground)) {
            // If no message was stored, the generic could-not-load string is used, so the error
            // view always has text.
            ErrorView(
                message = error ?: stringResource(R.string.detail_could_not_load_product),
                onRetry = { retryCount++ }
            )
        }

        else -> {
            // With no signed-in user the let yields null, and null == true is false, so signed-out
            // viewers are never treated as the creator.
            val isCreator = Session.currentUserId?.let { it == p.creator } == true
            // Primary locations sort first, because compareByDescending ranks true above false.
            // The rest sort by ascending distance, and a missing distance counts as
            // Double.MAX_VALUE, so it goes last. Example: A(primary, no distance), B(2.0 km), C(no
            // distance) orders as A, B, C. This sorted list feeds both the claim sections and the
            // location list.
            val locations = (p.locations ?: emptyList()).sortedWith(
                compareByDescending<ProductLocation> { it.isPrimary }.thenBy { it.distance ?: Double.MAX_VALUE }
            )

            // The whole page sits in one vertically scrolling column, so none of the sections
            // inside it scroll on their own.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TelneTecBackground)
                    .verticalScroll(rememberScrollState())
            ) {
                // A Box is used so the top bar overlay can be drawn on top of the hero image
                // instead of below it.
                Box {
                    HeroHeader(p.media ?: emptyList()) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                            Text(
                                p.title,
                                style = MaterialTheme.typography.headlineMedium,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                            // The sale badge needs both isOnSale and a non-null discountValue. If
                            // either is missing, no badge is drawn.
                            if (p.isOnSale) {
                                p.discountValue?.let {
                                    Text(
                                        stringResource(R.string.detail_discount_badge, it.toInt()),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier
                                            .background(Color.Red, CircleShape)
                                            .padding(horizontal = 10.dp, vertical = 4.dp)
                                    )
                                }
                            }
                            // The hero shows at most the first three categories. A null or empty
                            // list hides the row, and the full list appears again further down in
                            // CategoriesSection.
                            p.categories?.takeIf { it.isNotEmpty() }?.let { cats ->
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    cats.take(3).forEach {
                                        CategoryBadge(it.title, onClick = { navController.openCategory(it.id) })
                                    }
                                }
                            }
                        }
                    }
                    // The first argument is the back action. The trailing content is the row of
                    // circular buttons laid over the top edge of the hero.
                    DetailTopBarOverlay(
                        { navController.popBackStack() },
                        Modifier.align(Alignment.TopCenter)
                    ) {
                        // FavoriteButton passes the toggled state to favoriteProductAction
                        // together with the product.
                        FavoriteButton(p.favorited) { favorited ->
                            favoriteProductAction(p, favorited)
                        }
                        // The creator gets edit and delete. Everyone else, signed-out viewers
                        // included, gets the report overflow instead.
                        if (isCreator) {
                            // The edit route is built by string interpolation, so the product id
                            // is inserted into the path as it is.
                            CircleIconButton(
                                Icons.Filled.Edit,
                                stringResource(R.string.action_edit),
                                tint = TelneTecPrimary,
                                onClick = { navController.navigate("editProduct/${p.id}") }
                            )
                            // Tapping delete only raises the flag. The actual request runs in the
                            // dialog's onConfirm below.
                            CircleIconButton(
                                Icons.Filled.Delete,
                                stringResource(R.string.action_delete),
                                tint = TelneTecError,
                                onClick = { showDeleteDialog = true }
                            )
                        } else {
                            ReportOverflowButton { showReportSheet = true }
                        }
                    }
                }

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // This is the price card. Free products show a single label, and all sale
                    // details live only in the paid branch.
                    SectionCard {
                        if (p.isFree) {
                            Text(
                                stringResource(R.string.detail_free),
                                style = MaterialTheme.typography.headlineMedium,
                                color = TelneTecPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(
                                    p.formattedPrice,
                                    style = MaterialTheme.typography.headlineMedium,
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                                // The struck-through original price needs isOnSale and a non-null
                                // originalPriceValue. It is formatted with two decimals and the
                                // default locale, so 19.5 with currency "EUR" becomes "19.50 EUR"
                                // under an English locale and "19,50 EUR" under a German one.
                                if (p.isOnSale) p.originalPriceValue?.let {
                                    Spacer(Modifier.width(10.dp))
                                    val original = String.format(Locale.getDefault(), "%.2f %s", it, p.currency)
                                    Text(
                                        original,
                                        color = Color.White.copy(alpha = 0.5f),
                                        textDecoration = TextDecoration.LineThrough,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                }
                            }
                            // This repeats the discount in the price card, using the same isOnSale
                            // and discountValue conditions as the hero badge.
                            if (p.isOnSale) {
                                p.discountValue?.let {
                                    Text(
                                        stringResource(R.string.detail_save_percent, it.toInt()),
                                        color = Color(0xFFFF5252),
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }

                    // Because the auth flow is collected as state, the message button appears or
                    // disappears as soon as the sign-in status changes.
                    val isAuthenticated by ServiceLocator.authService.isAuthenticated.collectAsState()
                    // Example: if creator "u1" is viewed by signed-in user "u2", the button shows.
                    // If "u1" views their own product, or nobody is signed in, it stays hidden.
                    if (showsMessageSeller(p.creator, Session.currentUserId, isAuthenticated)) {
                        Button(
                            onClick = { navController.openConversation(null, p.creator, p.id) },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = TelneTecPrimary,
                                contentColor = Color.Black
                            )
                        ) {
                            Icon(Icons.Filled.Email, contentDescription = null, tint = Color.Black)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.detail_message_seller), fontWeight = FontWeight.Bold)
                        }
                    }

                    // Giveaway claim section. Hosts see the claims UI; other
                    // signed-in users see a claim section per product location.
                    if (p.isFree) {
                        // This reads the same auth flow a second time, so isSignedIn always
                        // carries the same value as isAuthenticated above.
                        val isSignedIn by ServiceLocator.authService.isAuthenticated.collectAsState()
                        if (isSignedIn) {
                            if (isCreator) {
                                // For the host, claims are looked up by product id alone, not per
                                // location.
                                HostClaimsSection(p.id)
                            } else {
                                // Non-hosts get one claim section per location, in the sorted
                                // order. The third argument is true only when the product has more
                                // than one location.
                                locations.forEach { loc ->
                                    GiveawayClaimSection(p, loc, locations.size > 1)
                                }
                            }
                        }
                    }

                    // The card is shown if at least one rating exists, and each rating column
                    // inside it is drawn independently.
                    if (p.productRating != null || p.companyRating != null) {
                        SectionCard {
                            Text(
                                stringResource(R.string.detail_ratings),
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                                p.productRating?.let { rating ->
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(
                                            stringResource(R.string.detail_product),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = Color.White.copy(alpha = 0.6f)
                                        )
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            StarRating(rating)
                                            // The rating is shown to one decimal in the default
                                            // locale, for example 4.36 becomes "4.4", or "4,4"
                                            // under a German locale.
                                            Text(
                                                String.format(Locale.getDefault(), "%.1f", rating),
                                                style = MaterialTheme.typography.labelSmall,
                                                color = Color.White.copy(alpha = 0.6f),
                                                modifier = Modifier.padding(start = 6.dp)
                                            )
                                        }
                                    }
                                }
                                p.companyRating?.let { rating ->
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(
                                            stringResource(R.string.detail_company),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = Color.White.copy(alpha = 0.6f)
                                        )
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            StarRating(rating)
                                            Text(
                                                String.format(Locale.getDefault(), "%.1f", rating),
                                                style = MaterialTheme.typography.labelSmall,
                                                color = Color.White.copy(alpha = 0.6f),
                                                modifier = Modifier.padding(start = 6.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A null or empty description skips the section entirely.
                    p.description?.takeIf { it.isNotEmpty() }?.let { description ->
                        DescriptionSection(description)
                    }

                    // The safety card appears only for a non-empty toxInfo and shows the text
                    // below a warning header.
                    p.toxInfo?.takeIf { it.isNotEmpty() }?.let { tox ->
                        SectionCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Filled.Warning, contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = Color(0xFFFF9800)
                                )
                                Text(
                                    stringResource(R.string.detail_safety_ingredients),
                                    modifier = Modifier.padding(start = 8.dp),
                                    color = Color.White,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                            Text(
                                tox,
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    // Action bar: Website · Share.
                    val actions = buildList {
                        // A website action is added only for a non-empty product URL, so this list
                        // may end up empty.
                        p.productUrl?.takeIf { it.isNotEmpty() }?.let {
                            add(DetailActions.website(context, stringResource(R.string.detail_website), it))
                        }
                    }
                    // The share action is always appended after the optional website action, so
                    // the bar always has at least one entry.
                    val shareTitle = stringResource(R.string.action_share)
                    // The share text joins the title, the description if present, the formatted
                    // price, the product URL on its own line if present, and finally the web share
                    // link for this product id. Blank lines separate the blocks.
                    val shareText = buildString {
                        append(p.title)
                        p.description?.let { append("\n\n$it") }
                        append("\n\n" + p.formattedPrice)
                        p.productUrl?.let { append("\n$it") }
                        append("\n\n" + WebShareLink.url(WebShareLink.Kind.PRODUCT, p.id))
                    }
                    DetailActionBar(actions + DetailActions.share(context, shareTitle, shareText))

                    // This is the full category list, unlike the hero, which shows three. Tapping
                    // a category opens it through the same openCategory route.
                    p.categories?.takeIf { it.isNotEmpty() }?.let { categories ->
                        CategoriesSection(categories) { navController.openCategory(it.id) }
                    }
                    // The tags are passed to TagsSection as they are, with no emptiness check at
                    // this call site.
                    TagsSection(p.tagsArray)
                    // The postal card is drawn only when displayPostalCode is non-null. The
                    // country and city are added by postalCodeLabel.
                    p.displayPostalCode?.let { postal ->
                        SectionCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Filled.Place, contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = TelneTecPrimary
                                )
                                Column(modifier = Modifier.padding(start = 8.dp)) {
                                    // Country is suffixed for non-German products only.
                                    Text(
                                        postalCodeLabel(
                                            prefix = stringResource(R.string.detail_postal_code_prefix),
                                            code = postal,
                                            countryCode = p.countryCode,
                                            city = p.postalCity
                                        ),
                                        style = MaterialTheme.typography.titleMedium,
                                        color = Color.White,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Text(
                                        stringResource(R.string.detail_postal_code_approximate),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color.White.copy(alpha = 0.6f)
                                    )
                                }
                            }
                        }
                    }
                    // The location list starts collapsed. Its title picks the singular or plural
                    // resource by count and passes the count as a format argument in both cases.
                    if (locations.isNotEmpty()) {
                        CollapsibleSection(
                            title = if (locations.size == 1) stringResource(R.string.detail_available_at_location_one, locations.size)
                            else stringResource(R.string.detail_available_at_location_other, locations.size),
                            icon = Icons.Filled.Place,
                            defaultExpanded = false
                        ) {
                            Column {
                                // A divider is drawn only when i < lastIndex, so it separates rows
                                // and never trails the last one.
                                locations.forEachIndexed { i, loc ->
                                    ProductLocationRow(loc) { navController.openLocation(loc.id) }
                                    if (i < locations.lastIndex) {
                                        HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The dialog closes before the request starts. If the delete succeeds, the screen pops
            // back; if it fails, a toast explains why, and the user stays on the product.
            if (showDeleteDialog) {
                ConfirmDialog(
                    title = stringResource(R.string.detail_delete_product),
                    message = stringResource(R.string.detail_delete_confirm_message, p.title),
                    confirmLabel = stringResource(R.string.action_delete),
                    onConfirm = {
                        showDeleteDialog = false
                        scope.launch {
                            try {
                                ServiceLocator.productService.deleteProduct(p.id)
                                navController.popBackStack()
                            } catch (e: Exception) {
                                // Cancellation is rethrown so that leaving the screen mid-request
                                // ends the coroutine quietly instead of showing a failure toast.
                                if (e is CancellationException) throw e
                                Toast.makeText(
                                    context,
                                    e.userFacingMessage(context.getString(R.string.detail_delete_failed)),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    onDismiss = { showDeleteDialog = false }
                )
            }
            // The report sheet is tied to this product's id and is dismissed only by clearing the
            // flag.
            if (showReportSheet) {
                ReportSheet(
                    contentType = ReportContentType.PRODUCT,
                    contentId = p.id,
                    onDismiss = { showReportSheet = false }
                )
            }
        }
    }
}

/**
 * Draws one tappable location row: an icon that marks the primary location, the name and an
 * optional one-line address, and an availability dot with its label. Stock and distance are added
 * when present, and a trailing chevron ends the row. Tapping anywhere in the row calls onClick.
 */
@Composable
private fun ProductLocationRow(location: ProductLocation, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Primary locations get a star in the primary color; all others get a dimmed place marker.
        Icon(
            if (location.isPrimary) Icons.Filled.Star else Icons.Filled.Place,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (location.isPrimary) TelneTecPrimary else Color.White.copy(alpha = 0.6f)
        )
        // weight(1f) lets the text column take the leftover width, which keeps the chevron pinned
        // to the right edge.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(location.name, style = MaterialTheme.typography.bodyMedium, color = Color.White, fontWeight = FontWeight.Bold)
            location.address?.let {
                // The address is capped at one line so long addresses do not push the status row
                // down.
                Text(it, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.6f), maxLines = 1)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot's color and the label text both come from the same
                    // availabilityStatus, so the two always agree.
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(availabilityColor(location.availabilityStatus), CircleShape)
                    )
                    Text(
                        availabilityLabel(location.availabilityStatus),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.6f),
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
                // Only null hides the stock line, so a quantity of 0 is still shown.
                location.stockQuantity?.let {
                    Text(
                        stringResource(R.string.detail_in_stock, it),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.6f)
                    )
                }
                location.distanceString?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.6f)
                    )
                }
            }
        }
        // The chevron is decorative and has no content description; the whole row is the click
        // target.
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.5f))
    }
}

// The seller can be messaged only by another signed-in user.
fun showsMessageSeller(creatorId: String, currentUserId: String?, signedIn: Boolean): Boolean =
    signedIn && creatorId.isNotBlank() && currentUserId != null && creatorId != currentUserId

// "<prefix> <code> <city>", with the country code appended unless it is DE.
fun postalCodeLabel(prefix: String, code: String, countryCode: String?, city: String? = null): String {
    // The code is always kept. The city is trimmed and dropped when blank, so code "10115" with
    // city " Berlin " gives "10115 Berlin", and with city "  " gives just "10115".
    val place = listOfNotNull(code, city?.trim()?.takeIf { it.isNotEmpty() }).joinToString(" ")
    // Trimming and uppercasing with Locale.ROOT means " de " is also treated as DE and suppressed,
    // whatever the device locale. A blank code becomes null.
    val country = countryCode?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && it != "DE" }
    // Example: prefix "Postal code", code "1010", city "Wien" and countryCode "at" give "Postal
    // code 1010 Wien (AT)". The same input with countryCode "DE" or null gives "Postal code 1010
    // Wien".
    return if (country == null) "$prefix $place" else "$prefix $place ($country)"
}
