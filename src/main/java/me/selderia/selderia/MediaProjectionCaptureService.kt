/*
 * Captures the audio other apps play through a media projection and hands it on as five-second WAV
 * files, each announced by a local broadcast. onStartCommand posts the foreground notification,
 * obtains the projection, builds an AudioRecord limited to media, game and unknown usages, and
 * starts captureLoop on an IO coroutine. captureLoop fills a PCM buffer, skips quiet chunks,
 * writes the rest with writeWav and broadcasts each path. A missing consent Intent, a failed
 * setup, a read error or three quiet chunks in a row send the empty-path broadcast instead.
 * onDestroy clears the volatile recording flag, which is the loop's stop signal, and then releases
 * the recorder and the projection.
 */
package me.selderia.selderia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that uses `MediaProjection` +
 * `AudioPlaybackCaptureConfiguration` to capture the audio output of
 * other apps on the device and emit 16-bit-PCM chunks as WAV files
 * via `AUDIO_CHUNK` broadcasts. An empty `filePath` signals that
 * capture is unavailable or only silence was heard.
 *
 * Intent extras:
 *   - `resultCode` (Int)         — from MediaProjectionManager.createScreenCaptureIntent
 *   - `data`       (Parcelable)  — the resulting capture-permission Intent
 */
class MediaProjectionCaptureService : Service() {

    /**
     * These values fix the size of every chunk: 16000 frames per second times 5 seconds gives
     * 80000 mono frames, which is 160000 bytes of 16-bit PCM.
     */
    companion object {
        const val CHANNEL_ID = "rt_projection"
        const val NOTIFICATION_ID = 1002
        const val SAMPLE_RATE = 16000
        const val CHUNK_DURATION_SEC = 5L
    }

    /**
     * The scope has its own Job, so scope.cancel in onDestroy ends the capture coroutine, and the
     * IO dispatcher keeps the blocking AudioRecord.read calls off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var audioRecord: AudioRecord? = null
    private var projection: MediaProjection? = null
    /**
     * The main thread writes this flag in onStartCommand and onDestroy, and the IO coroutine reads
     * it, so it is volatile to make sure the loop sees the stop.
     */
    @Volatile private var recording = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every return from this method is START_NOT_STICKY, so the system does not restart the
        // service with a null intent after killing it.
        if (intent == null) return START_NOT_STICKY
        val resultCode = intent.getIntExtra("resultCode", 0)
        // The `data` extra is the user-granted consent Intent that is
        // handed on unchanged to MediaProjectionManager.
        val data: Intent? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("data", Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>("data")
        }

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = android.app.PendingIntent.getActivity(
            this, 0, launchIntent,
            android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SeldeRia")
            .setContentText("")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // The media-projection foreground start comes before getMediaProjection, because recent
        // Android versions require such a foreground service to be running when the projection is
        // obtained.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        if (data == null) {
            broadcastFallback()
            stopSelf()
            return START_NOT_STICKY
        }

        projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data)

        val playbackConfig = AudioPlaybackCaptureConfiguration.Builder(projection!!)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()

        // If the minimum buffer size is below 8192 bytes, the floor applies. The factor of four
        // then gives at least 32768 bytes, which is about one second at 32000 bytes per second.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(8192)
        audioRecord = AudioRecord.Builder()
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()
            )
            .setAudioPlaybackCaptureConfig(playbackConfig)
            .setBufferSizeInBytes(minBuf * 4)
            .build()

        // An AudioRecord that failed to initialise cannot record, so listeners get the empty path
        // and the service stops.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            broadcastFallback()
            stopSelf()
            return START_NOT_STICKY
        }

        recording = true
        audioRecord?.startRecording()
        scope.launch { captureLoop() }
        return START_NOT_STICKY
    }

    private suspend fun captureLoop() {
        var consecutiveSilent = 0
        // The label lets a negative read leave both loops at once.
        loop@ while (recording) {
            val framesPerChunk = SAMPLE_RATE * CHUNK_DURATION_SEC
            val pcm = ByteArray(framesPerChunk.toInt() * 2)
            var filled = 0
            // The inner loop blocks on read until the chunk is full or recording is cleared. A
            // null recorder after onDestroy ends only this inner loop, and the partly filled chunk
            // is still handled below.
            while (filled < pcm.size && recording) {
                val read = audioRecord?.read(pcm, filled, pcm.size - filled) ?: break
                if (read > 0) filled += read
                // A negative value is an AudioRecord error code, so capture ends with the
                // empty-path broadcast.
                if (read < 0) { broadcastFallback(); break@loop }
            }
            if (filled == 0) continue

            // Byte pairs become little-endian signed samples. The peak is the largest absolute
            // value, so samples 150, -320 and 90 give 320, which counts as sound.
            val samples = pcm.take(filled)
                .chunked(2)
                .map { ByteBuffer.wrap(it.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).short.toInt() }
            val peak = samples.maxOfOrNull { kotlin.math.abs(it) } ?: 0
            // A chunk whose peak stays below 200 counts as silence;
            // three silent chunks in a row end the capture.
            if (peak < 200) {
                consecutiveSilent++
                if (consecutiveSilent >= 3) {
                    broadcastFallback()
                    break
                }
                continue
            }
            consecutiveSilent = 0

            // Only the filled prefix is written, so a chunk cut short by a stop gives a shorter
            // WAV file.
            val outFile = writeWav(pcm.take(filled).toByteArray())
            broadcastChunk(outFile.absolutePath)
        }
        // The loop reaches this point on a stop, an error or silence, and stopSelf then leads to
        // onDestroy.
        stopSelf()
    }

    private fun writeWav(pcm: ByteArray): File {
        // Files go to cacheDir and are named by the millisecond clock.
        val outFile = File(cacheDir, "rt_proj_${System.currentTimeMillis()}.wav")
        outFile.outputStream().use { os ->
            val totalAudioLen = pcm.size
            // The RIFF size counts every byte after the "RIFF" tag and this size field: the 36
            // remaining header bytes plus the audio. A full chunk gives 160000 + 36 = 160036.
            val totalDataLen = totalAudioLen + 36
            // The byte rate is 2 bytes per sample times 16000 samples times 1 channel, which is
            // 32000. The block align written below is 2.
            val byteRate = 2 * SAMPLE_RATE * 1  // 16-bit * mono

            os.write("RIFF".toByteArray())
            os.write(intToLittleEndian(totalDataLen))
            os.write("WAVE".toByteArray())
            os.write("fmt ".toByteArray())
            // 16 is the length of the fmt chunk body for plain PCM.
            os.write(intToLittleEndian(16))
            os.write(shortToLittleEndian(1))   // PCM
            os.write(shortToLittleEndian(1))   // mono
            os.write(intToLittleEndian(SAMPLE_RATE))
            os.write(intToLittleEndian(byteRate))
            os.write(shortToLittleEndian(2))   // block align
            os.write(shortToLittleEndian(16))  // bits per sample
            os.write("data".toByteArray())
            os.write(intToLittleEndian(totalAudioLen))
            os.write(pcm)
        }
        return outFile
    }

    private fun broadcastChunk(path: String) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("me.selderia.AUDIO_CHUNK").putExtra("filePath", path))
    }

    /**
     * The empty filePath is the sentinel on the same action, so one receiver handles both chunks
     * and fallbacks.
     */
    private fun broadcastFallback() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("me.selderia.AUDIO_CHUNK").putExtra("filePath", ""))
    }

    /**
     * The flag is cleared first so the loop stops asking for reads. The recorder is stopped before
     * release, then the projection is stopped, and cancelling the scope ends the coroutine.
     */
    override fun onDestroy() {
        recording = false
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        projection?.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Notification channels exist only from API 26. The low importance and the disabled vibration
     * keep the ongoing notification quiet.
     */
    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Audio Capture",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "SeldeRia is capturing meeting audio"
                setShowBadge(false)
                enableVibration(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * This helper and the next write the multi-byte WAV header fields in the little-endian order
     * that the format needs. shortToLittleEndian keeps only the low 16 bits of its argument.
     */
    private fun intToLittleEndian(v: Int): ByteArray =
        ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(v).array()

    private fun shortToLittleEndian(v: Int): ByteArray =
        ByteBuffer.allocate(2).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()
}
