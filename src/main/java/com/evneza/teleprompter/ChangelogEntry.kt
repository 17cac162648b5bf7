package com.evneza.teleprompter

/** 一个版本改了什么。notes 写成用户看得懂的话，不要写"fix: xxx"这种给开发看的。 */
data class ChangelogEntry(
  val version: String,
  val date: String,
  val notes: List<String>,
)
