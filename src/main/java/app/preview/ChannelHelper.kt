/*
 * Keeps one high-importance channel in line with the stored strings. ensureChannel creates the
 * channel, or renames it when asked to and the user is unlocked. refresh first decides whether a
 * missing channel should be created at all, then repairs through ensureChannel. Both return before
 * API 26, and every call uses the id from ChannelCompat.
 */
package app.preview

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.jalvinex.unboundchat.hermes.DirectBootWake

/**
 * The "hermes_wake" notification channel, named and described by NotificationStrings.
 */
internal object ChannelHelper {
    /**
     * Creates the channel when it is missing. With repair, an existing channel whose name or
     * description differs from the stored strings is updated to them. Before API 26 there are no
     * channels.
     */
    fun ensureChannel(context: Context, repair: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // getNotificationChannel gives null when no channel has this id, and that null marks the
        // channel as missing below.
        val existing = manager.getNotificationChannel(ChannelCompat.channelId())
        // The stored strings are in credential-encrypted storage: while the user is locked an
        // existing channel stays as it is and a missing one takes the defaults.
        val unlocked = DirectBootWake.isUserUnlocked(context)
        // For example, with the channel present, repair while locked returns here, and so does no
        // repair; a missing channel always goes on to be created.
        if (existing != null && (!repair || !unlocked)) return
        val strings = if (unlocked) NotificationStrings.openPreferences(context) else null
        // A null from readString, or any key while locked, falls back to the default string for
        // that key.
        fun read(key: String) =
            strings?.let { NotificationStrings.readString(it, key) } ?: NotificationStrings.defaultStrings.getValue(key)
        val name = read("channel_name")
        val description = read("channel_description")
        // An equal name and description skip the call, so repeated repairs leave the channel
        // untouched.
        if (existing != null && existing.name == name && existing.description == description) return
        // Creating a channel that exists only renames and redescribes it; the user's settings stay.
        manager.createNotificationChannel(
            NotificationChannel(ChannelCompat.channelId(), name, NotificationManager.IMPORTANCE_HIGH)
                .apply { this.description = description },
        )
    }

    /**
     * Applies changed strings to the channel. With localizeExisting only a channel that already
     * exists is renamed; otherwise a missing one is created with them.
     */
    fun refresh(context: Context, localizeExisting: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With localizeExisting and no channel, nothing is created; refresh(context, false)
        // creates a missing channel and repairs an existing one.
        if (localizeExisting && manager.getNotificationChannel(ChannelCompat.channelId()) == null) return
        ensureChannel(context, repair = true)
    }
}

internal object ChannelCompat {
    fun channelId(): String = "hermes_wake"
}

internal object NotificationBuilderCompat {
    /**
     * The two-argument Notification.Builder constructor exists only from API 26, so callers must
     * check the version first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun create(context: Context, channelId: String): Notification.Builder = Notification.Builder(context, channelId)
}
