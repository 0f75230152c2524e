package com.telnetec.android.profile

import com.telnetec.android.R
import com.telnetec.android.data.model.APIError
import com.telnetec.android.data.model.APIHostInvite
import com.telnetec.android.data.model.HoneyDropTransaction
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.StringLookup
import com.telnetec.android.ui.components.imageedit.ImageEditMath
import com.telnetec.android.ui.components.imageedit.NormalizedCrop
import com.telnetec.android.ui.components.imageedit.PixelRect
import com.telnetec.android.ui.components.imageedit.PixelSize
import com.telnetec.android.ui.screens.profile.HoneyDropRows
import com.telnetec.android.ui.screens.profile.capHostInviteNote
import com.telnetec.android.ui.screens.profile.hostInviteNoteLength
import com.telnetec.android.ui.screens.profile.loadQrInvites
import com.telnetec.android.ui.screens.profile.profileSaveError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.IOException

/** The rules the profile pages rest on: note counting, crop geometry, HoneyDrop rows, save errors, QR lists. */
class ProfilePagesRulesTest {

    @Test
    fun inviteNotesAreCountedAndCutAsTheServerCounts() {
        // Leading whitespace is free; a run after text counts once.
        assertEquals(3, hostInviteNoteLength("  a \t b"))
        // A variation selector after a symbol is free; a second one is not.
        assertEquals(1, hostInviteNoteLength("\u2764\uFE0F"))
        assertEquals(2, hostInviteNoteLength("\u2764\uFE0F\uFE0F"))
        assertEquals(200, capHostInviteNote("a".repeat(250)).length)
        // A cluster that would cross the limit is dropped whole (e with a combining accent costs 2).
        assertEquals("a".repeat(199), capHostInviteNote("a".repeat(199) + "e\u0301"))
    }

    @Test
    fun cropStaysInsideTheImageAndAboveTheMinimum() {
        val crop = NormalizedCrop(0.2f, 0.2f, 0.5f, 0.5f)
        // A corner cannot pass the opposite edge minus the minimum side.
        assertEquals(0.4f, ImageEditMath.dragCorner(crop, ImageEditMath.Corner.TOP_LEFT, 0.5f, 0f).left, 1e-6f)
        // A frame at a border moves only as far as the border, keeping its size.
        val moved = ImageEditMath.dragFrame(NormalizedCrop(0.8f, 0f, 0.95f, 1f), 0.2f, 0f)
        assertEquals(1f, moved.right, 1e-6f)
        assertEquals(0.15f, moved.width, 1e-6f)
        // A quarter turn each way gives the crop back.
        val exact = NormalizedCrop(0.25f, 0.125f, 0.5f, 0.75f)
        assertEquals(exact, ImageEditMath.rotateCropCounterClockwise(ImageEditMath.rotateCropClockwise(exact)))
        assertEquals(PixelSize(20, 40), ImageEditMath.rotatedSize(40, 20, -270))
        assertEquals(PixelRect(99, 0, 100, 1), ImageEditMath.cropPixels(100, 100, NormalizedCrop(1f, 0f, 1f, 0f)))
        assertEquals(PixelSize(2560, 1500), ImageEditMath.scaledToFit(5120, 3000))
        assertEquals(4, ImageEditMath.sampleSizeFor(4000, 3000, 1000))
    }

    @Test
    fun honeyDropRowsLabelKnownActionsAndShowOnlyFreeNotes() {
        fun tx(action: String, note: String?) = HoneyDropTransaction("t", 1, action, "post", "p", note)
        assertEquals(R.string.honeydrops_action_revoked, HoneyDropRows.labelRes("revoke_create_location"))
        assertNull(HoneyDropRows.labelRes("bonus_week"))
        assertNull(HoneyDropRows.visibleNote(tx("create_post", "for the post")))
        assertEquals("thanks", HoneyDropRows.visibleNote(tx("admin_grant", "thanks")))
        assertEquals("streak", HoneyDropRows.visibleNote(tx("bonus_week", "streak")))
        assertNull(HoneyDropRows.visibleNote(tx("bonus_week", "  ")))
    }

    @Test
    fun profileSaveErrorsNameTheLimitOrFallBack() {
        val strings = StringLookup { id, args -> "$id:${args.joinToString()}" }
        val tooLong = ApiException.Validation(listOf(APIError(field = "tagline", code = "too_long", max = 200)))
        assertEquals("${R.string.profile_tagline_too_long}:200", profileSaveError(tooLong, strings))
        assertEquals("${R.string.profile_generic_error}:", profileSaveError(ApiException.Network(IOException()), strings))
        assertEquals("${R.string.profile_save_failed}:Not yours", profileSaveError(ApiException.Conflict("Not yours"), strings))
    }

    @Test
    fun inviteListsKeepQrCodesAndReportFailureAsNull() = runBlocking {
        val qr = APIHostInvite(id = "a", isQr = true)
        assertEquals(listOf(qr), loadQrInvites { listOf(qr, APIHostInvite(id = "b")) })
        assertNull(loadQrInvites { throw ApiException.NotFound() })
    }
}
