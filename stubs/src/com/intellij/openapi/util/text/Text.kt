// Stand-in for the IDE platform: HTML building with escaped text, and string helpers.
package com.intellij.openapi.util.text

import java.text.DecimalFormat

class HtmlChunk private constructor(private val tag: String, private val style: String? = null) {
  private val children = mutableListOf<Any>()

  fun addText(text: String) = apply { children += text }

  fun children(vararg chunks: HtmlChunk) = apply { children.addAll(chunks) }

  override fun toString(): String {
    val inner = children.joinToString("") { if (it is String) escape(it) else it.toString() }
    // The style value goes in unescaped here, unlike the platform, which escapes attribute values.
    return "<$tag${style?.let { " style=\"$it\"" } ?: ""}>$inner</$tag>"
  }

  companion object {
    fun div(style: String? = null) = HtmlChunk("div", style)

    fun span(style: String? = null) = HtmlChunk("span", style)

    fun tag(name: String) = HtmlChunk(name)

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
  }
}

class HtmlBuilder {
  private val chunks = mutableListOf<HtmlChunk>()

  fun append(chunk: HtmlChunk) = apply { chunks += chunk }

  fun wrapWithHtmlBody() = HtmlChunk.tag("html").children(HtmlChunk.tag("body").children(*chunks.toTypedArray()))

  override fun toString() = chunks.joinToString("")
}

object StringUtil {
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String =
    if (text.length <= maxLength) text else text.take(maxLength - suffixLength - 1) + "\u2026" + text.takeLast(suffixLength)

  fun formatFileSize(size: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = size.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
      value /= 1024
      unit++
    }
    return DecimalFormat("0.##").format(value) + " " + units[unit]
  }
}
