// Stand-in for the IDE platform: the system clipboard.
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager {
  /**
   * Only the system clipboard is set here; the IDE's also keeps a copy history.
   */
  fun setContents(content: Transferable) = Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)

  companion object {
    private val instance = CopyPasteManager()

    fun getInstance() = instance
  }
}
