/*
 * Defines the frame kinds of a Java call tree and interns them. Equal frames from different
 * samples then become the same object and merge as one key in the call tree.
 */
package com.intellij.profiler.ultimate.model

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import java.util.concurrent.ConcurrentHashMap
import org.openjdk.jmc.common.IMCFrame

data class JavaMethodCall(val className: String, val methodName: String) : BaseCallStackElement() {
  override val name get() = "$className.$methodName"
}

data class NativeCall(val symbol: String, val type: String) : BaseCallStackElement() {
  override val name get() = symbol
}

data class OtherJavaCall(override val name: String) : BaseCallStackElement()

/**
 * Gives one shared instance for each distinct element.
 */
class JavaCachingStackElementReader {
  private val elements = ConcurrentHashMap<BaseCallStackElement, BaseCallStackElement>()

  /**
   * putIfAbsent returns the earlier instance or null, so every equal element maps to the first
   * stored object, also when callers race.
   */
  fun intern(element: BaseCallStackElement) = elements.putIfAbsent(element, element) ?: element

  fun internJFRMethodCall(frame: IMCFrame) = intern(JavaMethodCall(frame.method.type.fullName, frame.method.methodName))

  fun parseNativeCall(symbol: String, rawType: String) = intern(NativeCall(symbol, rawType))

  companion object {
    /** The project's shared reader, or a new one without a project. */
    fun getOrCreate(project: Project?) = project?.getService(JavaCachingStackElementReader::class.java) ?: JavaCachingStackElementReader()
  }
}
