package com.telnetec.android.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Processvid flagga för om kartorna renderas med legacy-renderaren.
 */
object MapsRendererState {
  /**
   * Starts false; one shared mutable flow, so every collector sees each write.
   */
  val isLegacy = MutableStateFlow(false)
}
