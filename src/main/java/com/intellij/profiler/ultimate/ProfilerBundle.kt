/*
 * Formats a bundle message with MessageFormat, filling {0}-style placeholders from params; literal
 * single quotes in messages must be doubled.
 */
package com.intellij.profiler.ultimate

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.ProfilerBundle"

@Nls
fun profilerMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
  MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
