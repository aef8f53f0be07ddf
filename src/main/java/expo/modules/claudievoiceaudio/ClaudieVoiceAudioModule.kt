/*
 * Runs two-way 16-bit mono PCM audio on Android for an Expo module. start switches the phone to
 * communication mode with speakerphone, opens a voice-communication recorder with whichever
 * echo-cancel, noise-suppression and gain-control effects exist, and opens a streaming AudioTrack.
 * A mic thread sends fixed-size chunks through the onMic event as base64 little-endian bytes plus
 * an RMS level, while a play thread drains a queue that write fills. Volatile counters let
 * position report played against enqueued samples and let stopPlayback drop pending audio. stopAll
 * tears everything down and restores the saved audio mode; start calls it first, so a new start
 * replaces the old session.
 */
package expo.modules.claudievoiceaudio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class ClaudieVoiceAudioModule : Module() {

  private var record: AudioRecord? = null
  private var track: AudioTrack? = null
  private var micThread: Thread? = null
  private var playThread: Thread? = null
  /**
   * Effects attached to the recorder's session, released in stopAll before the recorder itself.
   */
  private val effects = mutableListOf<AudioEffect>()
  /**
   * Saved by start and put back by restoreAudio, which keeps the audio routing from staying in
   * communication mode.
   */
  private var previousMode = AudioManager.MODE_NORMAL
  private var previousSpeaker = false

  /**
   * Each queued chunk is tagged with the generation that was current when write was called.
   */
  private val queue = LinkedBlockingQueue<Pair<Int, ShortArray>>()
  @Volatile private var running = false
  /**
   * Incremented by stopPlayback and stopAll, so queued or half-written chunks from an older
   * generation are dropped.
   */
  @Volatile private var generation = 0

  /**
   * Samples queued since start or the last stopPlayback; since output is mono, samples equal
   * frames.
   */
  @Volatile private var enqueued = 0L
  /**
   * Playback head reading at the last reset, subtracted in position so played counts from zero.
   */
  @Volatile private var headBase = 0L

  private val audioManager: AudioManager?
    get() = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  override fun definition() = ModuleDefinition {
    Name("ClaudieVoiceAudio")
    Events("onMic")

    AsyncFunction("start") { inRate: Int, outRate: Int, chunk: Int ->
      stopAll()

      val am = audioManager
      if (am != null) {
        previousMode = am.mode
        previousSpeaker = am.isSpeakerphoneOn
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = true
      }

      val micMin = AudioRecord.getMinBufferSize(
        inRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
      val rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        inRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        max(micMin, chunk * 8)
      )
      if (rec.state != AudioRecord.STATE_INITIALIZED) {
        rec.release()
        restoreAudio()
        throw IllegalStateException("microphone unavailable")
      }

      val sessionId = rec.audioSessionId
      if (AcousticEchoCanceler.isAvailable()) {
        AcousticEchoCanceler.create(sessionId)?.apply {
          setEnabled(true)
          effects.add(this)
        }
      }
      if (NoiseSuppressor.isAvailable()) {
        NoiseSuppressor.create(sessionId)?.apply {
          setEnabled(true)
          effects.add(this)
        }
      }
      if (AutomaticGainControl.isAvailable()) {
        AutomaticGainControl.create(sessionId)?.apply {
          setEnabled(true)
          effects.add(this)
        }
      }

      val outMin = AudioTrack.getMinBufferSize(
        outRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
      val trk = try {
        // outRate / 5 * 2 bytes is 200 ms of 16-bit mono, e.g. 24000 Hz gives 9600 bytes.
        AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(outRate)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build()
          )
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setBufferSizeInBytes(max(outMin, outRate / 5 * 2))
          .build()
      } catch (e: Throwable) {
        // Releases the recorder and effects and puts the audio back, since record and track are not
        // set yet and stopAll would return early.
        record = rec
        stopAll()
        throw e
      }

      record = rec
      track = trk

      // Counters and queue are reset and running is set before either thread starts, or their
      // loops would exit at once.
      queue.clear()
      enqueued = 0L
      headBase = 0L
      running = true

      trk.play()
      rec.startRecording()

      micThread = Thread({
        try {
          val buf = ShortArray(chunk)
          val byteBuf = ByteBuffer.allocate(chunk * 2).order(ByteOrder.LITTLE_ENDIAN)
          while (running) {
            var offset = 0
            // A read can return fewer samples than asked, so it loops until the chunk fills; a
            // non-positive read ends the attempt.
            while (running && offset < chunk) {
              val read = rec.read(buf, offset, chunk - offset)
              if (read <= 0) break
              offset += read
            }
            if (!running) break
            // A partial chunk is not sent: after a 10 ms pause the next pass refills from offset 0
            // and overwrites it.
            if (offset < chunk) {
              Thread.sleep(10)
              continue
            }
            byteBuf.clear()
            var sumSquares = 0.0
            for (i in 0 until chunk) {
              val s = buf[i]
              // Samples are scaled to about -1..1, so a chunk of all -32768 gives an rms of 1.0.
              val n = s / 32768.0
              sumSquares += n * n
              byteBuf.putShort(s)
            }
            val rms = kotlin.math.sqrt(sumSquares / chunk)
            val b64 = Base64.encodeToString(byteBuf.array(), Base64.NO_WRAP)
            // Checked again so no event goes out after stopAll has begun.
            if (running) {
              sendEvent("onMic", mapOf("b64" to b64, "rms" to rms))
            }
          }
        } catch (_: Throwable) {
        }
      }, "claudie-voice-mic")
      micThread?.start()

      playThread = Thread({
        try {
          while (running) {
            // Each chunk carries the generation it was written in, so one taken just before
            // stopPlayback is still discarded.
            val (gen, data) = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
            var written = 0
            // A generation change means stopPlayback discarded this data
            while (running && gen == generation && written < data.size) {
              // Writing in slices of at most 2400 samples lets a generation change or stop take
              // effect between slices, not after a whole chunk.
              val want = min(data.size - written, 2400)
              val n = trk.write(data, written, want)
              if (n <= 0) break
              written += n
            }
          }
        } catch (_: Throwable) {
        }
      }, "claudie-voice-play")
      playThread?.start()

      // Rates come from the created objects; echoCancel reports availability, not whether an
      // effect was actually created.
      mapOf(
        "micRate" to rec.sampleRate,
        "outRate" to trk.sampleRate,
        "echoCancel" to AcousticEchoCanceler.isAvailable()
      )
    }

    Function("write") { pcmBase64: String ->
      if (!running || track == null) return@Function 0
      val bytes = Base64.decode(pcmBase64, Base64.DEFAULT)
      // An odd trailing byte is dropped, e.g. 9 bytes give 4 samples; the sample count is
      // returned, or 0 when not running.
      val samples = ShortArray(bytes.size / 2)
      ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
      queue.put(generation to samples)
      enqueued += samples.size
      samples.size
    }

    Function("position") {
      val t = track
      if (t == null || !running) {
        mapOf("played" to 0.0, "enqueued" to 0.0)
      } else {
        var local = 0L
        try {
          // The playback head is an unsigned 32-bit frame counter
          val raw = t.playbackHeadPosition.toLong() and 0xffffffffL
          // Masking keeps the reading in 0..4294967295, and local is measured from the last reset.
          local = raw - headBase
        } catch (_: Throwable) {
        }
        // Clamped so played never exceeds enqueued.
        val played = min(local, enqueued).toDouble()
        mapOf("played" to played, "enqueued" to enqueued.toDouble())
      }
    }

    Function("stopPlayback") {
      val t = track
      if (t != null && running) {
        // Incrementing generation first stops the play thread mid-chunk; pause and flush then
        // discard what the track already buffered.
        generation += 1
        queue.clear()
        t.pause()
        t.flush()
        // The head is read after the flush so the next position call starts from zero.
        headBase = t.playbackHeadPosition.toLong() and 0xffffffffL
        enqueued = 0L
        t.play()
      }
    }

    AsyncFunction("stop") {
      stopAll()
    }

    OnDestroy {
      stopAll()
    }
  }

  /**
   * Synchronized so teardown from start, stop and OnDestroy cannot interleave.
   */
  @Synchronized
  private fun stopAll() {
    if (!running && record == null && track == null) return
    running = false
    generation += 1
    queue.clear()

    val rec = record
    val trk = track

    // Stopping the recorder and pausing the track first unblocks any read or write in the threads,
    // so the 2-second joins can finish.
    try {
      rec?.stop()
    } catch (_: Throwable) {
    }
    try {
      trk?.pause()
      trk?.flush()
    } catch (_: Throwable) {
    }

    try {
      micThread?.join(2000)
    } catch (_: Throwable) {
    }
    try {
      playThread?.join(2000)
    } catch (_: Throwable) {
    }
    micThread = null
    playThread = null

    // Effects are released while the recorder still exists, before its release below.
    for (fx in effects) {
      try {
        fx.release()
      } catch (_: Throwable) {
      }
    }
    effects.clear()

    try {
      trk?.stop()
    } catch (_: Throwable) {
    }
    try {
      rec?.release()
    } catch (_: Throwable) {
    }
    try {
      trk?.release()
    } catch (_: Throwable) {
    }

    record = null
    track = null

    // Errors are swallowed so a failed restore does not undo the teardown already done.
    try {
      restoreAudio()
    } catch (_: Throwable) {
    }
  }

  private fun restoreAudio() {
    val am = audioManager ?: return
    am.mode = previousMode
    am.isSpeakerphoneOn = previousSpeaker
  }
}
