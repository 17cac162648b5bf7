/*
 * Keeps the release notes as one fixed in-code list of ChangelogEntry values. Nothing here sorts
 * the list, so its written order is the order readers get.
 */
package com.evneza.teleprompter

/**
 * 每个版本改了什么，按版本从新到旧排列。
 */
object Changelog {
  /**
   * To keep newest-first order, a new release must be inserted above the current first entry.
   */
  val entries: List<ChangelogEntry> = listOf(
    ChangelogEntry(
      version = "1.0.3",
      date = "2026-09-17",
      notes = listOf(
        "设置 → 关于 → 口播提词器里，可以看到每个版本改了什么",
      ),
    ),
    ChangelogEntry(
      version = "1.0.2",
      date = "2026-09-17",
      notes = listOf(
        "提词字号可以调到更小，背景遮罩可以完全透明",
        "修复了悬浮提词与拍摄提词来回切换后，底部按钮点不动的问题",
        "拍摄提词底部的按钮文案改为「开始拍摄提词」",
        "设置里新增「检查更新」，可以随时自己查看有没有新版本",
        "发现新版本时会写清楚这一版改了什么",
      ),
    ),
    ChangelogEntry(
      version = "1.0.0",
      date = "2026-09-16",
      notes = listOf(
        "第一个正式版本：粘贴文案就能开始提词",
        "三种提词方式：匀速提词、悬浮提词、拍摄提词",
        "语音跟随在本机完成，文稿、录音与视频都只保存在手机里",
        "首次启动提供隐私说明，之后可以在设置里随时回看",
      ),
    ),
  )
}
