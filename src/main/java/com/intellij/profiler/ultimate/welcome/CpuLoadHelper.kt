/*
 * Samples each process's CPU time twice, around a sleep on the calling thread. Processes missing
 * from either sample are left out.
 */
package com.intellij.profiler.ultimate.welcome

/**
 * Measures the CPU load of processes.
 */
class CpuLoadHelper {
  /** Each process's CPU time over [intervalMs], as a fraction of all the machine's processors. */
  fun run(pids: Set<Int>, intervalMs: Long): Map<Int, Double> {
    fun cpuTimes() = pids.mapNotNull { pid ->
      ProcessHandle.of(pid.toLong()).flatMap { it.info().totalCpuDuration() }.orElse(null)?.let { pid to it.toNanos() }
    }.toMap()

    val before = cpuTimes()
    val start = System.nanoTime()
    Thread.sleep(intervalMs)
    val after = cpuTimes()
    val available = (System.nanoTime() - start).toDouble() * Runtime.getRuntime().availableProcessors()
    // For example, 500 ms of CPU over 1000 ms on 2 processors gives 0.25.
    return after.mapNotNull { (pid, time) -> before[pid]?.let { pid to (time - it) / available } }.toMap()
  }
}
