package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/**
 * Stand-in for the music streams: answers a stream URL and MIME type for each video id it holds and
 * serves that audio. [hold] takes given bytes, or generates a short WAV tone whose pitch comes from
 * the id.
 */
class StreamStub : StubServer() {
    private val audio = mutableMapOf<String, Pair<ByteArray, String>>()

    fun hold(videoId: String, seconds: Int = 1, bytes: ByteArray = tone(videoId, seconds), mimeType: String = "audio/wav") =
        synchronized(this) { audio[videoId] = bytes to mimeType }

    fun bytesOf(videoId: String) = synchronized(this) { audio[videoId]?.first }

    override fun handle(request: Request): Reply {
        if (request.path == "/stream") {
            val id = request.query["videoId"]
            val held = audio[id] ?: return error(404, "Unknown video $id")
            return json(200, obj("url" to "$url/audio/$id", "mimeType" to held.second))
        }
        val held = audio[request.path.removePrefix("/audio/")] ?: return error(404, "No such stream")
        return Reply(200, held.second, held.first)
    }

    /** [seconds] of 16-bit mono PCM at 8 kHz, in a WAV container. */
    private fun tone(videoId: String, seconds: Int): ByteArray {
        val rate = 8000
        val frames = rate * seconds
        val hz = 220 + (videoId.hashCode() and 0xff)
        val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) { pcm.putShort((sin(2 * Math.PI * hz * it / rate) * 8000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        return header.array() + pcm.array()
    }
}
