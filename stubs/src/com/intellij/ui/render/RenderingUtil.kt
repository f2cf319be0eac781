// Stand-in for the IDE platform: client property keys for renderers.
package com.intellij.ui.render

object RenderingUtil {
  /**
   * A plain object, where the platform declares a typed client-property key.
   */
  val CUSTOM_SELECTION_BACKGROUND = Any()
}
