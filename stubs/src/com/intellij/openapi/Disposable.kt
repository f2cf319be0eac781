// Stand-in for the IDE platform: something that can be disposed.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
