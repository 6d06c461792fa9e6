/*
 * Talks to a JSON-over-HTTP sync service for keyboard settings, snippets, typing history,
 * clipboard text, AI candidate suggestions and a pinyin-keyed lexicon. Each public call starts a
 * new thread and runs one exchange through the private request helper. It parses the reply with
 * org.json and passes a Result to the callback on that worker thread. pushHistory and
 * pushClipboard discard both their result and any error. The server base URL is read from the held
 * settings on every request, and fetchConfig lays server values over those same settings.
 */
package com.yourname.flexime.sync

import com.yourname.flexime.settings.FlexImeSettings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one settings reference for its whole life. fetchConfig hands back a new copy and never
 * replaces it, so later pushes and the base URL still come from the object given here.
 */
class FlexImeCloudClient(private val settings: FlexImeSettings) {

    /**
     * Returns the started Thread at once, and the merged settings arrive later through onDone. If
     * the reply has no "config" object, getJSONObject throws and the Result is a failure.
     */
    fun fetchConfig(onDone: (Result<FlexImeSettings>) -> Unit) = thread {
        val result = runCatching {
            val raw = request("GET", "/v1/config")
            val config = JSONObject(raw).getJSONObject("config")
            // Each key falls back to the current value when absent. For example, a reply of
            // {"config":{"keyHeightDp":52}} changes only keyHeightDp. syncBaseUrl is always kept
            // local, even though pushConfig sends it. A nested "snippetConfig" object wins over
            // the "snippetConfigJson" string.
            settings.copy(
                modeId = config.optString("modeId", settings.modeId),
                themeId = config.optString("themeId", settings.themeId),
                defaultLayoutId = config.optString("defaultLayoutId", settings.defaultLayoutId),
                keyHeightDp = config.optInt("keyHeightDp", settings.keyHeightDp),
                keyGapDp = config.optInt("keyGapDp", settings.keyGapDp),
                borderRadiusDp = config.optInt("borderRadiusDp", settings.borderRadiusDp),
                fontSizeSp = config.optInt("fontSizeSp", settings.fontSizeSp),
                candidateHeightDp = config.optInt("candidateHeightDp", settings.candidateHeightDp),
                candidateFontSizeSp = config.optInt("candidateFontSizeSp", settings.candidateFontSizeSp),
                bottomSafeInsetDp = config.optInt("bottomSafeInsetDp", settings.bottomSafeInsetDp),
                alwaysShowCandidateBar = config.optBoolean("alwaysShowCandidateBar", settings.alwaysShowCandidateBar),
                showToolbar = config.optBoolean("showToolbar", settings.showToolbar),
                showImePickerKey = config.optBoolean("showImePickerKey", settings.showImePickerKey),
                showSettingsKey = config.optBoolean("showSettingsKey", settings.showSettingsKey),
                showLeftSidebar = config.optBoolean("showLeftSidebar", settings.showLeftSidebar),
                sideButtonsJson = config.optString("sideButtonsJson", settings.sideButtonsJson),
                rowWeightsJson = config.optString("rowWeightsJson", settings.rowWeightsJson),
                rowWeightHistoryJson = config.optString("rowWeightHistoryJson", settings.rowWeightHistoryJson),
                keyboardEditMode = config.optBoolean("keyboardEditMode", settings.keyboardEditMode),
                columnWeightsJson = config.optString("columnWeightsJson", settings.columnWeightsJson),
                toolbarExpanded = config.optBoolean("toolbarExpanded", settings.toolbarExpanded),
                haptic = config.optBoolean("haptic", settings.haptic),
                sound = config.optBoolean("sound", settings.sound),
                syncEnabled = config.optBoolean("syncEnabled", settings.syncEnabled),
                aiEnabled = config.optBoolean("aiEnabled", settings.aiEnabled),
                syncBaseUrl = settings.syncBaseUrl,
                stepModel = config.optString("stepModel", settings.stepModel),
                snippetConfigJson = config.optJSONObject("snippetConfig")?.toString()
                    ?: config.optString("snippetConfigJson", settings.snippetConfigJson),
            )
        }
        // Sits outside runCatching, so an exception thrown by onDone itself is not caught here and
        // ends the worker thread.
        onDone(result)
    }

    /**
     * Succeeds with true only on a 2xx reply. Any transport, HTTP or JSON error becomes a failure,
     * so the Result never holds false. Snippet config is not part of this payload and travels
     * through pushSnippets.
     */
    fun pushConfig(onDone: (Result<Boolean>) -> Unit) = thread {
        val result = runCatching {
            val config = JSONObject().apply {
                put("modeId", settings.modeId)
                put("themeId", settings.themeId)
                put("defaultLayoutId", settings.defaultLayoutId)
                put("keyHeightDp", settings.keyHeightDp)
                put("keyGapDp", settings.keyGapDp)
                put("borderRadiusDp", settings.borderRadiusDp)
                put("fontSizeSp", settings.fontSizeSp)
                put("candidateHeightDp", settings.candidateHeightDp)
                put("candidateFontSizeSp", settings.candidateFontSizeSp)
                put("bottomSafeInsetDp", settings.bottomSafeInsetDp)
                put("alwaysShowCandidateBar", settings.alwaysShowCandidateBar)
                put("showToolbar", settings.showToolbar)
                put("showImePickerKey", settings.showImePickerKey)
                put("showSettingsKey", settings.showSettingsKey)
                put("showLeftSidebar", settings.showLeftSidebar)
                put("sideButtonsJson", settings.sideButtonsJson)
                put("rowWeightsJson", settings.rowWeightsJson)
                put("rowWeightHistoryJson", settings.rowWeightHistoryJson)
                put("keyboardEditMode", settings.keyboardEditMode)
                put("columnWeightsJson", settings.columnWeightsJson)
                put("toolbarExpanded", settings.toolbarExpanded)
                put("haptic", settings.haptic)
                put("sound", settings.sound)
                put("syncEnabled", settings.syncEnabled)
                put("aiEnabled", settings.aiEnabled)
                put("syncBaseUrl", settings.syncBaseUrl)
                put("stepModel", settings.stepModel)
            }
            // Wrapping in a "config" key gives the same shape that fetchConfig reads back.
            val payload = JSONObject().put("config", config)
            request("POST", "/v1/config", payload.toString())
            true
        }
        onDone(result)
    }

    /**
     * Returns the "snippets" object re-serialized as a string. If that key is missing or not an
     * object, the call fails.
     */
    fun fetchSnippets(onDone: (Result<String>) -> Unit) = thread {
        val result = runCatching {
            val raw = request("GET", "/v1/snippets")
            JSONObject(raw).getJSONObject("snippets").toString()
        }
        onDone(result)
    }

    fun pushSnippets(snippetConfigJson: String, onDone: (Result<Boolean>) -> Unit) = thread {
        val result = runCatching {
            // A blank string is sent as an empty object. Text that is not a JSON object makes the
            // constructor throw, so the call fails without any request.
            val payload = JSONObject().put("snippets", JSONObject(snippetConfigJson.ifBlank { "{}" }))
            request("POST", "/v1/snippets", payload.toString())
            true
        }
        onDone(result)
    }

    /**
     * A missing "history" array yields an empty list rather than a failure. Entries that are not
     * objects are skipped. For example, [{"payload":{"text":" hi "}},{"payload":{}},5] becomes
     * ["hi"].
     */
    fun fetchHistory(onDone: (Result<List<String>>) -> Unit) = thread {
        val result = runCatching {
            val raw = request("GET", "/v1/history")
            val history = JSONObject(raw).optJSONArray("history") ?: JSONArray()
            buildList {
                for (i in 0 until history.length()) {
                    val item = history.optJSONObject(i) ?: continue
                    // A missing payload or text ends up as an empty string, which the blank check
                    // then drops. Surrounding whitespace is trimmed before the check.
                    val text = item.optJSONObject("payload")?.optString("text")?.trim().orEmpty()
                    if (text.isNotBlank()) add(text)
                }
            }
        }
        onDone(result)
    }

    fun fetchLexicon(onDone: (Result<Map<String, List<String>>>) -> Unit) = thread {
        val result = runCatching {
            val raw = request("GET", "/v1/lexicon")
            parseLexicon(raw)
        }
        onDone(result)
    }

    /**
     * Fire-and-forget: no callback is taken, and network or HTTP errors are swallowed by
     * runCatching.
     */
    fun pushHistory(text: String, modeId: String, source: String = "phone") = thread {
        runCatching {
            val payload = JSONObject()
                .put("text", text)
                .put("modeId", modeId)
                .put("source", source)
            request("POST", "/v1/history", payload.toString())
        }
    }

    fun fetchClipboard(onDone: (Result<String>) -> Unit) = thread {
        val result = runCatching {
            val raw = request("GET", "/v1/clipboard")
            // A reply without "text" yields an empty string, so callers cannot tell "no clipboard"
            // from empty text.
            JSONObject(raw).optString("text", "")
        }
        onDone(result)
    }

    fun pushClipboard(text: String) = thread {
        runCatching {
            request("POST", "/v1/clipboard", JSONObject().put("text", text).toString())
        }
    }

    /**
     * Posts the text and mode, then keeps the trimmed, non-blank entries of "candidates" in server
     * order. A missing array gives an empty list.
     */
    fun fetchAiCandidates(text: String, modeId: String, onDone: (Result<List<String>>) -> Unit) = thread {
        val result = runCatching {
            val payload = JSONObject().put("text", text).put("modeId", modeId)
            val raw = request("POST", "/v1/ai/candidates", payload.toString())
            val arr = JSONObject(raw).optJSONArray("candidates") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optString(i).trim()
                    if (item.isNotBlank()) add(item)
                }
            }
        }
        onDone(result)
    }

    fun aiCandidates(text: String, modeId: String, onDone: (Result<List<String>>) -> Unit) = fetchAiCandidates(text, modeId, onDone)

    /**
     * Wraps one pinyin entry as a single-key snapshot. The default callback ignores the outcome.
     */
    fun pushLexicon(pinyin: String, candidates: List<String>, onDone: (Result<Map<String, List<String>>>) -> Unit = {}) = pushLexiconSnapshot(
        mapOf(pinyin to candidates),
        onDone,
    )

    fun pushLexiconSnapshot(lexicon: Map<String, List<String>>, onDone: (Result<Map<String, List<String>>>) -> Unit) = thread {
        val result = runCatching {
            // JSONObject(Map) turns each candidate list into a JSON array. The callback receives
            // the lexicon parsed from the server's reply, not the map that was sent.
            val payload = JSONObject().put("lexicon", JSONObject(lexicon))
            val raw = request("POST", "/v1/lexicon", payload.toString())
            parseLexicon(raw)
        }
        onDone(result)
    }

    /**
     * Missing "lexicon" gives an empty map. A key whose value is not an array still appears with
     * an empty list. For example, {"lexicon":{"ni":[" a ",""],"x":1}} becomes {ni=[a], x=[]}.
     */
    private fun parseLexicon(raw: String): Map<String, List<String>> {
        val root = JSONObject(raw)
        val lexicon = root.optJSONObject("lexicon") ?: JSONObject()
        return buildMap {
            for (key in lexicon.keys()) {
                val values = lexicon.optJSONArray(key) ?: JSONArray()
                put(key, buildList {
                    for (i in 0 until values.length()) {
                        val candidate = values.optString(i).trim()
                        if (candidate.isNotBlank()) add(candidate)
                    }
                })
            }
        }
    }

    private fun request(method: String, path: String, body: String? = null): String {
        val base = settings.syncBaseUrl.trimEnd('/')
        val connection = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        // The body must be fully written and closed before responseCode is read, because reading
        // the code sends the request and gets the reply.
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        }
        val code = connection.responseCode
        // On non-2xx replies the body comes from errorStream, so the server's error text can go
        // into the exception message.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        // error() throws IllegalStateException carrying the status and body. Each caller's
        // runCatching turns it into a failed Result.
        if (code !in 200..299) error("HTTP $code: $text")
        return text
    }
}
