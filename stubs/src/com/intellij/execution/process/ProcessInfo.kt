// Stand-in for the IDE platform: what is known of a running process.
package com.intellij.execution.process

import java.util.Optional

class ProcessInfo(val pid: Int, val executableName: String, val args: String, val executableCannonicalPath: Optional<String>)
