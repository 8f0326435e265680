/*
 * Runs the launch the way the Android host would and prints what the app did instead of asserting.
 * It resolves the launcher activity for the app's package and builds MainActivity from that intent
 * through create, start and resume. It then prints the lifecycle state, the engine cached under
 * the UI engine id, the channels on its messenger, the render mode and two window flags. After
 * pause, stop and destroy it prints the same facts again, so the output shows what survives
 * teardown.
 */
package com.jalvinex.unboundchat

import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README: mvn -B -q test -Dtest=Launch). Robolectric is the Android host: this
 * does the host's part only (launcher intent, create/start/resume, stop/destroy) and prints what
 * the app did. No Dart code answers, as with an engine whose Dart side has set no handlers.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits the query to this app's own launcher activity.
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Throws if the package declares no launcher activity.
        val info = app.packageManager.resolveActivity(query, 0)!!.activityInfo
        // Copies the query and pins the resolved component; NEW_TASK is how a launcher starts an
        // app.
        val intent = Intent(query).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        println("launcher intent: $intent")

        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume()
        // Idles the main looper so work posted during startup has run before any state is read.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        // May be null; it is printed as is, and only the messenger line below requires it.
        val engine = FlutterEngineCache.getInstance().get(ENGINE_ID)
        println("activity: ${activity.javaClass.name}, state ${activity.lifecycle.currentState}")
        println("engine cached under $ENGINE_ID: $engine")
        val messenger = engine!!.dartExecutor.binaryMessenger
        println("channels registered on its messenger (${messenger.registeredChannels().size}):")
        messenger.registeredChannels().sorted().forEach { println("  $it") }
        println("render mode: ${activity.getRenderModeFromFragments()}")
        printFlags(activity)

        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        println("after stop/destroy: activity state ${activity.lifecycle.currentState}")
        println("engine cached under $ENGINE_ID: ${FlutterEngineCache.getInstance().get(ENGINE_ID)}")
        // Uses the messenger captured before teardown, so it reports on that engine even if the
        // cache no longer holds it.
        println("channels still registered: ${messenger.registeredChannels().sorted()}")
        printFlags(activity)
    }

    private fun printFlags(activity: MainActivity) {
        // Each flag is tested by masking the window's flag bits.
        val flags = activity.window.attributes.flags
        println("window flags: keep-screen-on=${flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0}, " +
            "secure=${flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
    }

    private companion object {
        /**
         * The cache id that MainActivity uses for the UI engine, as the other tests look it up.
         */
        const val ENGINE_ID = "com.example.unboundchat/ui_engine"
    }
}
