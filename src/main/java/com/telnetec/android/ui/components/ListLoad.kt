package com.telnetec.android.ui.components

import com.telnetec.android.ui.screens.create.createContentLoadError

/**
 * Gemensamt laddnings-/feltillstånd för listor: antingen laddad lista (möjligen tom), ett fel,
 * eller aldrig laddad. Skiljer "tom lista" från "kunde inte hämta".
 */
sealed interface ListLoad<out T> {
  /** Laddad lista, eller tom för fel/ej laddad (för UI som inte ska skilja). */
  val items: List<T> get() = emptyList()

  /** Felmeddelandet om tillståndet är ett fel, annars null. */
  val error: String? get() = (this as? Failed)?.message

  data class Loaded<T>(override val items: List<T>) : ListLoad<T>
  /**
   * Nothing as the type argument lets Failed and NotLoaded stand in for any ListLoad<T>.
   */
  data class Failed(val message: String) : ListLoad<Nothing>
  data object NotLoaded : ListLoad<Nothing>

  companion object {
    /**
     * Klassificerar ett svar via delade [createContentLoadError]: ett fel blir [Failed],
     * en tom lista som aldrig laddats blir [NotLoaded], annars [Loaded].
     */
    fun <T> of(
      items: List<T>,
      failure: Throwable?,
      loadedOnce: Boolean,
      fallback: String,
    ): ListLoad<T> {
      // Checked first, so a failure wins over any items that were also passed.
      val msg = createContentLoadError(failure, items.isNotEmpty(), fallback)
      if (msg != null) return Failed(msg)
      // Only an empty list that was never loaded becomes NotLoaded; an empty list after a load
      // stays Loaded.
      if (!loadedOnce && items.isEmpty()) return NotLoaded
      return Loaded(items)
    }
  }
}
