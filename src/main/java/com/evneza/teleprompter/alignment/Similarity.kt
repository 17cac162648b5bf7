/*
 * Scores token-list similarity as twice the longest common subsequence length over the summed list
 * lengths, giving 0.0 to 1.0. One function scores every candidate prefix in a single pass; the
 * other scores two whole lists.
 */
package com.evneza.teleprompter.alignment

internal fun lcsPrefixRatios(recognition: List<String>, candidate: List<String>): DoubleArray {
    // Slot 0 is the empty prefix and stays 0.0; slot k holds the score of the first k candidate
    // tokens.
    val ratios = DoubleArray(candidate.size + 1)
    if (recognition.isEmpty()) return ratios
    val previous = IntArray(recognition.size + 1)
    for (candidateStep in candidate.indices) {
        // One rolling row over the recognition tokens; diagonal keeps the previous row's value
        // from the column to the left before that cell is overwritten.
        var diagonal = 0
        for (recognitionStep in recognition.indices) {
            val above = previous[recognitionStep + 1]
            previous[recognitionStep + 1] =
                if (candidate[candidateStep] == recognition[recognitionStep]) {
                    diagonal + 1
                } else {
                    maxOf(above, previous[recognitionStep])
                }
            diagonal = above
        }
        // Example: recognition [a,b] and candidate [a,c,b] give LCS 1, 1, 2 and scores 2/3, 2/4,
        // 4/5.
        val lengthSum = recognition.size + candidateStep + 1
        ratios[candidateStep + 1] = (2.0 * previous[recognition.size]) / lengthSum
    }
    return ratios
}

/** Length-normalized longest common subsequence ratio of two token lists. */
internal fun lcsRatio(a: List<String>, b: List<String>): Double {
    if (a.isEmpty() || b.isEmpty()) return 0.0
    // The longer list drives the rows, so both arrays are sized by the shorter one.
    val rows = if (a.size >= b.size) a else b
    val columns = if (a.size >= b.size) b else a
    var previous = IntArray(columns.size + 1)
    val current = IntArray(columns.size + 1)
    for (row in rows) {
        for (index in columns.indices) {
            current[index + 1] = if (row == columns[index]) {
                previous[index] + 1
            } else {
                maxOf(previous[index + 1], current[index])
            }
        }
        // Copy, then zero current, so index 0 stays the empty-prefix base of 0 for the next row.
        current.copyInto(previous)
        current.fill(0)
    }
    return (2.0 * previous[columns.size]) / (a.size + b.size)
}
