/*
 * Plays one stream URL in a Compose screen through a Media3 ExoPlayer shown in a PlayerView, with
 * buttons for fullscreen and mute and overlays for buffering and errors. PlayerScreen holds four
 * pieces of remembered state: the player listener writes buffering and error, the buttons write
 * fullscreen and mute, and the layout reads all four. Fullscreen state is written only by
 * setFullscreen, which updates the state, reports to the caller through onFullscreenChanged, and
 * changes the activity's orientation and system bars. Rotating to landscape turns fullscreen on
 * and rotating to portrait turns it off. Leaving the screen or changing the URL undoes fullscreen
 * and then releases the current player.
 */
package com.eldatec.tv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun PlayerScreen(
    name: String,
    url: String,
    onBack: () -> Unit,
    onFullscreenChanged: (Boolean) -> Unit,
) {
    val bg = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF070B12),
            Color(0xFF0B0F17),
            Color(0xFF05070C),
        )
    )

    val context = LocalContext.current
    // Null when the composition's context is not an Activity; then the keep-screen-on flag is
    // never set and setFullscreen returns without changing anything.
    val activity = context as? Activity
    val configuration = LocalConfiguration.current

    // Starts true so the buffering overlay is up before the player reports its first state.
    val isBuffering = remember { mutableStateOf(true) }
    // Holds the message to show, with null meaning no error; once set, nothing here clears it.
    val hasError = remember { mutableStateOf<String?>(null) }
    val isFullscreen = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }

    // Keyed on orientation, so this reruns after each rotation. The checks against isFullscreen
    // skip a call when the state already matches: the button turning fullscreen on in portrait
    // requests landscape, this effect then reruns with isFullscreen already true, and nothing is
    // called a second time.
    LaunchedEffect(configuration.orientation) {
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isLandscape && !isFullscreen.value) {
            setFullscreen(activity, onFullscreenChanged, isFullscreen, enable = true)
        }
        if (!isLandscape && isFullscreen.value) {
            setFullscreen(activity, onFullscreenChanged, isFullscreen, enable = false)
        }
    }

    // Keyed on url, so a new URL builds a new player while recomposition keeps the same one.
    // prepare starts loading, and playWhenReady makes playback begin as soon as enough is
    // buffered.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    // Runs for each player, so a new url's player gets the listener and the one it replaces is
    // freed. The screen stays on while it is shown, and leaving it undoes fullscreen and frees the
    // player.
    DisposableEffect(player) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // True only in STATE_BUFFERING, so READY, ENDED and IDLE all clear the overlay.
                isBuffering.value = playbackState == Player.STATE_BUFFERING
            }

            override fun onPlayerError(error: PlaybackException) {
                // Any playback error shows the same fixed message; the error overlay below
                // replaces the buffering one while this is non-null.
                hasError.value = "No se pudo reproducir el canal"
            }
        }
        player.addListener(listener)

        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // A throw from setFullscreen is swallowed so the listener is still removed and the
            // player still released.
            runCatching {
                setFullscreen(activity, onFullscreenChanged, isFullscreen, enable = false)
            }
            player.removeListener(listener)
            // Released last, after the listener is removed, so no state callback arrives from a
            // released player.
            player.release()
        }
    }

    LaunchedEffect(isMuted.value) {
        // Runs on first composition and again on each toggle, so volume is 0 when muted and full
        // volume otherwise.
        player.volume = if (isMuted.value) 0f else 1f
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(if (isFullscreen.value) 0.dp else 16.dp),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title card and the tip at the bottom exist only outside fullscreen, leaving the
            // video card the whole column.
            if (!isFullscreen.value) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(elevation = 10.dp, shape = RoundedCornerShape(18.dp)),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0F1624)),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = Color(0xFF1E88E5),
                        ) {}

                        Spacer(Modifier.width(10.dp))

                        // The weight gives the text the width left after the dot and spacer, so a
                        // long title is cut with an ellipsis on one line.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = name.ifBlank { "Canal" },
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(
                                text = "Streaming HLS",
                                color = Color(0xFFB7C0D1),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
            }

            // The weight makes the video card fill whatever height the header and tip leave, or
            // all of it in fullscreen.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .shadow(elevation = if (isFullscreen.value) 0.dp else 12.dp, shape = RoundedCornerShape(18.dp)),
                shape = RoundedCornerShape(if (isFullscreen.value) 0.dp else 18.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0A0F1C)),
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                // The factory runs once per view; update below attaches the player
                                // that a new url builds.
                                this.player = player
                                // Controls stay hidden until the video is tapped, hide again on
                                // another tap, and hide on their own after 2000 ms.
                                useController = true
                                controllerAutoShow = false
                                controllerHideOnTouch = true
                                controllerShowTimeoutMs = 2_000
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                            }
                        },
                        update = { it.player = player },
                    )

                    FloatingActionButton(
                        onClick = { setFullscreen(activity, onFullscreenChanged, isFullscreen, enable = !isFullscreen.value) },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(if (isFullscreen.value) 10.dp else 12.dp)
                            .size(44.dp),
                        shape = RoundedCornerShape(14.dp),
                        containerColor = Color(0xFF1E88E5),
                        contentColor = Color.White,
                    ) {
                        Text(
                            text = if (isFullscreen.value) "↙" else "⛶",
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    FloatingActionButton(
                        onClick = { isMuted.value = !isMuted.value },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(if (isFullscreen.value) 10.dp else 12.dp)
                            .size(44.dp),
                        shape = RoundedCornerShape(14.dp),
                        containerColor = Color(0xFF0F1624),
                        contentColor = Color.White,
                    ) {
                        Text(
                            text = if (isMuted.value) "🔇" else "🔊",
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // Pantalla de carga cuando hay buffering
                    if (isBuffering.value && hasError.value == null) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(12.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = Color(0x99000000),
                        ) {
                        }
                    }

                    // Takes priority over buffering: the check above hides the loader whenever
                    // this overlay is shown.
                    if (hasError.value != null) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(12.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = Color(0xFF2B0F12),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                            ) {
                                Text(
                                    text = "Error",
                                    color = Color(0xFFFF6B6B),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = hasError.value!!,
                                    color = Color(0xFFFFB4B4),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }

            if (!isFullscreen.value) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "Tip: toca el video para mostrar/ocultar controles",
                    color = Color(0xFFB7C0D1),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * With a null activity this returns before touching state, so neither isFullscreen nor the
 * caller's callback changes. Otherwise state and callback are updated first, then orientation,
 * then system bars. SENSOR_LANDSCAPE locks to landscape but lets the sensor pick either side, and
 * UNSPECIFIED hands the choice back to the system.
 */
private fun setFullscreen(
    activity: Activity?,
    onFullscreenChanged: (Boolean) -> Unit,
    isFullscreen: MutableState<Boolean>,
    enable: Boolean,
) {
    if (activity == null) return

    isFullscreen.value = enable
    onFullscreenChanged(enable)

    activity.requestedOrientation = if (enable) {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    val window = activity.window
    // False in fullscreen lets content draw behind where the system bars were, so the video covers
    // the whole window.
    WindowCompat.setDecorFitsSystemWindows(window, !enable)
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    if (enable) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe from the edge shows the bars briefly, after which they hide again without a call
        // from here.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
