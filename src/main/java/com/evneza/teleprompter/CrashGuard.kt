/*
 * Installs a process-wide uncaught-exception handler that saves one plain-text crash report under
 * the app's files directory and then hands the exception on. record builds the report from the
 * time, thread, version, device and stack trace, and overwrites crash/last-crash.txt with at most
 * MAX_CHARS characters. lastCrash reads that file back and clear deletes it. All three go through
 * reportFile, so changing the path strands reports written earlier.
 */
package com.evneza.teleprompter

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * 挂一个全局的未捕获异常处理器，把堆栈连同手机型号写进 app 私有目录。
 * 异常处理器在进程即将死亡时被调用，所以这里只做最小、最安全的事，
 * 以免二次崩溃吞掉原始堆栈。
 */
object CrashGuard {

    private const val DIRECTORY = "crash"
    private const val FILE_NAME = "last-crash.txt"
    /** 报告最多保留的字符数；文件每次被覆盖，只留最近一次。 */
    private const val MAX_CHARS = 8000

    /** 挂上全局未捕获异常处理器，之后再交给原来的处理器。 */
    fun install(context: Context) {
        // Only the application context is captured, so the long-lived handler does not keep the
        // caller's context alive.
        val appContext = context.applicationContext
        // Read before replacing so the crash still reaches the earlier handler afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // 这里跑在即将死亡的进程里。record 自己也可能失败（磁盘满、目录无权限），
            // 失败了也不能拖累"把原始异常交给系统"这一步。
            runCatching { record(appContext, thread, throwable) }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler, the process is killed directly so it does not linger
                // after the report is written.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    /** 记录一段诊断文本。同步 IO —— 这段代码运行时进程已经注定要结束。 */
    @Throws(IOException::class)
    fun record(context: Context, thread: Thread, throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val report = buildString {
            appendLine("时间：$timestamp")
            appendLine("线程：${thread.name}")
            appendLine("版本：${AppInfo.versionName(context)} (${AppInfo.versionCode(context)})")
            appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine()
            append(trace)
        }
        val file = reportFile(context)
        // Creates the crash directory on first use; writeText would fail if it were missing.
        file.parentFile?.mkdirs()
        // 用 take 而不是 takeLast：开头的时间、版本、设备和异常那几行才是最有用的，
        // 堆栈被截时该丢掉底部的 runtime 初始化帧，而不是这些行。
        file.writeText(report.take(MAX_CHARS))
    }

    /** 最近一次崩溃的记录；如果从来没崩过，返回 null。 */
    fun lastCrash(context: Context): String? {
        val file = reportFile(context)
        // A missing file gives null, and the next line also turns an unreadable or blank file into
        // null.
        if (!file.isFile) return null
        return runCatching { file.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** 删除崩溃记录。 */
    fun clear(context: Context) {
        runCatching { reportFile(context).delete() }
    }

    private fun reportFile(context: Context): File =
        File(File(context.applicationContext.filesDir, DIRECTORY), FILE_NAME)
}
