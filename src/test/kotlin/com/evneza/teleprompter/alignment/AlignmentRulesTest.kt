/*
 * Checks the alignment pieces on SAMPLE_SCRIPT: ScriptNormalizer's segment split and index maps,
 * CandidateScorer's matching, and the decisions of DefaultPromptAlignmentSession as recognized
 * text arrives over time. The session is shared by every call in a test, so each result depends on
 * the calls before it. hear takes times in milliseconds and passes them on in nanoseconds.
 */
package com.evneza.teleprompter.alignment

import com.evneza.teleprompter.DefaultPromptAlignmentSession
import com.evneza.teleprompter.SAMPLE_SCRIPT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Normalizing, scoring and the tracking state machine, on the default ten-line script. */
@RunWith(RobolectricTestRunner::class)
class AlignmentRulesTest {
    private val session = DefaultPromptAlignmentSession(SAMPLE_SCRIPT)

    @Test
    fun normalizerSplitsAtSentenceEndsAndMapsEveryCharacterToPinyinAndSource() {
        // Source positions: the three characters at 0–2, the comma at 3, the full-width letters at
        // 4 and 5, the exclamation at 6, newlines at 7 and 8, the last character at 9 and the full
        // stop at 10. Punctuation and newlines are dropped and the letters lowercased, which gives
        // the ranges 0–6 and 9–10 and the map [0, 1, 2, 4, 5, 9].
        val index = ScriptNormalizer(TinyPinyinEncoder()).index("大家好，ＡＢ！\n\n我。")
        assertEquals(listOf("大家好ab", "我"), index.segments.map { it.matchText })
        assertEquals(listOf(0 to 6, 9 to 10), index.segments.map { it.originalStart to it.originalEndExclusive })
        assertEquals(listOf("da", "jia", "hao", "a", "b", "wo"), index.pinyin)
        assertEquals(listOf(0, 1, 2, 4, 5, 9), index.normalizedToOriginal.toList())
    }

    @Test
    fun scorerFindsTheSpokenSpanByCharactersOrSoundAndRejectsOtherText() {
        val index = ScriptNormalizer(TinyPinyinEncoder()).index(SAMPLE_SCRIPT)
        val scorer = CandidateScorer()
        // The heard text matches span 0 to 10 of segment 0 almost exactly.
        val exact = scorer.best(index, "大家好今天我们来验证", cursor = 0)!!
        assertEquals(Triple(0, 0, 10), Triple(exact.segmentIndex, exact.normalizedStart, exact.normalizedEndExclusive))
        assertTrue(exact.score > 0.95)
        // A homophone (号 for 好) still matches through its pinyin.
        val homophone = scorer.best(index, "大家号今天我们来验证", cursor = 0)!!
        // Pinyin agrees fully while the character score drops, and the combined score still passes
        // 0.72.
        assertEquals(1.0, homophone.pinyinScore, 0.0)
        assertTrue(homophone.charScore < 1.0 && homophone.score > 0.72)
        assertTrue(scorer.best(index, "天气预报说明天下雨", cursor = 0)!!.score < 0.45)
        // Recovery needs at least six characters of evidence.
        assertNull(scorer.best(index, "一旦确实", cursor = 0, recovery = true))
    }

    @Test
    fun segmentChangesCommitOnlyAfterConfirmation() {
        // Ten characters were heard, and 11 are read because the comma in the source counts.
        assertEquals("tracking-advance" to 11, hear("大家好今天我们来验证", 1_000).let { it.reason to session.readCharacterCount(it) })
        val opening = "它不会根据固定速度猜测你的进度"
        // The opening of the next segment is a strong adjacent match, but it is held as pending.
        assertEquals("adjacent-strong-pending", hear(opening, 1_100).reason)
        // A second sighting within 120 ms does not commit yet.
        assertEquals(false to 0, hear(opening, 1_150).let { it.committed to it.segmentIndex })
        // At 1220 ms, which is 120 ms after the first sighting at 1100, the move to segment 1
        // commits.
        assertEquals("adjacent-confirmed" to 1, hear(opening, 1_220).let { it.reason to it.segmentIndex })

        val far = "只有连续证据足够可靠时"
        // A jump to distant segment 6 also waits, and 200 ms later it commits.
        assertEquals("segment-change-pending", hear(far, 2_000).reason)
        assertEquals("segment-change-confirmed" to 6, hear(far, 2_200).let { it.reason to it.segmentIndex })
    }

    @Test
    fun earlierSegmentsAreHeldAfterAManualAnchor() {
        // Anchors at segment 2 at 500 ms, given in nanoseconds.
        assertTrue(session.manualAnchor(2, 500_000_000).committed)
        val decision = hear("大家好今天我们来验证一款", 1_000)
        // Text from segment 0, heard after anchoring at 2, is refused as a backward jump. The
        // state turns UNCERTAIN, the position stays at 2 and nothing commits.
        assertEquals("rejected-backward-jump", decision.reason)
        assertEquals(TrackingState.UNCERTAIN to 2, decision.state to decision.segmentIndex)
        assertFalse(decision.committed)
    }

    @Test
    fun unrelatedSpeechIsLostAfterPointNineSecondsAndAStrongMatchRecoversAtOnce() {
        assertEquals(TrackingState.UNCERTAIN, hear("天气预报说明天下雨", 1_000).state)
        assertEquals(TrackingState.UNCERTAIN, hear("天气预报说明天下雨吗", 1_800).state)
        // Unrelated speech since 1000 ms is still UNCERTAIN at 800 ms and turns LOST at 900 ms.
        assertEquals(TrackingState.LOST, hear("天气预报说明天下雨", 1_900).state)
        val recovered = hear("一旦确实跟丢用户还可以直接点击任意一句", 2_000)
        // A long strong match recovers at once to segment 7 without a pending step.
        assertEquals("recovery-strong-confirmed" to 7, recovered.reason to recovered.segmentIndex)
        assertEquals(TrackingState.TRACKING, recovered.state)
    }

    @Test
    fun silenceIsGracefulForThreeHundredFiftyMillisecondsUnlessTheGateConfirmsIt() {
        hear("大家好今天我们来验证", 1_000)
        // 200 ms after the last speech the grace period keeps TRACKING, and at 400 ms, past 350,
        // the state turns SILENT.
        assertEquals(TrackingState.TRACKING to "silence-grace-period", session.onSilence(1_200_000_000).let { it.state to it.reason })
        assertEquals(TrackingState.SILENT, session.onSilence(1_400_000_000).state)
        hear("大家好今天我们来验证一款", 1_500)
        // Silence confirmed by the gate 10 ms after speech turns SILENT at once and keeps segment
        // 0.
        val confirmed = session.onConfirmedSilence(1_510_000_000)
        assertEquals(TrackingState.SILENT to "activity-gate-silence", confirmed.state to confirmed.reason)
        assertEquals(0, confirmed.segmentIndex)
    }

    /**
     * Voice is marked active, and both timestamps are set to the same instant.
     */
    private fun hear(text: String, atMillis: Long): AlignmentDecision =
        session.onRecognition(RecognitionObservation(text, atMillis * 1_000_000, atMillis * 1_000_000, voiceActive = true))
}
