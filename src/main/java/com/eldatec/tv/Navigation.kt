/*
 * Builds the app's signed-in shell: a Scaffold whose top bar follows the current route, around a
 * NavHost with home, categories, channels and player destinations. The list screens report a
 * category id or a channel's name and URL, which are written into route strings and read back by
 * the destination they open. Names and URLs pass through enc on the way in, and Navigation decodes
 * them before PlayerScreen receives them. The playerFullscreen state is shared between the
 * player's callbacks and the top bar, so the player can hide or restore the bar.
 */
package com.eldatec.tv

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

@Composable
fun AppNavigation(token: String, onLogout: () -> Unit) {
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    // Before the first destination is composed the entry is null, so the screen is treated as
    // home. The value is the destination's route pattern, such as "channels/{categoryId}", not the
    // filled-in path like "channels/7".
    val route = backStackEntry?.destination?.route ?: "home"
    // This is recomputed on each recomposition that the back-stack state triggers, so the back
    // arrow is absent on the start destination.
    val canGoBack = nav.previousBackStackEntry != null

    // The player hides the top bar while it is in fullscreen mode
    var playerFullscreen by remember { mutableStateOf(false) }

    // Matching by prefix on the route pattern works because the patterns have no shared prefixes;
    // for example "player/{name}/{url}" starts with "player/" and gives "Reproductor".
    val title = when {
        route.startsWith("home") -> "eldaTecTV"
        route.startsWith("categories") -> "Categorías"
        route.startsWith("channels/") -> "Canales"
        route.startsWith("player/") -> "Reproductor"
        else -> "eldaTecTV"
    }

    Scaffold(
        topBar = {
            if (!playerFullscreen) {
                TopAppBar(
                    title = { Text(text = title, color = Color.White) },
                    navigationIcon = {
                        if (canGoBack) {
                            // Only shown when a previous entry exists, so popping never leaves the
                            // NavHost empty.
                            IconButton(onClick = { nav.popBackStack() }) {
                                Icon(Icons.Default.ArrowBack, contentDescription = "Atrás", tint = Color.White)
                            }
                        }
                    },
                    actions = {
                        if (route == "home") {
                            FilledTonalButton(
                                onClick = onLogout,
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = Color(0xFF1E88E5),
                                    contentColor = Color.White
                                )
                            ) { Text("Cerrar sesión") }
                            // Keeps the logout button from touching the bar's right edge.
                            Spacer(Modifier.width(8.dp))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color(0xFF0F1624)
                    )
                )
            }
        }
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = "home",
            modifier = Modifier.padding(inner)
        ) {
            composable("home") {
                // HomeScreen's onPlay delivers the URL before the name, while the route puts the
                // name first, so the order is swapped when the path is built.
                HomeScreen(
                    onOpenCategories = { nav.navigate("categories") },
                    onOpenCategory = { id -> nav.navigate("channels/$id") },
                    onPlay = { url, name -> nav.navigate("player/${enc(name)}/${enc(url)}") }
                )
            }
            composable("categories") {
                CategoriesScreen { id -> nav.navigate("channels/$id") }
            }
            // The id is parsed as an Int; if the bundle or the argument is absent the screen
            // receives 0.
            composable(
                "channels/{categoryId}",
                arguments = listOf(navArgument("categoryId") { type = NavType.IntType })
            ) { entry ->
                val id = entry.arguments?.getInt("categoryId") ?: 0
                // onChannelClick gives the name first, matching the order of segments in the
                // player route.
                ChannelsScreen(
                    categoryId = id,
                    onChannelClick = { name, url -> nav.navigate("player/${enc(name)}/${enc(url)}") }
                )
            }
            // Navigation decodes both arguments that enc encoded; a missing argument becomes an
            // empty string.
            composable(
                "player/{name}/{url}",
                arguments = listOf(
                    navArgument("name") { type = NavType.StringType },
                    navArgument("url") { type = NavType.StringType }
                )
            ) { entry ->
                val name = entry.arguments?.getString("name") ?: ""
                val url = entry.arguments?.getString("url") ?: ""
                // onBack clears fullscreen before popping, because the flag lives here and would
                // otherwise keep the top bar hidden on the screen returned to.
                PlayerScreen(
                    name = name,
                    url = url,
                    onBack = {
                        playerFullscreen = false
                        nav.popBackStack()
                    },
                    onFullscreenChanged = { playerFullscreen = it }
                )
            }
        }
    }
}

/**
 * Percent-encodes each argument so that a '/' in a stream URL becomes %2F and the value fills one
 * path segment; otherwise "player/{name}/{url}" would not match. Spaces become %20 and a literal
 * '+' becomes %2B, so Navigation's own decoding returns the original text.
 */
private fun enc(s: String) = Uri.encode(s)
