/*
 * Launches the voice panel in its own task. intent() starts a fresh task, and onCreate ends that
 * task unless the running service still holds the request id. Otherwise onCreate starts
 * VoiceInputActivity there, passing on the id and mode. host weakly tracks the newest instance for
 * closeTask.
 */
package com.yourname.flexime.diagnostics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.yourname.flexime.ime.FlexImeService
import java.lang.ref.WeakReference

/** Hosts the voice input panel in its own task. */
class VoiceInputHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host = WeakReference(this)
        val id = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        val service = FlexImeService.instance
        if (service == null || !service.hasVoiceRequest(id)) { finishAndRemoveTask(); return }
        // A recreated host skips this step, so the panel is started only once.
        if (savedInstanceState != null) return
        startActivity(Intent(this, VoiceInputActivity::class.java)
            .putExtra(EXTRA_REQUEST_ID, id).putExtra(EXTRA_MODE, intent.getStringExtra(EXTRA_MODE)))
    }

    /**
     * Clears the reference only if no newer host has replaced this one.
     */
    override fun onDestroy() { if (host?.get() === this) host = null; super.onDestroy() }

    companion object {
        const val EXTRA_REQUEST_ID = "voice_request_id"
        const val EXTRA_MODE = "voice_mode"
        private var host: WeakReference<VoiceInputHostActivity>? = null
        internal fun intent(context: Context, id: Int, mode: String) = Intent(context, VoiceInputHostActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(EXTRA_REQUEST_ID, id).putExtra(EXTRA_MODE, mode)
        /**
         * Removes the whole task only when the panel shares the host's task; otherwise, or when no
         * host is alive, finishes just the panel.
         */
        internal fun closeTask(panel: Activity) =
            host?.get()?.takeIf { it.taskId == panel.taskId }?.finishAndRemoveTask() ?: panel.finish()
    }
}
