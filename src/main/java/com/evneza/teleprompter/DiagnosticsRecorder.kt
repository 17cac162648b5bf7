/*
 * Keeps a bounded, thread-safe record of one teleprompter session's recognition-to-scroll latency
 * events, decision traces, state changes, failures and dropped frames, and writes them out as a
 * single JSON document. Callers add latency events through recordMeasurement or record, and may
 * later fill in each event's first-frame time with recordFirstFrame. Every buffer is a FIFO that
 * drops its oldest entry once it is full. All mutation and export happens under the instance lock.
 * Validation rejects events whose timestamps run backwards along the pipeline.
 */
package com.evneza.teleprompter

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale

class DiagnosticsRecorder(
    private val asrMode: String,
    private val modelId: String,
    private val modelVersion: String,
    private val deviceBuildFingerprint: String,
    script: String,
    private val startedAtNanos: Long,
    private val thermalStatus: () -> String,
    private val capacity: Int = MAX_EVENTS,
) {
    /**
     * Only a hex prefix of the script's SHA-256 is kept, so the export can tell scripts apart
     * without carrying their text.
     */
    private val scriptHashPrefix: String = sha256Prefix(script)
    /**
     * The initial size is capped at MAX_EVENTS because these property initializers run before the
     * init block checks capacity.
     */
    private val events = ArrayDeque<StoredEvent>(capacity.coerceAtMost(MAX_EVENTS))
    private val decisionTraces = ArrayDeque<DecisionTrace>(capacity.coerceAtMost(MAX_EVENTS))
    private val stateTransitions = ArrayDeque<String>()
    private val failures = ArrayDeque<String>()
    private var droppedFrames: Long = 0

    init {
        // Capacity must lie in 1..10000, so the eviction checks in record and recordDecisionTrace
        // always see a positive limit.
        require(capacity in 1..MAX_EVENTS)
    }

    @Synchronized
    fun recordFailure(stage: String, failure: Throwable, atNanos: Long) {
        // Holds at most 16 failures; for example, the 17th evicts the oldest, and each stack trace
        // is cut to 4096 characters.
        if (failures.size == 16) failures.removeFirst()
        failures.addLast("$atNanos [$stage] ${failure.stackTraceToString().take(4096)}")
    }

    /**
     * Unlike record, an event that fails validation is logged as a failure instead of thrown, with
     * its ids and timestamps in the stage label. Only IllegalArgumentException is caught.
     */
    fun recordMeasurement(event: LatencyEvent, matchedAnchor: String = "") {
        try {
            record(event, matchedAnchor)
        } catch (e: IllegalArgumentException) {
            recordFailure(
                "latency decision=${event.decisionId} audio=${event.recognizedThroughAudioNanos} emitted=${event.recognizerEmittedAtNanos}",
                e,
                event.scrollTargetSubmittedAtNanos,
            )
        }
    }

    @Synchronized
    fun record(event: LatencyEvent, matchedAnchor: String = "") {
        validate(event)
        // FIFO eviction: with capacity 3 and events a, b, c, recording d leaves b, c, d.
        if (events.size == capacity) events.removeFirst()
        events.addLast(StoredEvent(event, matchedAnchor.take(MAX_ANCHOR_CHARACTERS)))
    }

    @Synchronized
    fun recordFirstFrame(decisionId: Long, firstFrameAtNanos: Long) {
        // Matches the oldest stored event with this decisionId and returns silently if it has
        // already been evicted or was never recorded.
        val stored = events.firstOrNull { it.event.decisionId == decisionId } ?: return
        val updated = stored.copy(event = stored.event.copy(firstFrameAtNanos = firstFrameAtNanos))
        // Validation runs before any change, so a first frame earlier than the scroll submit
        // throws and leaves the buffer untouched.
        validate(updated.event)
        // ArrayDeque has no indexed set, so the deque is rebuilt to swap in the updated event
        // while keeping its order.
        val replacement = ArrayDeque<StoredEvent>(events.size)
        events.forEach { replacement.addLast(if (it === stored) updated else it) }
        events.clear()
        events.addAll(replacement)
    }

    @Synchronized
    fun recordStateTransition(state: String) {
        // A state equal to the last stored entry is not appended, so repeated reports of the same
        // state take no room. The stored entry is truncated, so the truncated state is compared.
        val stored = state.take(MAX_STATE_CHARACTERS)
        if (stateTransitions.lastOrNull() == stored) return
        if (stateTransitions.size == MAX_STATE_TRANSITIONS) stateTransitions.removeFirst()
        stateTransitions.addLast(stored)
    }

    @Synchronized
    fun recordDecisionTrace(
        decisionId: Long,
        observedAtNanos: Long,
        recognizedTail: String,
        state: String,
        segmentIndex: Int,
        candidateSegmentIndex: Int?,
        score: Double,
        committed: Boolean,
        reason: String,
        readCharacters: Int = 0,
    ) {
        // Ids, timestamps and segment indices must be non-negative and the score finite; these
        // checks run before eviction, so a rejected trace never pushes out an older one.
        require(decisionId >= 0 && observedAtNanos >= 0 && segmentIndex >= 0)
        require(candidateSegmentIndex == null || candidateSegmentIndex >= 0)
        require(score.isFinite())
        if (decisionTraces.size == capacity) decisionTraces.removeFirst()
        decisionTraces.addLast(
            DecisionTrace(
                decisionId = decisionId,
                observedAtNanos = observedAtNanos,
                recognizedTail = recognizedTail.takeLast(MAX_RECOGNIZED_TAIL_CHARACTERS),
                state = state.take(MAX_STATE_CHARACTERS),
                segmentIndex = segmentIndex,
                candidateSegmentIndex = candidateSegmentIndex,
                score = score,
                committed = committed,
                reason = reason.take(MAX_REASON_CHARACTERS),
                readCharacters = readCharacters,
            )
        )
    }

    @Synchronized
    fun incrementDroppedFrames() {
        droppedFrames += 1
    }

    @Synchronized
    fun eventsSnapshot(): List<LatencyEvent> = events.map { it.event }

    /**
     * Copies the events and drop count under the lock, then summarizes outside it, so a long
     * summary does not block recorders.
     */
    fun snapshot(): DiagnosticsSnapshot = synchronized(this) {
        events.map { it.event } to droppedFrames
    }.let { (events, drops) -> LatencySummary.summarize(events).toSnapshot(drops) }

    @Synchronized
    fun exportJson(durationNanos: Long): String {
        // A negative duration, for example stop before start in writeLatest, throws
        // IllegalArgumentException.
        require(durationNanos >= 0)
        val metrics = LatencySummary.summarize(events.map { it.event })
        val json = StringBuilder(8192)
        json.append('{')
        json.append("\"failures\":[")
        failures.forEachIndexed { index, failure ->
            if (index > 0) json.append(',')
            json.appendQuoted(failure)
        }
        json.append("],")
        // The schema version is written as a quoted string, not a number.
        json.field("schemaVersion", "3").append(',')
        json.field("asrMode", asrMode).append(',')
        json.field("modelId", modelId).append(',')
        json.field("modelVersion", modelVersion).append(',')
        json.field("deviceBuildFingerprint", deviceBuildFingerprint).append(',')
        json.field("scriptSha256Prefix", scriptHashPrefix).append(',')
        json.append("\"durationNanos\":").append(durationNanos).append(',')
        // The thermal status is read at export time, while the lock is held, not when the session
        // started.
        json.field("thermalStatus", thermalStatus()).append(',')
        json.append("\"droppedFrames\":").append(droppedFrames).append(',')
        json.append("\"summary\":")
        appendSummary(json, metrics)
        json.append(',').append("\"stateTransitions\":[")
        stateTransitions.forEachIndexed { index, state ->
            if (index > 0) json.append(',')
            json.appendQuoted(state)
        }
        json.append(']')
        json.append(',').append("\"decisionTraces\":[")
        decisionTraces.forEachIndexed { index, trace ->
            if (index > 0) json.append(',')
            json.append('{')
            json.append("\"decisionId\":").append(trace.decisionId).append(',')
            json.append("\"observedAtNanos\":").append(trace.observedAtNanos).append(',')
            json.field("recognizedTail", trace.recognizedTail).append(',')
            json.field("state", trace.state).append(',')
            json.append("\"segmentIndex\":").append(trace.segmentIndex).append(',')
            // A missing candidate becomes a bare JSON null, not the quoted string.
            json.append("\"candidateSegmentIndex\":").append(trace.candidateSegmentIndex ?: "null").append(',')
            // Locale.ROOT keeps '.' as the decimal separator, so 0.5 becomes 0.500000 on every
            // device locale.
            json.append("\"score\":").append(String.format(Locale.ROOT, "%.6f", trace.score)).append(',')
            json.append("\"committed\":").append(trace.committed).append(',')
            json.field("reason", trace.reason).append(',')
            json.append("\"readCharacters\":").append(trace.readCharacters)
            json.append('}')
        }
        json.append(']')
        json.append(',').append("\"events\":[")
        events.forEachIndexed { index, event ->
            if (index > 0) json.append(',')
            appendEvent(json, event)
        }
        json.append("]}")
        return json.toString()
    }

    @Throws(IOException::class)
    fun writeLatest(outputFilesDirectory: File, stoppedAtNanos: Long): File {
        val directory = File(outputFilesDirectory, "diagnostics")
        // The directory is created on demand; failing to create it throws IllegalStateException,
        // not IOException.
        check(directory.exists() || directory.mkdirs()) { "Unable to create diagnostics directory: $directory" }
        val target = File(directory, "latest-session.json")
        val staging = File(directory, "latest-session.json.tmp")
        // The full JSON goes to a staging file first, so an exception while writing leaves any
        // earlier target file as it was.
        staging.writeText(exportJson(stoppedAtNanos - startedAtNanos), Charsets.UTF_8)
        // An existing target is deleted before the rename so that renameTo can succeed; a failed
        // delete or rename throws IllegalStateException.
        if (target.exists()) check(target.delete()) { "Unable to replace $target" }
        check(staging.renameTo(target)) { "Unable to publish $target" }
        return target
    }

    /**
     * Enforces the timestamp order audio ≤ emitted ≤ decided ≤ submitted ≤ first frame. For
     * example, audio 120 with emitted 100 throws, because the two clocks do not share an origin.
     */
    private fun validate(event: LatencyEvent) {
        require(event.decisionId >= 0)
        require(event.recognizerEmittedAtNanos >= event.recognizedThroughAudioNanos) {
            "ASR latency is negative; clock origins differ"
        }
        require(event.alignmentDecidedAtNanos >= event.recognizerEmittedAtNanos) {
            "Match latency is negative; clock origins differ"
        }
        require(event.scrollTargetSubmittedAtNanos >= event.alignmentDecidedAtNanos) {
            "UI submit latency is negative; clock origins differ"
        }
        // The first-frame time is optional; it is checked only once recordFirstFrame has set it.
        event.firstFrameAtNanos?.let {
            require(it >= event.scrollTargetSubmittedAtNanos) {
                "First-frame latency is negative; clock origins differ"
            }
        }
        require(event.segmentIndex >= 0)
        require(event.score.isFinite())
    }

    /**
     * Writes the ten percentile fields in a fixed order; each is a number or null, as
     * LatencySummary reports it.
     */
    private fun appendSummary(json: StringBuilder, metrics: LatencyMetrics) {
        json.append('{')
        json.nullableNumberField("asrP50Ms", metrics.asrP50Ms).append(',')
        json.nullableNumberField("asrP95Ms", metrics.asrP95Ms).append(',')
        json.nullableNumberField("matchP50Ms", metrics.matchP50Ms).append(',')
        json.nullableNumberField("matchP95Ms", metrics.matchP95Ms).append(',')
        json.nullableNumberField("uiSubmitP50Ms", metrics.uiSubmitP50Ms).append(',')
        json.nullableNumberField("uiSubmitP95Ms", metrics.uiSubmitP95Ms).append(',')
        json.nullableNumberField("endToEndP50Ms", metrics.endToEndP50Ms).append(',')
        json.nullableNumberField("endToEndP95Ms", metrics.endToEndP95Ms).append(',')
        json.nullableNumberField("firstFrameP50Ms", metrics.firstFrameP50Ms).append(',')
        json.nullableNumberField("firstFrameP95Ms", metrics.firstFrameP95Ms)
        json.append('}')
    }

    private fun appendEvent(json: StringBuilder, stored: StoredEvent) {
        val event = stored.event
        json.append('{')
        json.append("\"decisionId\":").append(event.decisionId).append(',')
        json.append("\"recognizedThroughAudioNanos\":").append(event.recognizedThroughAudioNanos).append(',')
        json.append("\"recognizerEmittedAtNanos\":").append(event.recognizerEmittedAtNanos).append(',')
        json.append("\"alignmentDecidedAtNanos\":").append(event.alignmentDecidedAtNanos).append(',')
        json.append("\"scrollTargetSubmittedAtNanos\":").append(event.scrollTargetSubmittedAtNanos).append(',')
        json.append("\"firstFrameAtNanos\":").append(event.firstFrameAtNanos ?: "null").append(',')
        json.append("\"segmentIndex\":").append(event.segmentIndex).append(',')
        json.append("\"score\":").append(String.format(Locale.ROOT, "%.6f", event.score)).append(',')
        json.field("state", event.state).append(',')
        json.field("matchedAnchor", stored.matchedAnchor)
        json.append('}')
    }

    private fun StringBuilder.field(name: String, value: String): StringBuilder =
        appendQuoted(name).append(':').appendQuoted(value)

    private fun StringBuilder.nullableNumberField(name: String, value: Double?): StringBuilder {
        appendQuoted(name).append(':')
        // Formats to three decimals with a '.' separator, for example 12.3456 becomes 12.346; a
        // null value becomes a bare JSON null.
        return append(value?.let { String.format(Locale.ROOT, "%.3f", it) } ?: "null")
    }

    /**
     * Escapes characters so that the value stays a valid JSON string literal.
     */
    private fun StringBuilder.appendQuoted(value: String): StringBuilder {
        append('"')
        value.forEach { character ->
            when {
                character == '\\' -> append("\\\\")
                character == '"' -> append("\\\"")
                character == '\n' -> append("\\n")
                character == '\r' -> append("\\r")
                character == '\t' -> append("\\t")
                character.code < 0x20 -> append(String.format(Locale.ROOT, "\\u%04x", character.code))
                else -> append(character)
            }
        }
        return append('"')
    }

    /**
     * Pairs an event with its matched anchor, which is cut to eight characters when stored.
     */
    private data class StoredEvent(val event: LatencyEvent, val matchedAnchor: String)

    private data class DecisionTrace(
        val decisionId: Long,
        val observedAtNanos: Long,
        val recognizedTail: String,
        val state: String,
        val segmentIndex: Int,
        val candidateSegmentIndex: Int?,
        val score: Double,
        val committed: Boolean,
        val reason: String,
        val readCharacters: Int,
    )

    private companion object {
        const val MAX_EVENTS = 10_000
        const val MAX_ANCHOR_CHARACTERS = 8
        const val MAX_STATE_TRANSITIONS = 1_000
        const val MAX_RECOGNIZED_TAIL_CHARACTERS = 8
        const val MAX_STATE_CHARACTERS = 32
        const val MAX_REASON_CHARACTERS = 48

        /**
         * Keeps the first 4 digest bytes as 8 lowercase hex characters. The mask with 0xff turns a
         * signed byte such as -1 into 255, so it prints as ff.
         */
        fun sha256Prefix(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .take(4)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
