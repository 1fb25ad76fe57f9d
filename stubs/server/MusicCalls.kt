// Stands in for the site's music files: GET /i/music/<nid>.wav answers a music file of files.json as
// a WAV tone of its duration (8 kHz, 16-bit mono PCM), written here and streamed at its own bit rate, a
// tenth of a second every 100 ms, as a media server does.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

fun StandInServer.trackUrl(file: JSONObject) = "https://$host/i/music/${file.getInt("nid")}.wav"

fun StandInServer.serveTrack(exchange: HttpExchange) {
    val file = files.getJSONArray("files").objects().firstOrNull {
        exchange.requestURI.path == "/i/music/${it.getInt("nid")}.wav" && it.getInt("type") == 6
    }
    if (file == null) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
        return
    }
    val rate = 8000
    val samples = rate * file.getInt("duration")
    val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) wav.putShort((8000 * sin(2 * Math.PI * file.getInt("tone") * i / rate)).toInt().toShort())
    exchange.responseHeaders.set("Content-Type", "audio/wav")
    exchange.sendResponseHeaders(200, wav.capacity().toLong())
    val bytes = wav.array()
    exchange.responseBody.use { out ->
        for (from in bytes.indices step rate / 5) {
            out.write(bytes, from, minOf(rate / 5, bytes.size - from))
            out.flush()
            Thread.sleep(100)
        }
    }
}
