// Stand-in for the IDE platform: date formatting.
package com.intellij.util.text

import java.text.DateFormat
import java.util.Date

object DateFormatUtil {
  /**
   * Always a plain date and time, unlike the platform, which uses relative words such as today.
   */
  fun formatPrettyDateTime(time: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(time))
}
