/*
 * Shows a username and password form and signs in against the server. The caller is told the token
 * and user only when a reply is complete and successful. The fields, the loading flag and the
 * error text are remembered states. The button checks the fields, clears the error, sets loading
 * and starts the request in a coroutine tied to this composable. While loading is set, the button
 * is disabled and shows a spinner instead of its label, so a second request cannot start. The
 * coroutine writes any error and then clears loading. Nothing here stores the session; that is
 * left to onLoggedIn.
 */
package com.eldatec.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldatec.tv.network.ApiClient
import com.eldatec.tv.network.LoginReq
import com.eldatec.tv.network.UserInfo
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: (token: String, user: UserInfo) -> Unit) {
    val bg = Brush.verticalGradient(
        listOf(Color(0xFF070B12), Color(0xFF0B0F17), Color(0xFF05070C))
    )

    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // This scope is cancelled when LoginScreen leaves composition, which also cancels a login
    // still in flight.
    val scope = rememberCoroutineScope()

    // Built once per composition and shared by both fields, so both look the same when focused and
    // unfocused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = Color(0xFF0F1624),
        unfocusedContainerColor = Color(0xFF0F1624),
        cursorColor = Color.White,
        focusedBorderColor = Color(0xFF6C5CE7),
        unfocusedBorderColor = Color(0xFF263246)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "eldaTecTV",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Inicia sesión para ver tus canales.",
            color = Color(0xFFB7C0D1),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(18.dp))

        // The 0xCC alpha makes the card partly transparent, so the gradient behind it shows
        // through.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xCC0F1624))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Usuario") },
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                    singleLine = true
                )
                Spacer(Modifier.height(10.dp))
                // PasswordVisualTransformation only masks what is drawn; the state still holds the
                // plain text that goes into LoginReq.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Contraseña") },
                    visualTransformation = PasswordVisualTransformation(),
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                    singleLine = true
                )

                // error is a delegated state property, so it is read once into a local value.
                val message = error
                // The spacer sits inside the check, so the form leaves no gap when there is no
                // error.
                if (message != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(text = message, color = Color(0xFFFF6B6B), style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(14.dp))

                Button(
                    onClick = {
                        // An empty field sends no request.
                        if (username.isBlank() || password.isBlank()) {
                            error = "Escribe tu usuario y tu contraseña."
                            // Returns only from the click lambda; loading stays false, so the
                            // button stays enabled for another try. isBlank also rejects
                            // whitespace-only input such as "  ".
                            return@Button
                        }
                        error = null
                        loading = true
                        scope.launch {
                            try {
                                // The request takes the field values as they are when the
                                // coroutine starts, right after the click.
                                val res = ApiClient.api.login(LoginReq(username, password))
                                val body = res.body()
                                // A reply with ok set but with no token or no user still counts as
                                // a failure and shows the server's error text or the default. The
                                // null checks also let token and user be passed as non-null below.
                                if (res.isSuccessful && body != null && body.ok && body.token != null && body.user != null) {
                                    // Called inside the coroutine; loading is still cleared after
                                    // the callback returns.
                                    onLoggedIn(body.token, body.user)
                                } else {
                                    error = body?.error ?: "No se pudo iniciar sesión."
                                }
                            } catch (e: Exception) {
                                // Any exception from the call or from reading the reply shows this
                                // message, and no session is reported.
                                error = "No se pudo conectar con el servidor."
                            }
                            // Runs after success and after every handled failure, which re-enables
                            // the button and restores its label.
                            loading = false
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1E88E5),
                        contentColor = Color.White
                    )
                ) {
                    // The spinner replaces the label inside the same button, so the button keeps
                    // its size.
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Ingresar")
                    }
                }
            }
        }
    }
}
