package com.jalvinex.unboundchat.hermes

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.preview.HermesSignal
import app.preview.SignalKind
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZzProbeTest {
    private fun probe(n: Int) {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val q = HermesFcmDispatcher.signalStore(ctx)
        println("PROBE$n queue=${System.identityHashCode(q)} app=${System.identityHashCode(ctx)} items=${q.snapshot().size} dir=${ctx.filesDir}")
        val r = q.enqueueWake(HermesSignal(SignalKind.WAKE, "unbound_relay_event", "g", "c", "e$n", n.toLong()))
        println("PROBE$n result=$r"); java.io.File("/tmp/push_probe.txt").appendText("PROBE$n q=${System.identityHashCode(q)} items=${q.snapshot().size} result=$r dir=${ctx.filesDir}\n")
    }
    @Test fun a() = probe(1)
    @Test fun b() = probe(2)
    @Test fun c() = probe(3)
}
