/*
 * Stores the recording folder in application-level properties shared by all projects. Recordings
 * fall back to the temp directory while it is unset.
 */
package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.ide.util.PropertiesComponent

object CaptureMemorySnapshot {
  private const val FOLDER_KEY = "profiler.snapshots.folder"

  /** The folder where recordings are saved, or null when none is set. */
  var snapshotFolder: String?
    get() = PropertiesComponent.getInstance().getValue(FOLDER_KEY)
    set(value) = PropertiesComponent.getInstance().setValue(FOLDER_KEY, value)
}
