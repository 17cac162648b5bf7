/*
 * Drives the creator flow of MainActivity under Robolectric through its Compose semantics tree:
 * the library home with tabs, search and sort, the script editor, the prepare screen with scenes,
 * modes, speed and style, the floating control screen and back navigation. Every test starts from
 * ComposeTestKit.freshProcess with the choreographer paused, so frames come only from settle,
 * which tap, tapTag and type call after each action. Scripts reach the screen through seed, which
 * writes the library JSON straight into SharedPreferences, or through ScriptLibrary.save, and both
 * happen before start builds the activity. Assertions read visible texts, semantics nodes, the
 * stored library and the shared PrompterRuntime controller and style.
 */
package com.evneza.teleprompter

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evneza.teleprompter.ComposeTestKit.nodes
import com.evneza.teleprompter.ComposeTestKit.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Creator screens (library, editor, prepare, style, floating controls, back) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CreatorScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new ScriptLibrary over the application context instead of
     * holding one for the whole test.
     */
    private val library get() = ScriptLibrary(app)
    /**
     * A getter, so each read returns PrompterRuntime.controller as it is at that moment rather
     * than a value captured when the test instance was built.
     */
    private val controller get() = PrompterRuntime.controller
    /**
     * One day in milliseconds, 86,400,000, used to age the seeded scripts' updated times.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Consent is accepted before the activity exists; setup then creates, starts and resumes
     * MainActivity, and settle runs its first frames, so callers must seed or save scripts before
     * calling this.
     */
    private fun start(): MainActivity {
        ConsentStore.accept(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /**
     * Runs 40 frames (frames run only here, so an animation cannot spin the looper forever), lays
     * out Compose roots that wait for it (Robolectric draws nothing, so no draw pass does it) and
     * then waits until the controller has loaded the script.
     */
    private fun settle() {
        // Collects each ViewRootForTest under a view and stops descending at the first one on a
        // branch; these roots report pending layout that no draw pass will run here.
        fun roots(v: View): List<ViewRootForTest> =
            if (v is ViewRootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        // At most 400 rounds of 16 ms; if the controller is still LOADING after the last one,
        // settle returns without failing.
        repeat(400) { frame ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Lays out only the roots that flag pending measure or layout, in the same round as
            // the looper step that may have changed them.
            ComposeTestKit.windows().flatMap(::roots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // The first 40 rounds, 640 ms of looper time, always run; from round 40 on the loop
            // returns as soon as the phase has left LOADING, for example at round 52 if loading
            // ends then.
            if (frame >= 40) {
                if (controller.state.value.phase != Phase.LOADING) return
                // Loading may finish off the main looper, so each later round also yields 5 ms of
                // wall-clock time.
                Thread.sleep(5)
            }
        }
    }

    /**
     * Each UI action is followed by settle, so the next assertion sees recomposed and laid-out
     * output.
     */
    private fun tap(text: String) = ComposeTestKit.tap(text).also { settle() }

    private fun tapTag(tag: String) = ComposeTestKit.tapTag(tag).also { settle() }

    private fun type(text: String) = ComposeTestKit.type(text).also { settle() }

    /**
     * When several nodes share a tag, the last in traversal order wins; the call throws if none
     * has it.
     */
    private fun node(tag: String) = nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Walks up from the node to the nearest ancestor with a click action, since a tag or text may
     * sit on a child of the clickable element; no such ancestor counts as disabled.
     */
    private fun enabled(node: SemanticsNode): Boolean {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n != null && SemanticsProperties.Disabled !in n.config
    }

    /**
     * Uses the last node whose text contains the string and applies the same clickable-ancestor
     * rule.
     */
    private fun enabledText(text: String) = enabled(nodes().last { text in ComposeTestKit.textOf(it) })

    /**
     * Keeps screen order, so comparing with a list checks both which titles are visible and how
     * they are sorted.
     */
    private fun shown(vararg titles: String) = texts().filter { it in titles }

    private fun seed(vararg scripts: SavedScript) {
        val array = JSONArray()
        scripts.forEach { array.put(JSONObject().put("id", it.id).put("text", it.text).put("updated", it.updated).put("favorite", it.favorite)) }
        // commit writes synchronously, so the stored array is in place before start builds the
        // activity; each entry carries id, text, updated and favorite.
        app.getSharedPreferences("script-library", Context.MODE_PRIVATE).edit().putString("scripts", array.toString()).commit()
    }

    @Before
    fun setUp() {
        ComposeTestKit.freshProcess()
        // Paused before any activity exists, so no frame runs in this test outside settle.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() = controller.close()

    @Test
    fun homeLibraryTabsSearchSortAndFavorite() {
        val now = System.currentTimeMillis()
        // Ages: Beta 1 minute, Gamma 7 days less 1 minute, Alpha 8 days; Gamma falls just inside
        // the seven-day recent window and Alpha just outside it.
        seed(
            SavedScript("a", "Alpha 早稿\n短", now - 8 * day),
            SavedScript("b", "Beta 新稿\n一段中等长度", now - 60_000),
            SavedScript("c", "Gamma 中稿\n" + "长".repeat(30), now - 7 * day + 60_000),
        )
        start()
        val titles = arrayOf("Alpha 早稿", "Beta 新稿", "Gamma 中稿")
        assertTrue("全部 3" in texts())
        // Default order is most recently updated first: 1 minute, about 7 days, 8 days.
        assertEquals(listOf("Beta 新稿", "Gamma 中稿", "Alpha 早稿"), shown(*titles))
        // Recent keeps what was edited within seven days.
        tapTag("home-tab-recent")
        assertEquals(listOf("Beta 新稿", "Gamma 中稿"), shown(*titles))
        tapTag("home-tab-favorite")
        assertTrue("还没有收藏的文稿" in texts())
        tapTag("home-tab-all")
        // The favourite action sits in the per-script menu, so the menu is opened first.
        tapTag("script-menu-a")
        tapTag("script-favorite-a")
        assertTrue(library.list().single { it.id == "a" }.favorite)
        tapTag("home-tab-favorite")
        assertEquals(listOf("Alpha 早稿"), shown(*titles))
        tapTag("home-tab-all")
        // Search matches title or text, ignoring case.
        tapTag("home-search-toggle")
        type("gamma")
        assertEquals(listOf("Gamma 中稿"), shown(*titles))
        // Matches body text only: 中等长度 appears in Beta's second line, not in its title.
        type("中等长度")
        assertEquals(listOf("Beta 新稿"), shown(*titles))
        type("不存在")
        assertTrue("没有匹配的文稿" in texts())
        tapTag("home-search-toggle")
        // Each pass reopens the sort menu: earliest puts the oldest updated first, most characters
        // puts Gamma with its 30 extra characters first, and most recent restores the default
        // order.
        for ((label, order) in listOf(
            "最早创建" to listOf("Alpha 早稿", "Gamma 中稿", "Beta 新稿"),
            "字数最多" to listOf("Gamma 中稿", "Beta 新稿", "Alpha 早稿"),
            "最近创建" to listOf("Beta 新稿", "Gamma 中稿", "Alpha 早稿"),
        )) {
            tapTag("home-sort")
            tap(label)
            // The label is the failure message, naming the sort that gave the wrong order.
            assertEquals(label, order, shown(*titles))
        }
    }

    @Test
    fun createEditSaveRejectBlankAndKeepTextOnFailure() {
        start()
        assertTrue("从第一份文稿开始" in texts())
        tapTag("new-script")
        tapTag("create-blank-script")
        assertEquals("", node("script-editor").config[SemanticsProperties.EditableText].text)
        // Whitespace alone leaves both the editor's save and the save-and-start button disabled.
        type("   ")
        assertFalse(enabled(node("editor-save")))
        assertFalse(enabledText("保存并开始提词"))
        type("开场白\n第二句")
        // Six characters: 开场白 and 第二句, with the newline not counted.
        assertTrue("6 字 · 建议按表达节奏分段" in texts())
        // Expanding must make the editor taller than its collapsed height.
        val collapsed = node("script-editor").size.height
        tapTag("editor-expand")
        assertTrue(node("script-editor").size.height > collapsed)
        // A failing save shows the error and keeps the text in the editor.
        val prefs = app.getSharedPreferences("script-library", Context.MODE_PRIVATE)
        // A value that is not a JSON array makes the next save fail.
        prefs.edit().putString("scripts", "broken").commit()
        tapTag("editor-save")
        assertTrue("保存失败，请重试。你的文字仍保留在编辑器中。" in texts())
        tap("知道了")
        assertEquals("开场白\n第二句", node("script-editor").config[SemanticsProperties.EditableText].text)
        // Removing the bad value lets the same save succeed, giving a library of one script titled
        // by its first line.
        prefs.edit().remove("scripts").commit()
        tapTag("editor-save")
        assertTrue("全部 1" in texts() && "开场白" in texts())
        // A second blank script is a new entry, not the selected one overwritten.
        tapTag("new-script")
        tapTag("create-blank-script")
        type("另一篇")
        tapTag("editor-save")
        // Two entries show the second save added a script rather than replacing the first.
        assertEquals(2, library.list().size)
        val first = library.list().single { it.text.startsWith("开场白") }
        tapTag("script-edit-${first.id}")
        assertEquals(first.text, node("script-editor").config[SemanticsProperties.EditableText].text)
        type("开场白\n改过的第二句")
        tap("保存并开始提词")
        settle()
        // Save-and-start leads to the prepare screen, and both the stored text and the
        // controller's script carry the edit.
        assertTrue("开拍设置" in texts())
        assertEquals("开场白\n改过的第二句", library.list().single { it.id == first.id }.text)
        assertEquals("开场白\n改过的第二句", controller.currentScript)
        // The library rejects a blank script whatever the caller.
        assertTrue(runCatching { library.save(null, " \n ") }.isFailure)
    }

    @Test
    fun startFromSavedScriptOpensPrepare() {
        // The second script gives the list more than one entry, so the test checks that the tapped
        // one is the one selected.
        val picked = library.save(null, "稿件甲\n内容甲")
        library.save(null, "稿件乙\n内容乙")
        start()
        tapTag("script-start-${picked.id}")
        settle()
        assertTrue("开拍设置" in texts() && "稿件甲" in texts())
        assertEquals(picked.id, library.selected()?.id)
        assertEquals(picked.text, controller.currentScript)
    }

    @Test
    fun prepareScenesModesSpeedBannerAndStart() {
        val script = library.save(null, "准备页\n测试")
        val activity = start()
        tapTag("script-start-${script.id}")
        settle()
        // The prepare screen lists the floating and camera scenes, the AI follow and uniform
        // modes, and the current script.
        assertTrue(texts().containsAll(listOf("悬浮提词", "拍摄提词", "AI 跟随", "匀速滚动", "当前文稿")))
        tapTag("follow-service-banner")
        // The follow-service banner sends the user to the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(enabled(node("prepare-start")))
        // Without the microphone permission the floating start asks for it.
        tapTag("prepare-start")
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        tapTag("uniform-prompt-mode")
        assertEquals(PromptSessionMode.UNIFORM, controller.state.value.sessionMode)
        // Driven through the slider's SetProgress action; 9 becomes the uniform scroll speed in
        // characters per second.
        node("prepare-speed-slider").config[SemanticsActions.SetProgress].action!!.invoke(9f)
        settle()
        assertEquals(9f, PrompterRuntime.style.value.scrollSpeedCharsPerSecond)
        assertTrue("9 字/秒" in texts())
        tapTag("camera-scene")
        tapTag("prepare-start")
        // With the camera scene chosen, start opens CameraPromptActivity instead of asking for the
        // microphone.
        assertEquals(CameraPromptActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        tapTag("ai-follow-mode")
    }

    @Test
    fun styleChangesReachRuntimeAndPreferences() {
        val script = library.save(null, "样式\n测试")
        start()
        tapTag("script-start-${script.id}")
        settle()
        // Opens the font-size choices and picks the large preset, then the mint colour and, from
        // the background menu, full transparency.
        tapTag("prepare-font-size")
        tapTag("prepare-font-preset-大")
        tapTag("prepare-color-MINT")
        tapTag("prepare-background-alpha")
        tap("全透明")
        val style = PrompterRuntime.style.value
        // Large maps to 32 sp and full transparency to frame alpha 0.
        assertEquals(listOf(32f, 0f), listOf(style.fontSizeSp, style.frameAlpha))
        assertEquals(PromptTextColor.MINT, style.textColor)
        // The runtime style must equal the stored one, so each change is persisted.
        assertEquals(style, PrompterRuntime.preferences.loadStyle())
        assertTrue("大 32" in texts() && "0%" in texts())
    }

    @Test
    fun styleEditsClampToTheirRanges() {
        val style = PromptStyleState.DEFAULT
        // Each setter clamps: 99 sp falls to the maximum, a 2 sp preset rises to the minimum, and
        // alpha stays within 0 to 1.
        assertEquals(MAX_PROMPT_FONT_SP, style.setFontSize(99f).fontSizeSp)
        assertEquals(MIN_PROMPT_FONT_SP, style.setFontSizePreset(2f).fontSizeSp)
        assertEquals(1f, style.setFrameAlpha(1.5f).frameAlpha)
        assertEquals(0f, style.setFrameAlphaPreset(-0.5f).frameAlpha)
    }

    @Test
    fun floatingControlScreenEditsAndCloses() {
        val activity = start()
        // Uniform mode starts on the controller without microphone permission, and start must
        // still report success.
        controller.selectSessionMode(PromptSessionMode.UNIFORM)
        assertTrue(controller.start(hasMicrophonePermission = false))
        settle()
        val count = controller.state.value.segments.size
        // The control screen shows the floating state, the uniform mode and the position as 1 of
        // the segment count.
        assertTrue(texts().containsAll(listOf("悬浮跟随中", "匀速提词运行中", "当前第 1 / $count 句")))
        // Back-to-edit stops the session and sends MainActivity the edit-floating action.
        tap("回到编辑")
        assertEquals(MainActivity.ACTION_EDIT_FLOATING, shadowOf(app).nextStartedActivity.action)
        assertEquals(Phase.STOPPED, controller.state.value.phase)
        // The stopped session is prepared and started again before testing close.
        controller.prepare()
        settle()
        controller.start(hasMicrophonePermission = false)
        settle()
        // Close must raise homeRequest by exactly one and bring back the library home.
        val request = PrompterRuntime.homeRequest.value
        tap("关闭")
        settle()
        assertEquals(request + 1, PrompterRuntime.homeRequest.value)
        assertTrue("我的文稿" in texts())
        controller.selectSessionMode(PromptSessionMode.AI_FOLLOW)
    }

    @Test
    fun backStepsPrepareToEditorToHomeAndHomeRequestReloads() {
        val activity = start()
        tapTag("new-script")
        tapTag("create-blank-script")
        type("返回测试")
        tap("保存并开始提词")
        settle()
        assertTrue("开拍设置" in texts())
        // Back from prepare returns to the editor; a second back returns to the library.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue("编辑台词" in texts())
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue("我的文稿" in texts())
        tapTag("new-script")
        tapTag("create-blank-script")
        // A script saved behind the UI while the editor is open; requestHome must bring home back
        // with both scripts listed.
        library.save(null, "外部新稿")
        PrompterRuntime.requestHome()
        settle()
        assertTrue("全部 2" in texts() && "外部新稿" in texts())
    }
}
