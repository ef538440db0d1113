package com.alrara.mictranslation

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Kotlin native module that streams Android hardware microphone audio
 * to JS as raw 16-bit PCM frames encoded in Base64.
 */
class AudioRecordModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var audioRecord: AudioRecord? = null
    @Volatile
    private var isRecording = false
    private var recordingThread: Thread? = null

    override fun getName(): String {
        return "NativeAudioRecorder"
    }

    @ReactMethod
    fun start(sampleRate: Int, channels: Int, bitsPerSample: Int, promise: Promise) {
        // A repeated start resolves true without creating a second recorder or thread.
        if (isRecording) {
            promise.resolve(true)
            return
        }

        // Any channel count other than 2 records mono, and the encoding is always 16-bit whatever
        // bitsPerSample says.
        val channelConfig = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        try {
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            
            // Create a medium rolling buffer framing approx 100ms
            val chunkSizeBytes = (sampleRate * channels * (bitsPerSample / 8)) / 10
            // Example: 16000 Hz, 1 channel, 16 bits gives 3200-byte chunks (100 ms) and a buffer
            // of at least 6400 bytes, or the platform minimum if that is larger.
            val finalBufferSize = Math.max(minBufferSize, chunkSizeBytes * 2)

            // Attempt the VOICE_RECOGNITION source first
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate,
                channelConfig,
                audioFormat,
                finalBufferSize
            )

            // Fallback to standard MIC if VOICE mode fails hardware initialization
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release()
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    finalBufferSize
                )
            }

            // Reached when neither the voice recognition source nor the plain mic initialized.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release()
                audioRecord = null
                promise.reject("INIT_FAILED", "Failed to initialize AudioRecord hardware device")
                return
            }

            audioRecord?.startRecording()
            isRecording = true

            recordingThread = Thread({
                val readBuffer = ByteArray(chunkSizeBytes)
                while (isRecording && audioRecord != null) {
                    // A null recorder reads as 0 bytes, so nothing is emitted and there is no
                    // back-off.
                    val bytesRead = audioRecord?.read(readBuffer, 0, readBuffer.size) ?: 0
                    if (bytesRead > 0) {
                        // Convert pure Raw bytes directly to Base64 inside native thread domain
                        val base64Chunk = Base64.encodeToString(readBuffer, 0, bytesRead, Base64.NO_WRAP)
                        
                        // Dispatch to React Native JS thread with clean string event
                        sendEvent("onAudioChunk", base64Chunk)
                    } else if (bytesRead < 0) {
                        // Stream warning/error code detected
                        try {
                            // Negative read codes back off for 30 ms instead of spinning.
                            Thread.sleep(30)
                        } catch (e: Exception) {
                            // Ignored
                        }
                    }
                }
            }, "AudioRecordThread")

            recordingThread?.start()
            promise.resolve(true)

        } catch (e: Exception) {
            promise.reject("START_FAILED", e.message)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Cleared first so the recording loop exits after its current read.
        isRecording = false
        try {
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
            // Wakes the thread if it is inside the 30 ms back-off sleep, and waits for it to end so
            // that a quick restart does not find it still reading.
            recordingThread?.interrupt()
            recordingThread?.join()
            recordingThread = null
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_FAILED", e.message)
        }
    }

    // React Native calls this when it reloads or tears down the instance, so the microphone is freed.
    override fun invalidate() {
        super.invalidate()
        isRecording = false
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            // ignore
        }
        audioRecord = null
        recordingThread?.interrupt()
        recordingThread = null
    }

    private fun sendEvent(eventName: String, params: String) {
        // Chunks are dropped while no React instance is active.
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(eventName, params)
        }
    }
}
