@file:JvmName("SampleScriptKt")

package com.evneza.teleprompter

/**
 * One sentence per line; the raw string keeps these breaks and adds no indentation.
 */
const val SAMPLE_SCRIPT = """大家好，今天我们来验证一款真正跟着人说话走的手机提词器。
它不会根据固定速度猜测你的进度，而是先听清楚，再决定是否移动。
当你放慢语速时，文字应该稳稳停在眼前。
当你加快语速时，当前句应该及时跟上，但不能突然跳过关键内容。
如果只是短暂停顿，提词器必须保持原位，不能自顾自往下滚。
如果说错一个词，或者临时加一句口头语，它也不应该立刻失去位置。
只有连续证据足够可靠时，界面才会切换到下一句。
一旦确实跟丢，用户还可以直接点击任意一句，马上恢复跟随。
这次验证重点记录识别、匹配和界面滚动各阶段的实际延迟。
最终目标，是让口播者把注意力放在表达上，而不是不断迁就提词器。"""
