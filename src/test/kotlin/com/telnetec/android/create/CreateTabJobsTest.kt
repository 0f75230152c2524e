package com.telnetec.android.create

import com.telnetec.android.R
import org.junit.Test

/** The create tab's jobs, run from MainActivity against the stand-in. */
class CreateTabJobsTest : CreateTestSupport() {
    @Test
    fun nonHostGetsTheAmbassadorDialog() {
        signUp("plain")
        launchApp()
        openCreateTab()
        waitForText(str(R.string.create_host_account_required))
        tap(str(R.string.create_new_post))
        waitForText(str(R.string.ambassador_dialog_title))
    }

    @Test
    fun hostCreatesAPost() {
        signUpHost()
        launchApp()
        openCreateTab()
        tap(str(R.string.create_new_post))
        typeInto(str(R.string.form_post_title_placeholder), "Street party notes")
        tap(str(R.string.form_create_post))
        waitForText(str(R.string.create_my_posts))
        waitForText("Street party notes")
    }
}
