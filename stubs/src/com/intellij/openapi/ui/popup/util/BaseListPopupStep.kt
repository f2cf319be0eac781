// Stand-in for the IDE platform: a list popup's step.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.PopupStep

open class BaseListPopupStep<T>(val title: String?, val values: List<T>) : PopupStep<T> {
  var finalRunnable: Runnable? = null
    private set

  open fun getTextFor(value: T) = value.toString()

  open fun isSelectable(value: T) = true

  open fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>? = PopupStep.FINAL_CHOICE

  fun doFinalStep(runnable: Runnable): PopupStep<*>? {
    finalRunnable = runnable
    return PopupStep.FINAL_CHOICE
  }
}
