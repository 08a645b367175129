/*
 * Fetches the channels of one category and lists them as cards; tapping a card passes the
 * channel's name and its m3u8_url to the caller. The loading flag, the error text and the list are
 * remembered states written by one LaunchedEffect and read by the column's when. The column shows
 * exactly one of four things: the loading card, the error card, the empty note or the channel
 * cards.
 */
package com.eldatec.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatec.tv.network.ApiClient
import com.eldatec.tv.network.Channel

@Composable
fun ChannelsScreen(
    categoryId: Int,
    onChannelClick: (name: String, url: String) -> Unit
) {
    val bg = Brush.verticalGradient(
        listOf(Color(0xFF070B12), Color(0xFF0B0F17), Color(0xFF05070C))
    )

    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on categoryId: if the caller passes a different id while this screen stays composed,
    // the running request is cancelled and a new one starts for the new id.
    LaunchedEffect(categoryId) {
        try {
            val res = ApiClient.api.channels(categoryId)
            val body = res.body()
            // Success needs a successful HTTP status, a parsed body and ok set to true. A missing
            // channels field is treated as an empty list and shows the empty note.
            if (res.isSuccessful && body != null && body.ok) {
                channels = body.channels ?: emptyList()
            } else {
                // Uses the body's error text when present, otherwise the fixed message; a failed
                // HTTP status with no parsed body lands here too.
                error = body?.error ?: "No se pudieron cargar los canales."
            }
        } catch (e: Exception) {
            // Every exception from the call or from reading the reply is reported as a connection
            // failure.
            error = "No se pudo conectar con el servidor."
        }
        // Runs after both outcomes, so the when below moves off the loading card.
        loading = false
    }

    // A local copy lets the error branch pass a non-null String to HomeErrorCard.
    val message = error
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        when {
            loading -> item { HomeStatusCard("Cargando canales…") }
            message != null -> item { HomeErrorCard(message) }
            // Reached only when the request succeeded but returned no channels.
            channels.isEmpty() -> item { Text("Esta categoría no tiene canales por ahora.", color = Color(0xFFB7C0D1)) }
            else -> items(channels) { ch ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onChannelClick(ch.name, ch.m3u8_url) },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0F1624))
                ) {
                    Text(
                        text = ch.name,
                        modifier = Modifier.padding(16.dp),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}
