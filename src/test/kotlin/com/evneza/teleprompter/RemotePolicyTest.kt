package com.evneza.teleprompter

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import com.evneza.teleprompter.ComposeTestKit.tap
import com.evneza.teleprompter.ComposeTestKit.tapTag
import com.evneza.teleprompter.ComposeTestKit.texts
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Remote policy and update check against a loopback server on the port remote_policy_url names,
 * standing where the policy stand-in would.
 */
@RunWith(RobolectricTestRunner::class)
class RemotePolicyTest {
    @Before
    fun freshProcess() = ComposeTestKit.freshProcess()

    private val app = RuntimeEnvironment.getApplication()
    private val policyUrl = URL(app.getString(R.string.remote_policy_url))
    @Volatile private var body = "{}"
    /**
     * When set, the handler blocks on it, so every response waits until the test counts it down.
     */
    @Volatile private var gate: CountDownLatch? = null
    private val hits = AtomicInteger()
    private var server: HttpServer? = null
    private var activity: ActivityController<MainActivity>? = null

    private fun serve(json: String) {
        body = json
        // The server is created once and reused, and later calls to serve only swap the body that
        // the handler returns.
        server = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", policyUrl.port), 0).apply {
            createContext(policyUrl.path) { exchange ->
                hits.incrementAndGet()
                // hits is counted before the gate, so a request waiting here is already counted.
                gate?.await()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    private fun stopServer() {
        server?.stop(0)
        server = null
    }

    @After
    fun tearDown() {
        // Released before the server stops, so no handler thread stays blocked.
        gate?.countDown()
        stopServer()
    }

    /** Starts MainActivity after consent, closing the one before so only its windows remain. */
    private fun start() {
        // The previous activity is torn down, so texts() finds only the new activity's windows.
        activity?.pause()?.stop()?.destroy()
        ConsentStore.accept(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(3) { step() }
    }

    private fun shown(text: String) = texts().any { text in it }

    /** Both clocks move on: real time for the app's worker threads, the looper's for its delays. */
    private fun step() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun waitFor(text: String, present: Boolean = true) {
        // Up to 250 steps of about 20 ms each, which is roughly 5 s of both real time and looper
        // time.
        repeat(250) {
            if (shown(text) == present) return
            step()
        }
        throw AssertionError("\"$text\" ${if (present) "never shown" else "still shown"}: ${texts()}")
    }

    @Test
    fun disabledPolicyBlocksAndHigherMinVersionAsksToUpdate() {
        serve("""{"disabled": true, "message": "停用测试"}""")
        start()
        waitFor("这个版本已停止使用")
        assertTrue(shown("停用测试") && shown("关闭应用"))
        // This policy has no updateUrl, so no download is offered.
        assertFalse(shown("去下载新版本"))
        tap("关闭应用")
        assertTrue(activity!!.get().isFinishing)

        // minVersionCode 99 must be above the app's own version, so the update prompt shows
        // instead of the block.
        serve("""{"minVersionCode": 99, "latestVersionName": "2.0", "updateUrl": "https://example.com/app.apk"}""")
        start()
        waitFor("新版本 2.0 已发布")
        assertFalse(shown("这个版本已停止使用"))
        tap("立即更新")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/app.apk", opened.action to opened.dataString)
        waitFor("新版本 2.0 已发布", present = false)
    }

    @Test
    fun manualUpdateCheckStates() {
        start()
        tapTag("home-settings")
        tap("检查更新")
        // No server is running yet, so the check ends with the no-connection message.
        waitFor("没连上，请检查网络后重试")

        serve("""{"minVersionCode": 1}""")
        tap("检查更新")
        // minVersionCode 1 does not exceed the app's version, so the app is reported up to date.
        waitFor("已是最新版本")

        serve("""{"minVersionCode": 99, "latestVersionName": "2.0"}""")
        // The gate holds the answer so the checking state stays visible. A second tap during it
        // must not send another request, which hits staying at 1 proves.
        gate = CountDownLatch(1)
        hits.set(0)
        tap("检查更新")
        waitFor("正在检查…")
        tap("检查更新")
        gate!!.countDown()
        waitFor("发现新版本 2.0，点击更新")
        assertEquals(1, hits.get())
        // Without an address the update dialog only acknowledges.
        tap("知道了")
        waitFor("新版本 2.0 已发布", present = false)
    }

    @Test
    fun cachedPolicyAppliesBeforeNetworkAndStaysWhenUnreachable() {
        serve("""{"disabled": true, "updateUrl": "https://example.com/app.apk"}""")
        // This fetch stores the disabling policy as the cached one.
        assertTrue(runBlocking { RemoteControl.fetch(app) }!!.disabled)
        // The network answer is held back: the cached block applies first, the answer then lifts it.
        serve("{}")
        gate = CountDownLatch(1)
        start()
        // This is checked right after start, with the answer still held, so the block and its
        // download button come from the cache.
        assertTrue(shown("这个版本已停止使用") && shown("去下载新版本"))
        gate!!.countDown()
        waitFor("这个版本已停止使用", present = false)

        // Unreachable: the last good policy ({}) stays cached and nothing blocks.
        stopServer()
        start()
        repeat(10) { step() }
        assertFalse(shown("这个版本已停止使用"))
        // RemotePolicy() equals the parsed {} from the last successful answer.
        assertEquals(RemotePolicy(), RemoteControl.cached(app))
    }

    @Test
    fun disabledOutranksPendingUpdate() {
        // The cached update prompt shows first. When the held answer arrives with disabled set,
        // the block replaces it.
        serve("""{"minVersionCode": 99}""")
        runBlocking { RemoteControl.fetch(app) }
        serve("""{"disabled": true, "minVersionCode": 99}""")
        gate = CountDownLatch(1)
        start()
        assertTrue(shown("发现新版本"))
        gate!!.countDown()
        waitFor("这个版本已停止使用")
        assertFalse(shown("发现新版本"))
    }

    @Test
    fun parsingDefaultsAbsentFieldsAndCoercesOddOnes() {
        assertEquals(RemotePolicy(), parsePolicy("{}"))
        // Strings and numbers are coerced to the field types, and unknown keys are ignored.
        assertEquals(
            RemotePolicy(minVersionCode = 7, disabled = true, message = "12"),
            parsePolicy("""{"minVersionCode": "7", "disabled": "true", "message": 12, "extra": [1]}"""),
        )
        // Text that is not JSON and a top-level array both give null.
        assertNull(parsePolicy("not json"))
        assertNull(parsePolicy("[]"))
        // A minimum equal to the current version, 12, does not block, so only a higher minimum
        // does.
        assertFalse(RemotePolicy(minVersionCode = 12).blocks(12))
    }

    @Test
    fun fetchFallsBackAcrossEndpointsAndKeepsLastGoodPolicy() {
        serve("""{"minVersionCode": 5}""")
        val base = "http://127.0.0.1:${policyUrl.port}"
        // Wraps the app in a context whose resources return the given strings for both endpoints,
        // so fetch uses the chosen URLs.
        fun withEndpoints(primary: String, backup: String): Context {
            val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getString(id: Int): String = when (id) {
                    R.string.remote_policy_url -> primary
                    R.string.remote_policy_url_backup -> backup
                    else -> super.getString(id)
                }
            }
            return object : ContextWrapper(app) {
                override fun getResources() = resources
            }
        }
        // A 404 primary moves on to the backup, whose policy is cached.
        assertEquals(5, runBlocking { RemoteControl.fetch(withEndpoints("$base/missing", policyUrl.toString())) }?.minVersionCode)
        // A blank primary is skipped and an unparsable backup fails; the last good policy remains.
        serve("not json")
        val broken = withEndpoints(" ", policyUrl.toString())
        // fetch gives null when every endpoint fails, while refresh falls back to the cached
        // policy with minVersionCode 5.
        assertNull(runBlocking { RemoteControl.fetch(broken) })
        assertEquals(5, runBlocking { RemoteControl.refresh(broken) }?.minVersionCode)
    }
}
