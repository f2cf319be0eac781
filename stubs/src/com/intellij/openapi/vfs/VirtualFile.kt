// Stand-in for the IDE platform: a file of the file system.
package com.intellij.openapi.vfs

class VirtualFile(val path: String)
