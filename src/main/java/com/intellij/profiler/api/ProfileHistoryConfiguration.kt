/*
 * Keeps an ordered list of absolute snapshot paths under one project property key. Every read goes
 * back to PropertiesComponent, so nothing is cached here.
 */
package com.intellij.profiler.api

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import java.io.File

class ProfilerDumpDescriptor(val file: File) {
  val name: String get() = file.name
}

/**
 * The snapshots opened in a project, newest first, kept with the project's properties.
 */
class ProfileHistoryConfiguration(private val project: Project) {
  fun history(): List<ProfilerDumpDescriptor> = paths().map { ProfilerDumpDescriptor(File(it)) }

  /** Puts the file on top; a file already there moves up. */
  fun add(file: File) = save(listOf(file.absolutePath) + (paths() - file.absolutePath))

  /**
   * Paths are compared as absolute strings, so a file given by a relative path still matches its
   * stored entry.
   */
  fun remove(file: File) = save(paths() - file.absolutePath)

  private fun paths() = PropertiesComponent.getInstance(project).getList(HISTORY_KEY).orEmpty()

  private fun save(paths: List<String>) = PropertiesComponent.getInstance(project).setList(HISTORY_KEY, paths)

  companion object {
    private const val HISTORY_KEY = "profiler.snapshots.history"

    fun getInstance(project: Project) = project.getService(ProfileHistoryConfiguration::class.java)
  }
}
