/*
 * Pins the pure rules behind the create and edit forms, with no screen involved: how a product
 * form state becomes a request, when a form may be submitted, how group access and media lists are
 * turned into service calls, how the create button's label is sized, and how tag text is split.
 * Each test feeds literal input and asserts the exact output or the exact ordered list of recorded
 * calls. For the diff helpers, the order of the calls is therefore part of the rule.
 */
package com.telnetec.android.create

import com.telnetec.android.data.model.AreaDraft
import com.telnetec.android.data.model.EntityMedia
import com.telnetec.android.data.model.GroupAccessGrant
import com.telnetec.android.data.model.MediaType
import com.telnetec.android.ui.screens.create.CREATE_LABEL_MAX_SP
import com.telnetec.android.ui.screens.create.CREATE_LABEL_MIN_SP
import com.telnetec.android.ui.screens.create.CreateButtonLabelPlan
import com.telnetec.android.ui.screens.create.planCreateButtonLabel
import com.telnetec.android.ui.screens.forms.EventFormState
import com.telnetec.android.ui.screens.forms.FormMediaItem
import com.telnetec.android.ui.screens.forms.ProductFormState
import com.telnetec.android.ui.screens.forms.isPlausiblePostalCode
import com.telnetec.android.ui.screens.forms.saveFormMediaChanges
import com.telnetec.android.ui.screens.forms.saveGroupAccessDiff
import com.telnetec.android.ui.screens.forms.tagsToList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the create and edit forms rest on. */
class FormRulesTest {
    @Test
    fun productPayloadFollowsPriceGiveawayAndWhereToGetIt() {
        // A price of 20 with 25 percent off gives 20 × 0.75 = 15 as the current price, and the
        // title is trimmed.
        val sale = ProductFormState().apply { title = " Pears "; priceOriginal = "20"; discountPercent = "25" }.toRequest()
        assertEquals("Pears", sale.title)
        assertEquals(15.0, sale.priceCurrent!!, 0.001)
        assertEquals(20.0, sale.priceOriginal!!, 0.001)
        // A sale is not a giveaway, so no claim hold time is sent.
        assertNull(sale.claimHoldMinutes)
        // A discount above 100 is ignored, as in the form's price preview.
        val overdone = ProductFormState().apply { title = "Pears"; priceOriginal = "20"; discountPercent = "150" }.toRequest()
        assertEquals(20.0, overdone.priceCurrent!!, 0.001)

        val giveaway = ProductFormState().apply {
            // The hold of 5 minutes comes out as 15 and the offer of 2000 minutes as 1440, so both
            // values are held to a range rather than sent as typed.
            title = "Lemons"; isFree = true; claimHoldMinutes = "5"; claimOfferMinutes = "2000"
            usesPostalCode = true; postalCode = " 10115 "
        }.toRequest()
        assertEquals(15, giveaway.claimHoldMinutes)
        assertEquals(1440, giveaway.claimOfferMinutes)
        // Postal-code mode sends an empty place list, not null, together with the trimmed code and
        // a country code.
        assertEquals(emptyList<String>(), giveaway.locationIds)
        assertEquals("10115", giveaway.postalCode)
        assertEquals("DE", giveaway.countryCode)

        // An area replaces places and postal code.
        val area = ProductFormState().apply {
            title = "Plums"; isFree = true; usesPostalCode = true; postalCode = "10115"
            area = AreaDraft(on = true, latitude = 52.5, longitude = 13.4)
        }.toRequest()
        // With an area switched on, both the place list and the postal code are null, even though
        // a postal code was typed.
        assertNull(area.locationIds)
        assertNull(area.postalCode)
    }

    @Test
    fun formsCanBeSubmittedOnlyWhenComplete() {
        val product = ProductFormState().apply { title = "Lemons"; isFree = true }
        // A free product with no place, postal code or area cannot be submitted.
        assertFalse(product.canSubmit)
        product.usesPostalCode = true
        product.postalCode = "AB"
        assertFalse(product.canSubmit)
        product.postalCode = "SW1A 1AA"
        assertTrue(product.canSubmit)
        product.usesPostalCode = false
        product.area = AreaDraft(on = true, latitude = 52.5, longitude = 13.4, radiusKm = 5.0)
        assertTrue(product.canSubmit)
        assertFalse(isPlausiblePostalCode("ABCDE"))

        val event = EventFormState().apply { title = "Jazz" }
        // An event that ends exactly when it starts is refused; one minute later is accepted.
        event.endDate = event.startDate
        assertFalse(event.canSubmit)
        event.endDate = event.startDate.plusMinutes(1)
        assertTrue(event.canSubmit)
    }

    @Test
    fun groupAccessDiffRevokesGrantsAndRegrantsChangedLevels() = runBlocking {
        val calls = mutableListOf<String>()
        saveGroupAccessDiff(
            desired = listOf(grant("a", "view"), grant("b", "manage"), grant("c", "view")),
            original = listOf(grant("a", "view"), grant("b", "view"), grant("d", "view")),
            grantAccess = { group, level -> calls += "grant $group $level" },
            revokeAccess = { group -> calls += "revoke $group" },
        )
        // Traced: d exists only in the original, so it is revoked; b changed from view to manage,
        // so it is revoked and then granted again; c is new, so it is granted; a is unchanged, so
        // it makes no call.
        assertEquals(listOf("revoke d", "revoke b", "grant b manage", "grant c view"), calls)
    }

    @Test
    fun mediaChangesUnlinkAddAndRelinkAndCollectFailures() = runBlocking {
        val first = existing("m1", primary = true)
        val second = existing("m2", primary = false)
        val picked = FormMediaItem(id = "local", uploadedMediaId = "m3", type = MediaType.IMAGE)
        val calls = mutableListOf<String>()
        val failures = saveFormMediaChanges(
            originalItems = listOf(first, second),
            currentItems = listOf(picked, first),
            addMedia = { id, primary, order ->
                calls += "add $id $primary $order"
                if (id == "m1") error("refused")
            },
            removeMedia = { id -> calls += "remove $id" },
        )
        // Traced: m2 was dropped and is removed; m3 is new at position 0 and not primary; m1 moved
        // from position 0 to 1 and is removed and added again. Its add throws, and that error
        // comes back as the one failure instead of being thrown.
        assertEquals(listOf("remove m2", "add m3 false 0", "remove m1", "add m1 true 1"), calls)
        assertEquals(1, failures.size)
    }

    @Test
    fun createButtonLabelShrinksToFitThenWraps() {
        // 10 px per sp of font size.
        val measure = { sp: Float -> (sp * 10).toInt() }
        // At 10 px per sp, a width of 125 fits exactly 12.5 sp. A width of 50 would need 5 sp,
        // which falls below the minimum, so the label uses the minimum size and two lines.
        assertEquals(CreateButtonLabelPlan(CREATE_LABEL_MAX_SP, 1), planCreateButtonLabel(200, measure))
        assertEquals(CreateButtonLabelPlan(12.5f, 1), planCreateButtonLabel(125, measure))
        assertEquals(CreateButtonLabelPlan(CREATE_LABEL_MIN_SP, 2), planCreateButtonLabel(50, measure))
    }

    @Test
    fun tagsAreTrimmedAndBlanksDropped() {
        assertEquals(listOf("music", "outdoor"), tagsToList(" music, ,outdoor "))
        // Input made only of separators and blanks gives null rather than an empty list.
        assertNull(tagsToList(" , "))
    }

    private fun grant(group: String, level: String) = GroupAccessGrant(groupId = group, groupTitle = group, accessLevel = level)

    private fun existing(id: String, primary: Boolean) =
        FormMediaItem.fromExisting(EntityMedia(id = id, name = id, type = MediaType.IMAGE, isPrimary = primary))
}
