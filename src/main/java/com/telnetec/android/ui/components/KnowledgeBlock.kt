/*
 * Models a knowledge entry's content as a closed set of block kinds: three kinds carry only a
 * string, while Image and Author wrap existing data-model values unchanged.
 */
package com.telnetec.android.ui.components

import com.telnetec.android.data.model.KnowledgeAuthorEntry
import com.telnetec.android.data.model.KnowledgeContentBlock

/** Innehållsblock i en kunskapspost. */
sealed interface KnowledgeBlock {
  data class Article(val text: String) : KnowledgeBlock
  data class Image(val image: KnowledgeContentBlock.Image) : KnowledgeBlock
  data class Author(val entry: KnowledgeAuthorEntry) : KnowledgeBlock
  data class InstitutionText(val text: String) : KnowledgeBlock
  data class DemoNotice(val text: String) : KnowledgeBlock
}
