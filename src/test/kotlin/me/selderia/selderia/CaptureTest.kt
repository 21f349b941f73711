package me.selderia.selderia

import android.app.NotificationManager
import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    private fun samples(seconds: Int, sample: (Int) -> Int): ByteArray =
        ByteBuffer.allocate(seconds * 32000).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(seconds * 16000) { putShort(sample(it).toShort()) } }.array()

    private fun assertWav(path: String, pcm: ByteArray) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(160036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(160000).array()
        assertArrayEquals(header + pcm, File(path).readBytes())
    }

    @Test
    fun capturesNonSilentChunksUntilThreeSilentOnes() {
        val peakAt200 = samples(5) { if (it % 2 == 0) 200 else -200 }
        val loud = samples(5) { it * 37 % 20000 - 10000 }
        Playback(peakAt200 + samples(10) { if (it % 2 == 0) 199 else -199 } + loud)

        val device = Device(accept = true)
        val shown = device.runUntilUnavailable()

        assertEquals(3, shown.size)
        assertWav(shown[0], peakAt200)
        assertWav(shown[1], loud)
        assertEquals(MainActivity.UNAVAILABLE_TEXT, shown[2])
        assertTrue(shadowOf(device.service.get()).isStoppedBySelf)
    }

    @Test
    fun capturesInTheForegroundWithANotificationThatOpensTheApp() {
        val device = Device(accept = true)
        val service = device.service.get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("rt_projection", notification.channelId)
        val channel = service.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        device.service.destroy()
    }

    @Test
    fun declinedConsentOrARecorderErrorSaysUnavailableAndStops() {
        Playback(ByteArray(0), AudioRecord.ERROR_DEAD_OBJECT)
        for (accept in listOf(false, true)) {
            val device = Device(accept)
            assertEquals(listOf(MainActivity.UNAVAILABLE_TEXT), device.runUntilUnavailable())
            assertTrue(shadowOf(device.service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun destroyStopsAndReleasesTheRecorder() {
        val playback = Playback(samples(60) { 1000 })
        val device = Device(accept = true)
        repeat(500) { if (playback.recorder == null) Thread.sleep(10) }

        device.service.destroy()

        assertEquals(AudioRecord.RECORDSTATE_STOPPED, playback.recorder?.recordingState)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, playback.recorder?.state)
    }
}
