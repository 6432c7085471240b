/*
 * Loads a ringtone Uri into a MediaPlayer and starts it asynchronously, reporting its duration
 * through a callback. play first resolves the data source through setDataSourceWithFallbacks, then
 * sets the output stream with setType, and only then calls prepareAsync, so playback starts in the
 * prepared listener. Failures are logged through CrashLogging rather than thrown.
 */
package com.talvevel.vibrationcontrol.util.mediaplayer

import android.Manifest
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.Permissions

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException

/**
 * onDurationAvailable gets the duration in milliseconds once preparation succeeds, or null when no
 * source could be set or a synchronous step throws; errors reported later by the player only reach
 * the error listener.
 */
fun MediaPlayer.play(settings: Settings, ringtone: Uri, stream: Int, onDurationAvailable: (duration: Int?) -> Unit) {
    try {
        if (setDataSourceWithFallbacks(settings, ringtone)) {
            setType(stream)
            setOnPreparedListener {
                it.start()
                onDurationAvailable(duration)
            }
            setOnErrorListener { _, what, extra ->
                CrashLogging(settings, "mediaplayer failed with ringtone ${ringtone.path} and error codes $what and $extra", IllegalArgumentException("setOnErrorListener triggered"))
                false
            }
            prepareAsync()
        } else {
            onDurationAvailable(null)
        }
    } catch (t: Throwable) {
        CrashLogging(settings, "mediaplayer failed with ringtone ${ringtone.path}", t)
        onDurationAvailable(null)
    }
}

fun MediaPlayer.setType(stream: Int) {
    // Up to Android 7 only the legacy stream type is set; newer versions keep the stream type and
    // add a matching usage, and streams other than ring, alarm and notification get no usage.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
        @Suppress("DEPRECATION")
        setAudioStreamType(stream)
    } else {
        val audioAttributes = AudioAttributes.Builder()
        @Suppress("DEPRECATION")
        audioAttributes.setLegacyStreamType(stream)
        when (stream) {
            AudioManager.STREAM_RING -> {
                audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            }
            AudioManager.STREAM_ALARM -> {
                audioAttributes.setUsage(AudioAttributes.USAGE_ALARM)
            }
            AudioManager.STREAM_NOTIFICATION -> {
                audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION)
            }
        }
        setAudioAttributes(audioAttributes.build())
    }
}

fun MediaPlayer.setDataSourceWithFallbacks(settings: Settings, uri: Uri): Boolean {
    val context = settings.context
    try {
        setDataSource(context, uri)
    } catch (e: Throwable) {
        try {
            // setDataSource is only accepted in the idle state, and a failed call can leave the
            // player outside it, so each fallback starts with reset().
            reset()
            uri.withFileDescriptor { setDataSource(it) }
        } catch (e1: Throwable) {
            try {
                reset()
                // When no MediaStore row matches, asRingtoneFromPath returns null and !! throws,
                // which moves on to the next fallback.
                setDataSource(uri.asRingtoneFromPath(context)!!)
            } catch (e2: Throwable) {
                try {
                    reset()
                    setDataSource("content://media/" + uri.path)
                } catch (e3: Throwable) {
                    // The permission check has its own guard so it cannot stop the log entry; null
                    // in the message means the check threw.
                    val storagePermission = try {
                        Permissions.hasPermission(settings, Manifest.permission.READ_EXTERNAL_STORAGE)
                    } catch (e4: Throwable) {
                        null
                    }
                    CrashLogging(settings, "ringtone to mediaplayer: ${uri.path} (storage permission = $storagePermission)", e3)
                    return false
                }
            }
        }
    }
    return true
}

private fun Uri.asRingtoneFromPath(context: Context): String? {
    val baseUri = MediaStore.Audio.Media.getContentUriForPath(path)
    var uri: String? = null
    context.contentResolver.query(baseUri, null, "_data=?", arrayOf(path), null)?.use { audios ->
        if(audios.moveToFirst()){
            val id = audios.getLong(audios.getColumnIndex(MediaStore.Audio.Media._ID)).toString()
            uri = if (baseUri.toString().endsWith(id)) baseUri.toString() else baseUri.toString() + "/" + id
        }
    }
    return uri
}

@Throws(IOException::class)
private fun Uri.withFileDescriptor(f: (FileDescriptor) -> Unit) {
    FileInputStream(path).use { stream ->
        f(stream.fd)
    }
}
