/*
 * Appends log lines to a per-package file on external storage, either written at once through
 * LogFile or batched per package through LogQueue. The log functions write only when logging is
 * true, so their result is false when logging is off and true otherwise.
 */
package com.talvevel.vibrationcontrol.util

import android.net.Uri

import com.talvevel.vibrationcontrol.event.AppNotificationEvent

import java.io.File
import java.util.Queue

interface FileLogger {
    val logging: Boolean
    val packageName: String
    fun log(event: AppNotificationEvent) = logging && LogFile(packageName, "$event")
    fun log(text: String) = logging && LogFile(packageName, text)

    object LogQueue {
        // Per package, lines are collected and written to the log file once 10 have piled up
        private val queues: Map<String, Queue<String>> = AppendOnDemandMap { packageName: String ->
            FullHandlingBoundedQueue<String>(10, { LogFile(packageName, it) })
        }

        // With capacity 10, the first 10 lines are held without writing; the 11th offer hands
        // those 10 to LogFile, clears the queue and keeps the 11th as its first line.
        fun invoke(packageName: String, text: String) = queues[packageName]!!.offer(text)
    }

    object LogFile {
        private val prefix = "good.vibrations."
        private val postfix = ".log"
        private val rootPath = "file:///storage/emulated/0"

        operator fun invoke(packageName: String, vararg text: String) = invoke(packageName, listOf(*text))

        operator fun invoke(packageName: String, text: List<String>): Boolean {
            try {
                // Lines are joined with newlines and one more is added at the end, so ["a", "b"]
                // appends "a" and "b" on two lines and the file ends on a line break.
                file(packageName).appendText(text.joinToString("\n", postfix = "\n"))
            } catch (t: Throwable) {
                // Failures are reported to CrashLogging and go no further; the result is true
                // either way.
                CrashLogging.riskyLogWithoutInit("error while logging to file", t)
            }
            return true
        }

        private fun file(packageName: String) = File(Uri.parse("$rootPath/$prefix$packageName$postfix").path)
    }
}
