/*
 * Hosts the app's single Compose screen, which picks a spinner, a login screen, a dashboard or the
 * main navigation from a stored token and the user fetched for it. Two launched effects run on
 * entry: one asks the update endpoint for a newer version and fills the update-prompt state, and
 * the other checks the token against the me endpoint and runs again whenever the token changes.
 * The login and logout callbacks update Session, ApiClient and local state together, and
 * recomposition then shows the next screen. An update dialog is drawn over whichever screen is
 * active, with a dark overlay behind it when the update is forced.
 */
package com.eldatec.tv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.eldatec.tv.network.ApiClient
import com.eldatec.tv.network.UserInfo
import com.eldatec.tv.storage.Session

/**
 * The update URL comes from a system property, falling back to the built-in default when that
 * property is unset.
 */
class MainActivity : ComponentActivity() {
    // URL donde está publicado tu version.php en el servidor
    private val versionUrl = System.getProperty("tv.version.url", "https://updates.example/api/version.php")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The token starts from Session, so a saved login skips the login screen once the
            // check below accepts it.
            var token by remember { mutableStateOf<String?>(Session.getToken(this)) }
            var userInfo by remember { mutableStateOf<UserInfo?>(null) }
            // Starts true so the spinner shows until the session effect finishes, including when
            // there is no token at all.
            var checking by remember { mutableStateOf(true) }

            // Controla si se muestra el dashboard tras iniciar sesión
            var showDashboard by remember { mutableStateOf(true) }

            // --- estado para el aviso de actualización ---
            var showUpdate by remember { mutableStateOf(false) }
            var forceUpdate by remember { mutableStateOf(false) }
            var updateMessage by remember { mutableStateOf("Nueva versión disponible") }
            var updateApkUrl by remember { mutableStateOf<String?>(null) }

            // A three-stop vertical gradient painted behind every screen.
            val bg = Brush.verticalGradient(listOf(Color(0xFF070B12), Color(0xFF0B0F17), Color(0xFF05070C)))

            val ctx = LocalContext.current
            // Remembered so the installed version name is read once rather than on every
            // recomposition.
            val currentVersion = remember { appVersionName(ctx) }

            // Chequeo de versión en background (cuando se entra al composable)
            LaunchedEffect(Unit) {
                // Any exception, or a null result, leaves showUpdate false, so a failed check
                // never blocks the app.
                try {
                    val info = fetchUpdateInfo(versionUrl)
                    if (info != null) {
                        // Si latest > current => mostrar aviso
                        val cmp = compareVersions(info.latestVersion, currentVersion)
                        // Only a positive comparison opens the prompt. When the server message is
                        // blank and latestVersion is 1.3.0, the text becomes "Nueva versión
                        // disponible: 1.3.0".
                        if (cmp > 0) {
                            updateMessage = if (info.message.isNotBlank()) info.message else "Nueva versión disponible: ${info.latestVersion}"
                            forceUpdate = info.forceUpdate
                            updateApkUrl = info.apkUrl
                            showUpdate = true
                        }
                    }
                } catch (e: Exception) {
                    // no bloquear la app si falla el check; simplemente ignoramos
                }
            }

            // Verificar sesión del usuario
            LaunchedEffect(token) {
                // Keyed on token, so this runs again after login and logout. With no token it just
                // ends the loading state.
                if (token == null) {
                    checking = false
                    return@LaunchedEffect
                }
                try {
                    ApiClient.setToken(token)
                    val res = ApiClient.api.me()
                    val body = res.body()
                    // A rejected token, such as a 401 making isSuccessful false, clears the
                    // session and sets token to null. The effect then runs again with null, and
                    // the login screen appears.
                    if (res.isSuccessful && body != null && body.ok && body.user != null) {
                        userInfo = body.user
                        Session.saveUser(this@MainActivity, body.user)
                    } else {
                        Session.clear(this@MainActivity)
                        token = null
                    }
                } catch (e: Exception) {
                    // A network failure keeps the token and falls back to the cached user, so the
                    // app can still open offline. That cached user may be null.
                    userInfo = Session.getUser(this@MainActivity)
                }
                checking = false
            }

            // Overlay solo cuando la actualización es obligatoria
            val showOverlay = showUpdate && forceUpdate
            // Contenido principal (fondo + loading/login/dashboard/nav)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bg),
                contentAlignment = Alignment.TopStart
            ) {
                if (checking) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    when {
                        // Login saves the token and user to Session, to ApiClient and to local
                        // state. Setting token then restarts the session effect.
                        token == null -> LoginScreen { newToken, user ->
                            Session.saveToken(this@MainActivity, newToken)
                            Session.saveUser(this@MainActivity, user)
                            ApiClient.setToken(newToken)
                            token = newToken
                            userInfo = user
                            showDashboard = true
                        }
                        // The dashboard needs a user, so with no cached user the app goes straight
                        // to navigation. Its callback hides the dashboard, which also leads to
                        // navigation.
                        showDashboard && userInfo != null -> DashboardScreen(userInfo!!) {
                            showDashboard = false
                        }
                        else -> AppNavigation(token!!) {
                            Session.clear(this@MainActivity)
                            ApiClient.setToken(null)
                            token = null
                            userInfo = null
                            showDashboard = true
                        }
                    }
                }

                // Si la actualización es obligatoria (forceUpdate), mostramos un overlay
                // translúcido encima del contenido.
                if (showOverlay) {
                    // It is drawn after the content in the same Box, so it covers the active
                    // screen.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            // overlay translúcido
                            .background(Color(0xAA000000))
                    )
                }

                // Mostrar diálogo de actualización encima de todo
                if (showUpdate) {
                    // When the update is forced, a dismiss request is ignored, so tapping outside
                    // or pressing back cannot close the dialog.
                    AlertDialog(
                        onDismissRequest = {
                            if (!forceUpdate) showUpdate = false
                        },
                        title = { Text("Actualizar la app") },
                        text = { Text(updateMessage) },
                        confirmButton = {
                            Button(onClick = {
                                // abrir link en navegador/descargas
                                val link = updateApkUrl
                                if (!link.isNullOrBlank()) {
                                    try {
                                        // The dialog stays open after the link is opened. A null
                                        // or blank link makes the button do nothing.
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(this@MainActivity, "No hay una app para abrir el enlace", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }) { Text("Actualizar") }
                        },
                        dismissButton = {
                            // No mostrar botón Luego si forzado
                            if (!forceUpdate) {
                                // "Luego" only hides the prompt for this composition, so the check
                                // runs again on the next launch.
                                TextButton(onClick = { showUpdate = false }) { Text("Luego") }
                            }
                        }
                    )
                }
            }
        }
    }
}
