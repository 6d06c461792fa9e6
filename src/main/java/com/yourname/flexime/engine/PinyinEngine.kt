/*
 * Turns typed pinyin, or a string of phone-keypad digits, into a ranked list of Chinese candidates
 * and learns from what the user picks. Three candidate sources are kept apart: a lazily loaded
 * bundled dictionary with builtin phrases, a learned frequency table with character-pair counts,
 * and a cloud lexicon. The learned table and pair counts are restored from SharedPreferences at
 * construction and rewritten after every learn call; mergeCloudLexicon swaps in the cloud lexicon
 * whole. candidates sends all-digit input down the T9 path. Other input goes through exact and
 * fuzzy lookups, a lattice-plus-Viterbi sentence decode for longer inputs, and dictionary keys
 * that prefix the input. Both decoders score each segment by a log-weight term, the learned pair
 * counts and a fixed per-segment penalty, so learned words and pairs shift later rankings.
 */
package com.yourname.flexime.engine

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlin.math.ln
import kotlin.math.max

/**
 * Lightweight on-device decoder:
 * - Full pinyin lookup + user learning (primary)
 * - T9 digit input mapped to pinyin keys
 * - Unigram + Optional Bigram Viterbi sentence decoder
 * - Optional cloud lexicon (ranked first when present)
 */
class PinyinEngine(context: Context?) {
    /**
     * Null when no Context is given; then loadUserState and persistUserState return at once, so
     * learned state lives only in memory for this instance.
     */
    private val prefs: SharedPreferences? = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Pinyin key to candidates, sorted by weight then shorter text and capped at MAX_DICT_PER_KEY;
     * built on first use by loadDict and empty when the Context is null, which also leaves every
     * T9 index and the lattice without keys.
     */
    internal val dict: Map<String, List<Cand>> by lazy { loadDict(context) }

    /**
     * T9 digit code to candidates pooled from every pinyin key with that code, built from dict on
     * the first lookup that needs it.
     */
    private val t9Index: Map<String, List<Cand>> by lazy { buildT9Index() }

    /**
     * One candidate; the scale of weight depends on its source: the TSV value (default 1), 600 for
     * builtin phrases, 1000 for cloud words, 1 to 500 for learned ones.
     */
    internal data class Cand(
        val text: String,
        val weight: Int,
    )

    /**
     * Learned candidates per normalized key, filled by loadUserState and learn and written back by
     * persistUserState. Lists are not kept sorted, so readers sort by weight themselves.
     */
    private val userFreq = LinkedHashMap<String, MutableList<Cand>>()
    @Volatile private var cloudLexicon: Map<String, List<Cand>> = emptyMap()

    /** Lexical context: prev char -> next char counts */
    private val bigram = LinkedHashMap<Char, MutableMap<Char, Int>>()

    /**
     * Read by fuzzyKeys; when false every fuzzy lookup reduces to the key itself, so
     * buildLattice's fallback finds nothing, because an exact match would already have been taken.
     */
    @Volatile
    private var fuzzyEnabled: Boolean = true

    /**
     * Restores learned frequencies and pair counts before any lookup; dict itself stays unloaded
     * until first accessed.
     */
    init {
        loadUserState()
    }

    fun setFuzzyEnabled(enabled: Boolean) {
        fuzzyEnabled = enabled
    }

    /**
     * Records that candidate was chosen for pinyin. It bumps the candidate's count under the
     * normalized key, trims that key's list to MAX_USER_PER_KEY, counts the pair formed by the
     * candidate's last two characters, and saves everything. A key or candidate that is blank
     * after normalizing or trimming is ignored.
     */
    fun learn(
        pinyin: String,
        candidate: String,
    ) {
        val key = normalize(pinyin)
        val value = candidate.trim()
        if (key.isBlank() || value.isBlank()) return
        val list = userFreq.getOrPut(key) { mutableListOf() }
        val idx = list.indexOfFirst { it.text == value }
        if (idx >= 0) {
            val cur = list[idx]
            // Repeat picks add 1 up to a ceiling of 500; e.g. weight 499 becomes 500 and then
            // stays there.
            list[idx] = cur.copy(weight = minOf(cur.weight + 1, 500))
        } else {
            list.add(Cand(value, weight = 1))
        }
        // Only when entry 61 arrives: sorting by weight puts the weakest entries at the end, where
        // indexOfLast finds them.
        if (list.size > MAX_USER_PER_KEY) {
            list.sortByDescending { it.weight }
            // The weakest older entry goes, not the word just learned.
            while (list.size > MAX_USER_PER_KEY) {
                list.removeAt(list.indexOfLast { it.text != value })
            }
        }
        // Only the final character pair is counted; e.g. learning the text ABC adds one to row B,
        // column C. One-character texts add no pair.
        if (value.length >= 2) {
            val prev = value[value.length - 2]
            val next = value[value.length - 1]
            val row = bigram.getOrPut(prev) { mutableMapOf() }
            row[next] = (row[next] ?: 0) + 1
            // A row holding more than 200 next characters is cut to the 120 highest counts.
            if (row.size > MAX_BIGRAM_PER_CHAR) {
                val keep = row.keys.sortedByDescending { row[it] ?: 0 }.take(MAX_BIGRAM_KEEP)
                // The pair just learned stays as well.
                row.keys.retainAll(keep.toSet() + next)
            }
        }
        // Every learn call rewrites the whole stored state; flush does the same on demand.
        persistUserState()
    }

    /**
     * Builds a fresh cloud map from raw pinyin-to-words pairs and swaps it in, discarding any
     * previous cloud entries. Raw keys that normalize to the same key share one bucket. Words are
     * trimmed and deduplicated in first-seen order, all get CLOUD_LEXICON_WEIGHT, and each key
     * keeps at most MAX_CLOUD_PER_KEY. Keys that normalize to blank are skipped, while a key whose
     * words were all blank still gets an empty list.
     */
    fun mergeCloudLexicon(lexicon: Map<String, List<String>>) {
        val merged = LinkedHashMap<String, MutableList<Cand>>()
        for ((rawKey, rawValues) in lexicon) {
            val key = normalize(rawKey)
            if (key.isBlank()) continue
            val bucket = merged.getOrPut(key) { mutableListOf() }
            rawValues.forEach { rawValue ->
                val value = rawValue.trim()
                if (value.isBlank()) return@forEach
                if (bucket.any { it.text == value }) return@forEach
                bucket.add(Cand(value, weight = CLOUD_LEXICON_WEIGHT))
            }
        }
        cloudLexicon = merged.mapValues { (_, values) ->
            values.take(MAX_CLOUD_PER_KEY)
        }
    }

    /**
     * Learned words per key, highest weight first, at most 20; keys with no words are left out,
     * and cloud and bundled entries are not included.
     */
    fun exportLearnedLexicon(): Map<String, List<String>> =
        userFreq.mapValues { (_, values) ->
            values
                .sortedByDescending { it.weight }
                .map { it.text }
                .distinct()
                .take(20)
        }.filterValues { it.isNotEmpty() }

    /**
     * Main lookup; all-digit input goes to the T9 path alone. Other input gathers, in this order
     * and with duplicates keeping their first place: exact and fuzzy lookups, up to 4 sentence
     * decodes for inputs of MIN_SENTENCE_LEN or more characters, entries of the longest dictionary
     * keys that prefix the input, and finally the normalized input itself. Blank input gives an
     * empty list; otherwise at most limit entries come back.
     */
    fun candidates(
        input: String,
        limit: Int = 8,
    ): List<String> {
        val key = normalize(input)
        if (key.isBlank()) return emptyList()

        if (key.all { it in '0'..'9' }) {
            return t9Candidates(key, limit)
        }

        val out = LinkedHashSet<String>()
        out.addAll(exactCandidates(key, limit))
        if (key.length >= MIN_SENTENCE_LEN) {
            out.addAll(sentenceCandidates(key, want = 4))
        }
        // Prefix fallback, which scans every dictionary key. It takes keys longer than one
        // character that the input starts with, longest first, at most 4; e.g. if both wan and
        // wancheng are keys, input wancheng lists the entries of wancheng before those of wan.
        if (out.size < limit) {
            dict.keys.asSequence()
                .filter { it.length > 1 && key.startsWith(it) }
                .sortedByDescending { it.length }
                .take(4)
                .flatMap { dict[it].orEmpty().asSequence() }
                .forEach { out.add(it.text) }
        }
        // Added last, so the normalized input appears only when fewer than limit candidates came
        // before it; e.g. 5 earlier candidates with limit 8 make it the 6th.
        out.add(key)
        return out.take(limit)
    }

    /**
     * Falls back to the unnormalized input only when candidates is empty, which happens for input
     * that normalizes to blank.
     */
    fun firstCandidate(input: String): String = candidates(input, limit = 1).firstOrNull() ?: input

    /**
     * Returns the key first, then variants made by replacing every occurrence of a listed
     * spelling, then leading-letter swaps. Duplicates collapse and at most 8 come back; only the
     * key is returned when fuzzy matching is off or the key is blank.
     */
    fun fuzzyKeys(key: String): List<String> {
        if (!fuzzyEnabled || key.isBlank()) return listOf(key)
        val out = LinkedHashSet<String>()
        out.add(key)
        // Common fluency fuzzy pairs
        val pairs =
            listOf(
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
            )
        // Each pair is applied on its own to the original key and never chained, so each variant
        // differs from the key by a single rule.
        for ((a, b) in pairs) {
            if (key.contains(a)) out.add(key.replace(a, b))
        }
        // Nasal final swaps
        val nasal = listOf("" to "", "" to "", "" to "", "" to "iang", "" to "uang")
        for ((a, b) in nasal) {
            if (key.contains(a)) out.add(key.replace(a, b))
        }
        // Swap the leading letter of the key
        if (key.startsWith("")) out.add("" + key.substring(1))
        if (key.startsWith("")) out.add("" + key.substring(1))
        // Insertion order keeps the key itself at index 0; callers skip it by comparing for
        // equality.
        return out.take(8)
    }

    /** Returns the first lattice key found at each offset, for debugging. */
    fun segmentDebug(key: String): List<String> = buildLattice(normalize(key)).map { it.firstOrNull().orEmpty() }.filter { it.isNotBlank() }

    /**
     * Ordering rule for typed pinyin: cloud words, then learned words for the key by weight, then
     * learned words for fuzzy variants, then bundled words for the key, then bundled words for
     * variants. Cloud and learned words are added regardless of limit. Bundled words are added
     * only while the set is below limit, and a key's whole list can push it past limit; the caller
     * trims.
     */
    private fun exactCandidates(
        key: String,
        limit: Int,
    ): List<String> {
        val out = LinkedHashSet<String>()
        cloudLexicon[key]?.forEach { out.add(it.text) }
        userFreq[key]?.sortedByDescending { it.weight }?.forEach { out.add(it.text) }
        for (variant in fuzzyKeys(key)) {
            if (variant == key) continue
            userFreq[variant]?.sortedByDescending { it.weight }?.forEach { out.add(it.text) }
        }
        if (out.size < limit) {
            dict[key]?.forEach { out.add(it.text) }
        }
        if (out.size < limit) {
            for (variant in fuzzyKeys(key)) {
                if (variant == key) continue
                dict[variant]?.forEach { out.add(it.text) }
                if (out.size >= limit) break
            }
        }
        return out.toList()
    }

    /** Lattice + Viterbi decode -> joined sentence plus prefixes of its best path. */
    private fun sentenceCandidates(key: String, want: Int): List<String> {
        if (key.length < MIN_SENTENCE_LEN) return emptyList()
        // Any exception while building the lattice or decoding is logged and yields no sentence
        // candidates instead of failing the whole lookup.
        return runCatching {
            val lattice = buildLattice(key)
            val best = viterbi(lattice, key)
            val out = mutableListOf<String>()
            // No path through the lattice gives an empty join, which is no candidate.
            val whole = best.joinToString("")
            if (whole.isNotBlank()) out.add(whole)
            // prefixes of the best path as extra candidates
            for (take in minOf(3, best.size) downTo 1) {
                val prefix = best.take(take).joinToString("")
                if (prefix.isNotBlank()) out.add(prefix)
            }
            out.distinct().take(want)
        }.getOrElse { e ->
            Log.w(LOG_TAG, "sentenceCandidates failed for $key", e)
            emptyList()
        }
    }

    /** Dictionary keys starting at each offset, longest first. */
    private fun buildLattice(key: String): Array<List<String>> {
        val n = key.length
        // Slot i lists the dictionary keys that start at offset i, so viterbi can step from i to i
        // plus a key's length; slot n stays empty.
        val lattice = Array(n + 1) { emptyList<String>() }
        var i = 0
        while (i < n) {
            val found = mutableListOf<String>()
            // Lengths run from min(8, remaining) down to 1, so longer keys come first; e.g. at
            // offset 5 of an 8-character key only lengths 3, 2 and 1 are tried.
            for (len in minOf(MAX_LATTICE_KEY_LEN, n - i) downTo 1) {
                val part = key.substring(i, i + len)
                if (dict.containsKey(part)) {
                    found.add(part)
                }
            }
            // fuzzy / partial fallback if nothing exact at this offset
            if (found.isEmpty()) {
                // Fallback, used only when no exact key starts at this offset. For each length it
                // scans dictionary keys of that length in top-weight order and takes those whose
                // fuzzy variants include the substring, 4 at most across all lengths. A key taken
                // here may be spelled differently from the substring, and viterbi steps by the
                // key's own length.
                for (len in minOf(MAX_LATTICE_KEY_LEN, n - i) downTo 1) {
                    val part = key.substring(i, i + len)
                    for (syl in latticeKeysByLength[len].orEmpty()) {
                        if (found.size >= 4) break
                        if (fuzzyKeys(syl).any { it == part }) {
                            if (isKnownSyllable(syl)) found.add(syl)
                        }
                    }
                }
            }
            // At most 6 keys per offset, which bounds the number of edges viterbi relaxes from
            // each offset.
            lattice[i] = found.take(6)
            i++
        }
        return lattice
    }

    /**
     * Every key handed out by latticeKeysByLength comes from dict, so for those keys this always
     * holds.
     */
    private fun isKnownSyllable(syl: String): Boolean = dict.containsKey(syl)

    /**
     * Dictionary keys grouped by length 1 to MAX_LATTICE_KEY_LEN, each group sorted by the weight
     * of its top candidate, so the fallback meets frequent keys first; built on the first
     * fallback.
     */
    private val latticeKeysByLength: Map<Int, List<String>> by lazy {
        (1..MAX_LATTICE_KEY_LEN).associateWith { len ->
            dict.keys.filter { it.length == len }.sortedByDescending { dict[it]?.firstOrNull()?.weight ?: 0 }
        }
    }

    /** Unigram (+ optional bigram) Viterbi over lattice; returns word-ish segments (may merge later). */
    private fun viterbi(lattice: Array<List<String>>, key: String): List<String> {
        val n = key.length
        if (n == 0) return emptyList()
        val neg = Double.NEGATIVE_INFINITY
        val score = DoubleArray(n + 1) { neg }
        // score[j] is the best log score of any path covering key[0, j); back[j] holds the start
        // offset and chosen text of that path's last segment.
        val back = arrayOfNulls<Pair<Int, String>>(n + 1)
        score[0] = 0.0

        // Offsets are visited left to right, so score[i] is final before any edge leaves i;
        // unreachable offsets stay at negative infinity and are skipped.
        for (i in 0 until n) {
            if (score[i] == neg) continue
            for (syl in lattice[i]) {
                val j = i + syl.length
                if (j > n) continue
                // Each lattice key contributes a single word, the one bestWordFor ranks first;
                // keys with no word are skipped.
                val word = bestWordFor(syl) ?: continue
                val uni = wordLogProb(syl, word)
                // The pair term links the last character of the previous segment's text to the
                // first character of this one; the first segment has no predecessor and scores 0.
                val prevChar = back[i]?.second?.lastOrNull()
                val bi = bigramScore(prev = prevChar, next = word.text.firstOrNull())
                // Each segment costs SEGMENT_PENALTY, which favours fewer, longer segments.
                // Example: a key whose bundled weights total 100, a word of weight 60 and no pair
                // data give step = ln(61) - ln(101) - 0.25 ≈ -0.504 - 0.25 = -0.754.
                val step = uni + bi - SEGMENT_PENALTY
                val cand = score[i] + step
                // Strictly greater, so among equal scores the first edge found keeps the slot.
                if (cand > score[j]) {
                    score[j] = cand
                    back[j] = i to word.text
                }
            }
        }
        // No path covers the whole key, so no sentence comes back.
        if (score[n] == neg) return emptyList()
        val words = ArrayDeque<String>()
        var cur = n
        var guard = 0
        // The guard stops the walk after MAX_TRANSCRIPT_WORDS segments; a longer path would come
        // back as only its last 64 segments.
        while (cur > 0 && guard++ < MAX_TRANSCRIPT_WORDS) {
            val bp = back[cur] ?: break
            words.addFirst(bp.second)
            cur = bp.first
        }
        // Join adjacent segments that together form a known word
        return mergeWithDictionary(words.toList())
    }

    /**
     * Scores how often next followed prev among learned pairs as ln(count / rowTotal + 0.05) times
     * BIGRAM_WEIGHT. Example: row {x: 3, y: 1} and next x give ln(0.8) * 0.55 ≈ -0.123. A missing
     * row, a missing pair or a null character returns 0.0. A present pair scores below 0 unless it
     * holds more than 95% of its row, with a ceiling of ln(1.05) * 0.55 ≈ 0.027.
     */
    private fun bigramScore(prev: Char?, next: Char?): Double {
        if (prev == null || next == null) return 0.0
        val row = bigram[prev] ?: return 0.0
        val c = row[next] ?: return 0.0
        // coerceAtLeast(1) keeps the division defined when saved counts sum to 0.
        val total = row.values.sum().coerceAtLeast(1)
        return ln(c.toDouble() / total + 0.05) * BIGRAM_WEIGHT
    }

    /**
     * Source priority: the first cloud word, else the learned word with the highest weight, else
     * the bundled top word; null only when the key is in none of them.
     */
    private fun bestWordFor(syl: String): Cand? =
        cloudLexicon[syl]?.firstOrNull() ?: userFreq[syl]?.maxByOrNull { it.weight } ?: dict[syl]?.firstOrNull()

    /**
     * Log ratio of the word's weight to the bundled total for the key, using the learned weight
     * when that is larger; a key absent from dict uses a total of 1. A cloud word of 1000 against
     * a bundled total of 100 gives ln(1001) - ln(101) ≈ 2.29, which outweighs the 0.25 segment
     * penalty.
     */
    private fun wordLogProb(syl: String, word: Cand): Double {
        val total = dict[syl]?.sumOf { it.weight } ?: 1
        val learned = userFreq[syl]?.firstOrNull { it.text == word.text }?.weight ?: 0
        val w = max(word.weight, learned)
        return ln(w + 1.0) - ln(1.0 + total)
    }

    /** Joins runs of adjacent segments (up to MAX_MERGE_SPAN) that form a known word. */
    private fun mergeWithDictionary(segments: List<String>): List<String> {
        // Fewer than two segments leave nothing to join.
        if (segments.size < 2) return segments
        val out = mutableListOf<String>()
        var i = 0
        while (i < segments.size) {
            var cur = segments[i]
            var advanced = 1
            // cur can absorb segments i+1 to i+3, so at most MAX_MERGE_SPAN segments become one.
            while (i + advanced < segments.size && advanced < MAX_MERGE_SPAN) {
                val next = segments[i + advanced]
                val joined = cur + next
                if (wordWeight(joined) <= 0 || advanced < 1) break
                // Joins when the combined text is known and weighs at least half the sum of its
                // parts; e.g. parts weighing 100 and 60 join when the combined text weighs 80 or
                // more.
                if (wordWeight(joined) >= (wordWeight(cur) + wordWeight(next)) * 0.5) {
                    cur = joined
                    advanced += 1
                } else {
                    break
                }
            }
            out.add(cur)
            // Skips every segment already folded into cur.
            i += advanced
        }
        return out
    }

    /**
     * Weight of the first candidate with exactly this text, looking through cloud, then learned,
     * then bundled lists; 0 means the text is unknown. Each call scans every list, and a text
     * found under several keys reports the first key met in map order.
     */
    private fun wordWeight(text: String): Int {
        cloudLexicon.values.forEach { list -> list.firstOrNull { it.text == text }?.let { return it.weight } }
        userFreq.values.forEach { list -> list.firstOrNull { it.text == text }?.let { return it.weight } }
        dict.values.forEach { list -> list.firstOrNull { it.text == text }?.let { return it.weight } }
        return 0
    }

    /**
     * Candidate order for digit input: cloud words under the digits themselves, cloud words whose
     * pinyin key has this T9 code, and learned words under either the digit key or a matching
     * code. Then come up to 4 T9 sentence decodes, bundled words for the exact code, and the
     * prefix and completion fallbacks while below limit. The digits themselves are returned only
     * when nothing matched.
     */
    private fun t9Candidates(
        digits: String,
        limit: Int,
    ): List<String> {
        val out = LinkedHashSet<String>()
        cloudLexicon[digits]?.forEach { out.add(it.text) }
        // t9Code is recomputed for every cloud key on each call.
        cloudLexicon.entries
            .asSequence()
            .filter { it.key != digits && t9Code(it.key) == digits }
            .forEach { entry -> entry.value.forEach { out.add(it.text) } }
        // Learned entries match both by a stored digit key and by their pinyin's code, since learn
        // stores whatever normalized key it is given.
        userFreq.entries
            .asSequence()
            .filter { it.key == digits || t9Code(it.key) == digits }
            .forEach { entry -> entry.value.sortedByDescending { it.weight }.forEach { out.add(it.text) } }
        out.addAll(t9SentenceCandidates(digits, limit = 4))
        t9Index[digits]?.forEach { out.add(it.text) }
        if (out.size < limit) {
            // Prefix fallback: codes strictly shorter than the input that it starts with, longest
            // first, at most 4 codes.
            t9Index.entries
                .asSequence()
                .filter { it.key.length < digits.length && digits.startsWith(it.key) }
                .sortedByDescending { it.key.length }
                .take(4)
                .forEach { entry -> entry.value.forEach { out.add(it.text) } }
        }
        if (out.size < limit) {
            // Completion fallback: codes that start with the input, shortest first, then by top
            // weight; e.g. input 94 with codes 94 and 946 lists the words of 94 first. Whole lists
            // are added here and only the final take trims them.
            t9Index.entries
                .asSequence()
                .filter { it.key.startsWith(digits) }
                .sortedWith(compareBy({ it.key.length }, { -(it.value.firstOrNull()?.weight ?: 0).toLong() }))
                .forEach { entry -> entry.value.forEach { out.add(it.text) } }
        }
        if (out.isEmpty()) out.add(digits)
        return out.take(limit)
    }

    /** T9 二元组回溯：逐段枚举同数字词条 + bigram 拼句子。 */
    private fun t9SentenceCandidates(digits: String, limit: Int): List<String> {
        // Blank or non-digit input yields nothing.
        if (digits.isBlank() || digits.any { it !in '0'..'9' }) return emptyList()
        val n = digits.length
        val neg = Double.NEGATIVE_INFINITY
        val score = DoubleArray(n + 1) { neg }
        // back[j] records the start offset, pinyin key and text of the last segment ending at j.
        val back = arrayOfNulls<Triple<Int, String, String>>(n + 1) // start, py key, text
        score[0] = 0.0
        for (i in 0 until n) {
            if (score[i] == neg) continue
            // A segment spans 1 to 12 digits, and every length in that range is tried.
            val maxLen = minOf(12, n - i)
            for (len in 1..maxLen) {
                val part = digits.substring(i, i + len)
                // Every pinyin key that shares the code is an edge of its own, whereas viterbi
                // takes one word per lattice key.
                for ((py, cand) in t9WordsForCode(part)) {
                    val j = i + len
                    // Scored as in viterbi: log weight, plus a pair score from the previous
                    // segment's last character, minus SEGMENT_PENALTY.
                    val prevChar = back[i]?.third?.lastOrNull()
                    val step =
                        t9WordLogProb(part, py, cand) +
                            bigramScore(prev = prevChar, next = cand.text.firstOrNull()) -
                            SEGMENT_PENALTY
                    val candidateScore = score[i] + step
                    if (candidateScore > score[j]) {
                        score[j] = candidateScore
                        back[j] = Triple(i, py, cand.text)
                    }
                }
            }
        }
        if (score[n] == neg) return emptyList()
        val parts = ArrayDeque<String>()
        var cur = n
        var guard = 0
        while (cur > 0 && guard++ < MAX_TRANSCRIPT_WORDS) {
            val bp = back[cur] ?: break
            parts.addFirst(bp.third)
            cur = bp.first
        }
        // A backtrace that stops before offset 0 (guard reached or missing back pointer) yields
        // nothing.
        if (cur != 0) return emptyList()
        val whole = parts.joinToString("")
        if (whole.isBlank()) return emptyList()
        val out = LinkedHashSet<String>()
        out.add(whole)
        // The whole sentence comes first, then prefixes of up to 3 segments, longest first, as in
        // sentenceCandidates.
        for (take in minOf(3, parts.size) downTo 1) {
            out.add(parts.take(take).joinToString(""))
        }
        return out.take(limit)
    }

    /**
     * Edges for one digit code: the bundled top word of each pinyin key with this code, plus the
     * heaviest learned word of each learned key that equals the code or maps to it. Pairs
     * repeating the same key and text are dropped, keeping the first.
     */
    private fun t9WordsForCode(code: String): List<Pair<String, Cand>> {
        val results = mutableListOf<Pair<String, Cand>>()
        t9WordIndex[code]?.let { results.addAll(it) }
        userFreq.entries
            .asSequence()
            .filter { it.key == code || t9Code(it.key) == code }
            .forEach { entry ->
                entry.value.maxByOrNull { it.weight }?.let { results.add(entry.key to it) }
            }
        return results.distinctBy { it.first to it.second.text }
    }

    /**
     * Divides by the summed bundled weight of every pinyin key sharing the code, so codes shared
     * by many keys give smaller scores. A code absent from the totals falls back to max(1, the
     * word's own weight). The learned weight is looked up under the pinyin key, not the digits.
     */
    private fun t9WordLogProb(code: String, py: String, cand: Cand): Double {
        val total =
            t9CodeTotals[code]
                ?: max(1.0, cand.weight.toDouble())
        val learned = userFreq[py]?.firstOrNull { it.text == cand.text }?.weight ?: 0
        val w = max(cand.weight, learned)
        return ln(w + 1.0) - ln(1.0 + total)
    }

    /**
     * Sum of all bundled candidate weights per T9 code, over every pinyin key with that code; keys
     * whose code is blank are left out.
     */
    private val t9CodeTotals: Map<String, Double> by lazy {
        buildMap {
            for ((py, cands) in dict) {
                val code = t9Code(py)
                if (code.isBlank()) continue
                val sum = cands.sumOf { it.weight }
                put(code, (this[code] ?: 0.0) + sum)
            }
        }
    }

    /**
     * Per T9 code, each pinyin key with that code paired with its top bundled candidate, in
     * dictionary order; keys with no candidates or a blank code are skipped.
     */
    private val t9WordIndex: Map<String, List<Pair<String, Cand>>> by lazy {
        dict.entries
            .mapNotNull { (py, cands) ->
                val code = t9Code(py)
                val top = cands.firstOrNull() ?: return@mapNotNull null
                if (code.isBlank()) return@mapNotNull null
                code to (py to top)
            }
            .groupBy({ it.first }, { it.second })
    }

    /**
     * Pools candidates from every pinyin key with the same code, drops repeated texts keeping the
     * first met, sorts by weight with shorter texts first on ties, and keeps 24 per code.
     */
    private fun buildT9Index(): Map<String, List<Cand>> {
        val grouped = LinkedHashMap<String, MutableList<Cand>>()
        for ((pinyin, cands) in dict) {
            val code = t9Code(pinyin)
            if (code.isBlank()) continue
            grouped.getOrPut(code) { mutableListOf() }.addAll(cands)
        }
        return grouped.mapValues { (_, v) ->
            v.distinctBy { it.text }
                .sortedWith(compareByDescending<Cand> { it.weight }.thenBy { it.text.length })
                .take(24)
        }
    }

    /**
     * Reads the bundled TSV, adds builtin phrases, then per key drops repeated texts, sorts by
     * weight with shorter texts first on ties, and keeps MAX_DICT_PER_KEY.
     */
    private fun loadDict(context: Context?): Map<String, List<Cand>> {
        // Without a Context neither the asset nor the builtin phrases are loaded.
        if (context == null) return emptyMap()
        val merged = LinkedHashMap<String, MutableList<Cand>>()
        // Bundled TSV lines: pinyin<TAB>text[<TAB>weight]
        runCatching {
            // A missing or unreadable asset is logged and skipped; builtin phrases still load.
            context.assets.open("dicts/rime_pinyin_simp.tsv").bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val parts = line.split('\t')
                    if (parts.size < 2) return@forEach
                    val key = normalize(parts[0])
                    val text = parts[1].trim()
                    if (key.isBlank() || text.isBlank()) return@forEach
                    // A two-column line, or a non-numeric third column, gets weight 1.
                    val w = parts.getOrNull(2)?.toIntOrNull() ?: 1
                    merged.getOrPut(key) { mutableListOf() }.add(Cand(text, w))
                }
            }
        }.onFailure { Log.w(LOG_TAG, "loadDict asset failed", it) }
        // Builtin texts get weight 600 and are added only when absent under that key, so a TSV
        // line with the same text keeps its own weight; builtin keys are used as written, without
        // normalize.
        for ((key, values) in BUILTIN_PHRASES) {
            val list = merged.getOrPut(key) { mutableListOf() }
            values.forEach { text ->
                if (list.none { it.text == text }) {
                    list.add(Cand(text, weight = 600))
                }
            }
        }
        // distinctBy keeps the first occurrence, which is TSV order, before the sort.
        return merged.mapValues { (_, values) ->
            values.distinctBy { it.text }
                .sortedWith(compareByDescending<Cand> { it.weight }.thenBy { it.text.length })
                .take(MAX_DICT_PER_KEY)
        }
    }

    /**
     * Restores what persistUserState saved: frequency records of the form key=text:weight,... and
     * pair records of the form prev|next:count,... Malformed records and items are skipped one at
     * a time, and any exception is logged, keeping whatever was parsed before it.
     */
    private fun loadUserState() {
        // No prefs means a null Context and nothing to restore.
        val p = prefs ?: return
        runCatching {
            // runCatching is inline, so this return leaves loadUserState itself; with no saved
            // frequencies the pair counts are not read either.
            val raw = p.getString(KEY_USER_FREQ, null) ?: return
            // Counts restored records so no more than MAX_USER_FREQ are loaded.
            var loaded = 0
            raw.split(*charArrayOf()).forEach { line ->
                if (line.isBlank() || loaded >= MAX_USER_FREQ) return@forEach
                val sep = line.indexOf('=')
                if (sep <= 0) return@forEach
                val key = line.substring(0, sep)
                val encoded = line.substring(sep + 1)
                // The bucket exists before items are parsed, so a record with no valid item leaves
                // an empty list under its key.
                val bucket = userFreq.getOrPut(key) { mutableListOf() }
                encoded.split(',').forEach { item ->
                    val idx = item.indexOf(':')
                    if (idx <= 0) return@forEach
                    val text = item.substring(0, idx)
                    // Text is split at the first colon; an unparsable weight becomes 1, and an
                    // item with nothing before the colon is skipped.
                    val w = item.substring(idx + 1).toIntOrNull() ?: 1
                    if (text.isNotBlank()) bucket.add(Cand(text, w))
                }
                loaded++
            }
            p.getString(KEY_BIGRAM_FREQ, null)?.split(*charArrayOf())?.forEach { line ->
                if (line.isBlank()) return@forEach
                val parts = line.split(*charArrayOf())
                if (parts.size < 2) return@forEach
                // Only the first character of the row label is used.
                val prev = parts[0].firstOrNull() ?: return@forEach
                val row = bigram.getOrPut(prev) { mutableMapOf() }
                parts[1].split(',').forEach { pair ->
                    val j = pair.indexOf(':')
                    if (j <= 0) return@forEach
                    val next = pair.substring(0, j).firstOrNull() ?: return@forEach
                    // An unparsable count becomes 0, and a repeated next character overwrites the
                    // earlier count.
                    val c = pair.substring(j + 1).toIntOrNull() ?: 0
                    row[next] = c
                }
            }
        }.onFailure { Log.w(LOG_TAG, "loadUserState failed", it) }
    }

    /**
     * Serializes both tables into two preference strings: up to MAX_USER_FREQ keys, each with its
     * 20 heaviest words, and every pair row with its 40 highest counts. apply writes them
     * asynchronously.
     */
    private fun persistUserState() {
        val p = prefs ?: return
        runCatching {
            val sb = StringBuilder()
            var written = 0
            for ((key, values) in userFreq) {
                // Keys are written in map order, so keys past the first 4000 are not saved.
                if (written >= MAX_USER_FREQ) break
                // Empty lists are not written, so they disappear on the next load.
                if (values.isEmpty()) continue
                sb.append(key).append('=')
                values.sortedByDescending { it.weight }
                    .take(20)
                    .joinTo(sb, separator = ",") { "${it.text}:${it.weight}" }
                sb.append('\n')
                written++
            }
            val bg = StringBuilder()
            for ((prev, row) in bigram) {
                bg.append(prev).append('|')
                row.entries
                    .sortedByDescending { it.value }
                    .take(40)
                    .joinTo(bg, separator = ",") { "${it.key}:${it.value}" }
                bg.append('\n')
            }
            // Both strings go through one editor, so they are stored together.
            p.edit()
                .putString(KEY_USER_FREQ, sb.toString())
                .putString(KEY_BIGRAM_FREQ, bg.toString())
                .apply()
        }.onFailure { Log.w(LOG_TAG, "persistUserState failed", it) }
    }

    /** Force-flush learned state. */
    fun flush() {
        persistUserState()
    }

    /**
     * Lowercases and strips apostrophes and spaces, so keys typed with separators match stored
     * keys.
     */
    private fun normalize(input: String): String =
        input
            .lowercase()
            .replace("'", "")
            .replace(" ", "")
            .replace("", "")

    /**
     * Maps each letter of the normalized pinyin to its keypad digit, e.g. p, q, r and s to 7.
     * Characters in no group add nothing, so a code can be shorter than its text, and a key with
     * no mapped letters gives a blank code that the T9 indexes skip.
     */
    private fun t9Code(pinyin: String): String {
        val lower = normalize(pinyin)
        return buildString {
            for (ch in lower) {
                when {
                    ch in "" -> append('2')
                    ch in "" -> append('3')
                    ch in "" -> append('4')
                    ch in "" -> append('5')
                    ch in "" -> append('6')
                    ch in "pqrs" -> append('7')
                    ch in "" -> append('8')
                    ch in "wxyz" -> append('9')
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "PinyinEngine"
        private const val PREFS = "flexime_pinyin_engine"
        /**
         * Preference keys for the two serialized tables; data saved under other names is not read.
         */
        private const val KEY_USER_FREQ = "user_freq_v1"
        private const val KEY_BIGRAM_FREQ = "bigram_v1"
        /** Longest dictionary key tried at one lattice offset. */
        private const val MAX_LATTICE_KEY_LEN = 8

        /** Safety cap for Viterbi backtrace / T9 sentence build. */
        private const val MAX_TRANSCRIPT_WORDS = 64
        /**
         * Most segments mergeWithDictionary joins into one.
         */
        private const val MAX_MERGE_SPAN = 4
        private const val LATTICE_LIMIT = 4000

        /**
         * Subtracted once per segment in both decoders.
         */
        private const val SEGMENT_PENALTY = 0.25
        /**
         * Scales bigramScore against the unigram log term.
         */
        private const val BIGRAM_WEIGHT = 0.55
        private const val LOG_FLOOR = -18.0

        /**
         * Shortest normalized input for which the pinyin sentence decoder runs.
         */
        private const val MIN_SENTENCE_LEN = 3
        /**
         * Learned words kept per key.
         */
        private const val MAX_USER_PER_KEY = 60
        /**
         * Cap on user keys, applied both when restoring and when writing.
         */
        private const val MAX_USER_FREQ = 4000
        /**
         * Weight given to every cloud word, above the learned ceiling of 500 and the builtin 600.
         */
        private const val CLOUD_LEXICON_WEIGHT = 1000
        private const val MAX_CLOUD_PER_KEY = 20
        private const val MAX_DICT_PER_KEY = 30
        /**
         * A pair row with more than this many next characters is pruned to MAX_BIGRAM_KEEP of its
         * highest counts.
         */
        private const val MAX_BIGRAM_PER_CHAR = 200
        private const val MAX_BIGRAM_KEEP = 120

        /** Tiny builtin phrases merged into the bundled dictionary. */
        private val BUILTIN_PHRASES: Map<String, List<String>> =
            mapOf(
                "" to listOf("", "", ""),
                "" to listOf("", "", ""),
                "" to listOf(""),
                "" to listOf(""),
                "women" to listOf(""),
                "" to listOf(""),
                "woaini" to listOf(""),
                "" to listOf("", "", ""),
                "" to listOf("", "", "", "", ""),
                "" to listOf("", "", ""),
                "" to listOf("", ""),
                "" to listOf("", "", "", ""),
                "" to listOf("", "", ""),
                "" to listOf("", "", ""),
                "you" to listOf("", "", "", ""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf("", ""),
                "jian" to listOf("", "", ""),
                "xiexie" to listOf("谢谢"),
                "" to listOf("", "", ""),
                "qing" to listOf("", "", ""),
                "" to listOf("", "", ""),
                "" to listOf("", "", ""),
                "wenti" to listOf(""),
                "zhong" to listOf("", "", ""),
                "" to listOf("", "", ""),
                // ---- daily Chinese ----
                "zhongguo" to listOf(""),
                "zhongwen" to listOf(""),
                "ying" to listOf("", "", ""),
                "yingwen" to listOf(""),
                "shuru" to listOf(""),
                "shurufa" to listOf(""),
                "jianpan" to listOf(""),
                "daima" to listOf(""),
                "kaifa" to listOf(""),
                "yingyong" to listOf(""),
                "app" to listOf("App", ""),
                "gongneng" to listOf(""),
                "zidingyi" to listOf(""),
                "" to listOf(""),
                "houxuan" to listOf(""),
                "kongge" to listOf(""),
                "shouji" to listOf(""),
                "" to listOf(""),
                "ceshi" to listOf(""),
                "chenggong" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "haode" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "zhege" to listOf(""),
                "nage" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf("", ""),
                "" to listOf("", ""),
                "" to listOf("", ""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "" to listOf("", ""),
                "buneng" to listOf(""),
                "xiang" to listOf("", "", ""),
                "" to listOf(""),
                "" to listOf(""),
                "bang" to listOf("", ""),
                "bangwo" to listOf(""),
                "" to listOf(""),
                "wancheng" to listOf(""),
                "zhuang" to listOf("", ""),
                "anzhuang" to listOf(""),
                "tuisong" to listOf(""),
                "shang" to listOf(""),
                "shenme" to listOf(""),
                "zenme" to listOf(""),
                "weishenme" to listOf(""),
                "shibushi" to listOf(""),
                "" to listOf(""),
                "chabuduo" to listOf(""),
                "jintian" to listOf(""),
                "mingtian" to listOf(""),
                "zuotian" to listOf(""),
                "shijian" to listOf(""),
                "shihou" to listOf(""),
                "" to listOf(""),
                "wanshang" to listOf(""),
                "shangwu" to listOf(""),
                "" to listOf(""),
                "chifan" to listOf(""),
                "" to listOf(""),
                "dianying" to listOf(""),
                "yinle" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "gongsi" to listOf(""),
                "bangongshi" to listOf(""),
                "" to listOf(""),
                "" to listOf(""),
                "xiangmu" to listOf(""),
                "renyuan" to listOf(""),
                "bushu" to listOf(""),
                "shangxian" to listOf(""),
                "" to listOf(""),
                "cankao" to listOf(""),
                "moshi" to listOf(""),
                "sheji" to listOf(""),
                "shezhi" to listOf(""),
                "chengxu" to listOf(""),
                "chengxuyuan" to listOf(""),
                "json" to listOf("JSON"),
                "kotlin" to listOf("Kotlin"),
                "python" to listOf("Python"),
                "android" to listOf("Android", ""),
                "flexime" to listOf(""),
                "github" to listOf(""),
                "" to listOf(""),
                "codex" to listOf("Codex"),
            )
    }
}
