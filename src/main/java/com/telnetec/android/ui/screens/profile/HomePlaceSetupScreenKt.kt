package com.telnetec.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telnetec.android.R
import com.telnetec.android.ui.theme.TelneTecPrimary

/** [HomePlaceSetupScreen] hoisted lambdas. */
internal object HomePlaceSetupScreenKt {
    /** Hoisted row-scope lambda. */
    internal val homePlaceSetupSkip: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.home_place_setup_skip), color = TelneTecPrimary)
    }
}
