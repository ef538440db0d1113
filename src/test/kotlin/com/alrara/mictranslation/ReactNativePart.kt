// React Native's part and the microphone's, shared by ReactHostExample and the tests: what the host
// hands the modules, how it hears back from them, and the sound that the device records.
package com.alrara.mictranslation

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/** A React context with an active instance that keeps every device event and hands it to [onEvent]. */
class EventCapturingContext(base: Context, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) :
    BridgeReactContext(base) {

    // Copy-on-write because recording threads add events while test threads filter them; each
    // entry is the event name paired with its payload, in arrival order.
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    // Stands in for the JavaScript event emitter: each emit is recorded first, then passed to
    // onEvent.
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events.add(eventName to data)
            onEvent(eventName, data)
        }
    }

    // Always true, so a module that checks for a live instance before emitting still sends its
    // events.
    override fun hasActiveReactInstance() = true

    // Every request gets the same emitter whatever interface is asked for; asking for anything
    // else fails with ClassCastException where the result is used.
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
}

/** A Promise that keeps how the call settled: the resolved value, or "reject CODE". */
class SettledPromise : Promise {
    /**
     * Count of one: the first settle opens it, and a later resolve or reject only overwrites
     * outcome.
     */
    private val settled = CountDownLatch(1)
    @Volatile
    private var outcome: Any? = null

    /**
     * Reads the latch without blocking, so tests can check a promise is still pending.
     */
    val isSettled: Boolean get() = settled.count == 0L

    /** Waits up to 5 s for the call to settle and gives the outcome. */
    fun await(): Any? {
        // Throws IllegalStateException after 5 s, so a call that never settles fails the test
        // instead of hanging it.
        check(settled.await(5, TimeUnit.SECONDS)) { "the call never settled" }
        return outcome
    }

    private fun settle(value: Any?) {
        // Written before countDown, so a thread woken from await always sees it.
        outcome = value
        settled.countDown()
    }

    override fun resolve(value: Any?) = settle(value)
    /**
     * Every reject with a code records only "reject CODE"; messages, throwables and userInfo are
     * dropped, so tests compare rejects by code alone.
     */
    override fun reject(code: String, message: String?) = settle("reject $code")
    override fun reject(code: String, throwable: Throwable?) = settle("reject $code")
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle("reject $code")
    /**
     * With no code, the throwable's toString is recorded instead.
     */
    override fun reject(throwable: Throwable) = settle("reject $throwable")
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle("reject $throwable")
    override fun reject(code: String, userInfo: WritableMap) = settle("reject $code")
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle("reject $code")
    override fun reject(code: String, message: String?, userInfo: WritableMap) = settle("reject $code")
    /**
     * A null code records as "reject null".
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        settle("reject $code")
    @Deprecated("Deprecated in Java")
    override fun reject(message: String) = settle("reject $message")
}

/** Calls a module's [method] and waits for its outcome. */
fun outcomeOf(method: (Promise) -> Unit) = SettledPromise().also(method).await()

/** Waits up to 5 s for [condition] to hold. */
fun waitUntil(condition: () -> Boolean) {
    // Polls every 10 ms against a wall-clock deadline and throws IllegalStateException once about
    // 5 s pass with the condition still false.
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "gave up waiting" }
        Thread.sleep(10)
    }
}

/** The microphone: each read takes 100 ms and holds a 440 Hz tone as 16-bit PCM at 16000 Hz, the same bytes every time. */
object ToneMicrophone : ShadowAudioRecord.AudioRecordSource {
    /**
     * Byte i belongs to sample i/2, low byte first, then the high byte. Example: bytes 2 and 3
     * hold sin(2π·440·1/16000)·8000 ≈ 1375, that is 0x5F then 0x05.
     */
    fun pcm(size: Int) = ByteArray(size) { i ->
        val sample = (sin(2 * PI * 440 * (i / 2) / 16000) * 8000).toInt()
        (if (i % 2 == 0) sample else sample shr 8).toByte()
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        try {
            // The sleep paces reads like a real microphone, one buffer per 100 ms.
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            // An interrupted read returns 0 bytes instead of throwing, so a recorder stopped
            // mid-read gets an empty result.
            return 0
        }
        // Each read restarts the tone at byte 0, which makes every chunk identical.
        pcm(sizeInBytes).copyInto(audioData, offsetInBytes)
        return sizeInBytes
    }
}
