/*
 * Keeps a shared, timestamped log in memory: add writes each message to logcat and the list,
 * snapshot and clear read or empty it, and all three lock the same object.
 */
package com.sytetro.trac

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 全局应用日志环形缓冲：只保留最近 MAX_LINES 条，同时输出到 logcat。
object AppLog {
    private const val MAX_LINES = 400
    private val lines = ArrayList<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized add.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    @Synchronized
    fun add(tag: String, msg: String) {
        Log.i("SyteTro", "[$tag] $msg")
        lines.add("${stamp.format(Date())} $tag $msg")
        val over = lines.size - MAX_LINES
        // Drops the oldest entries from the front, e.g. 401 lines gives over = 1 and removes the
        // first.
        if (over > 0) lines.subList(0, over).clear()
    }

    // 返回副本供调用方迭代，避免遍历期间被其他线程的写操作引发 ConcurrentModification
    @Synchronized
    fun snapshot(): List<String> = ArrayList(lines)

    @Synchronized
    fun clear() {
        lines.clear()
    }
}
