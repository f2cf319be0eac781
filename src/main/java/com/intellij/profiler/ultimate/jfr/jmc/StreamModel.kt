/*
 * Wraps the loaded JFR items; the dump view counts event types from them.
 */
package com.intellij.profiler.ultimate.jfr.jmc

import org.openjdk.jmc.common.item.IItemCollection

class StreamModel(val items: IItemCollection)
