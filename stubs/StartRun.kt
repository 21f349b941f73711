// The start run (see README): the app on Robolectric, playing -Dwav=FILE as other apps' audio.
package me.selderia.selderia

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val accept = System.getProperty("consent") != "no"
        if (accept) {
            val wav = ByteBuffer.wrap(File(System.getProperty("wav")).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var chunk = 12
            while (String(wav.array(), chunk, 4) != "data") chunk += 8 + wav.getInt(chunk + 4)
            Playback(wav.array().copyOfRange(chunk + 8, minOf(wav.limit(), chunk + 8 + wav.getInt(chunk + 4))))
        }
        val device = Device(accept) { text ->
            println(if (File(text).isFile) "$text (${File(text).length()} bytes)" else text)
        }
        device.runUntilUnavailable()
        device.service.destroy()
    }
}
