/*
 * Formats epoch-millisecond timestamps and durations as fixed 24-hour text, and parses ISO-like
 * date strings back into epoch milliseconds. Each date formatter is one shared SimpleDateFormat
 * instance. Every use locks on that instance, because SimpleDateFormat keeps mutable state while
 * it formats. Timestamps of zero or below are treated as unset and show placeholder text instead
 * of a date.
 */
package com.sytetro.trac

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * 时间展示格式：统一 24 小时制，去掉 AM/PM。
 * - HH:mm:ss（时钟）
 * - MM-dd HH:mm:ss（含秒的日期时间）
 * - MM-dd HH:mm（日期时间）
 */
object TimeFmt {
    /**
     * No time zone is set on these formatters, so they render in the JVM default zone at the time
     * each one is created.
     */
    private val clockFmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    private val fullFmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)   // 含秒，24 小时
    private val dateFmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    // 带秒的 24 小时制日期时间
    fun full(ms: Long): String {
        if (ms <= 0) return "—"
        synchronized(fullFmt) { return fullFmt.format(Date(ms)) }
    }

    fun clock(ms: Long): String {
        if (ms <= 0) return "—"
        synchronized(clockFmt) { return clockFmt.format(Date(ms)) }
    }

    fun dateTime(ms: Long): String {
        if (ms <= 0) return "待定"
        synchronized(dateFmt) { return dateFmt.format(Date(ms)) }
    }

    fun duration(ms: Long): String {
        // Negative durations clamp to zero, and hours do not wrap at 24: 90061000 ms gives
        // s=90061, h=25, m=1, sec=1, which prints as "25:01:01".
        val s = if (ms < 0) 0L else ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, sec)
    }

    /** 解析 ISO8601 时间字符串（含 T 与空格分隔），得到 epoch ms；失败返回 0。
     *  依次尝试 Instant、带偏移的 OffsetDateTime、无偏移的本地时间（按系统时区），最后把纯数字当作 epoch 毫秒。
     */
    fun parseIso(raw: String?): Long {
        // A null or blank input returns 0, the same value as a failed parse.
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return 0L
        // UTC 瞬时形式，如以 'Z' 结尾
        runCatching { return Instant.parse(s).toEpochMilli() }
        // 带偏移的 ISO 形式，如 '+08:00'
        runCatching {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli()
        }
        // 没有偏移的本地时间：按系统时区解读
        val formats = listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm")
        // The patterns are tried in order. The first one that parses returns straight from
        // parseIso, because runCatching is inline. Text with a space between date and time can
        // match only the second pattern.
        for (f in formats) {
            runCatching {
                return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(f))
                    .atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            }
        }
        // Any text that is not all digits ends here and yields 0.
        return s.toLongOrNull() ?: 0L       // 兜底：纯数字当作 epoch 毫秒
    }

    /** 距现在相对时间。未来时间显示"刚刚"，1 分钟内"X 秒前"，1 小时内"X 分钟前"，1 天内"X 小时前"，否则"X 天前"。 */
    fun ago(ms: Long): String {
        if (ms <= 0) return "—"
        val delta = System.currentTimeMillis() - ms
        // A negative delta means a future time, which is shown as "just now" instead of a negative
        // count.
        if (delta < 0) return "刚刚"
        val s = delta / 1000
        val m = s / 60
        return when {
            s < 60 -> "${s} 秒前"
            m < 60 -> "${m} 分钟前"
            // Integer division truncates. A delta of 7,200,000 ms gives s=7200 and m=120, so the
            // text is "2 hours ago". Deltas of 1440 minutes or more fall through to whole days.
            m < 24 * 60 -> "${m / 60} 小时前"
            else -> "${m / (24 * 60)} 天前"
        }
    }
}
