// Stand-in for the IDE platform: the dark look-and-feel's table header.
package com.intellij.ide.ui.laf.darcula

import javax.swing.plaf.basic.BasicTableHeaderUI

/**
 * Paints as the basic header here, without the IDE's Darcula look.
 */
class DarculaTableHeaderUI : BasicTableHeaderUI()
