// Stand-ins, test code only, for what a device has and Robolectric lacks: the screen-capture consent
// dialog, the audio policy service, other apps' playback, and the user who opens the app and answers it.
package me.selderia.selderia

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioRecord
import android.media.IAudioService
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Consent dialog: an accepted consent, whose binder answers every MediaProjection call with 1. */
fun acceptedConsent(): Intent = Intent().putExtras(Bundle().apply {
    putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            reply?.writeNoException()
            reply?.writeInt(1)
            return true
        }
    })
})

/** Audio policy service: registers every audio policy under an id; its other calls (void here) answer nothing. */
fun installAudioPolicyService() {
    val service = Proxy.newProxyInstance(IAudioService::class.java.classLoader, arrayOf(IAudioService::class.java)) { _, method, _ ->
        if (method.name == "registerAudioPolicy") "playback-capture" else null
    }
    AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, service)
}

/** Other apps' playback: serves [pcm] (16 kHz mono 16-bit) to every recorder, then silence, or [error]. */
class Playback(private val pcm: ByteArray, private val error: Int? = null) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var recorder: AudioRecord? = null
    private var position = 0

    init {
        ShadowAudioRecord.setSourceProvider { recorder = it; this }
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (position == pcm.size && error != null) return error
        val served = minOf(sizeInBytes, pcm.size - position)
        pcm.copyInto(audioData, offsetInBytes, position, position + served)
        audioData.fill(0, offsetInBytes + served, offsetInBytes + sizeInBytes)
        position += served
        return sizeInBytes
    }
}

/** The user: opens MainActivity, grants RECORD_AUDIO, answers the consent; the system runs the service it started. */
class Device(accept: Boolean, onShown: (String) -> Unit = {}) {
    /** The main screen's text after each AUDIO_CHUNK. */
    val shown = mutableListOf<String>()
    val service = run {
        installAudioPolicyService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onShown(screen.text.toString().also { shown += it })
        }, IntentFilter("me.selderia.AUDIO_CHUNK"))
        val ask = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(consent, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (accept) acceptedConsent() else null)
        val started = shadowOf(activity.application).nextStartedService
        Robolectric.buildService(MediaProjectionCaptureService::class.java, started).create().startCommand(0, 1)
    }

    /** Runs the main thread until capture is unavailable, or 60 s pass. */
    fun runUntilUnavailable(): List<String> {
        val end = System.currentTimeMillis() + 60_000
        while (MainActivity.UNAVAILABLE_TEXT !in shown && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return shown
    }
}
