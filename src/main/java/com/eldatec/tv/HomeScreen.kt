/*
 * Builds the home screen of a TV streaming app: a header, a channel search box, up to three
 * category rows of channel cards, and a button that opens the full category list. HomeScreen keeps
 * its data in remembered Compose state and fills it once through loadHome, which fetches the
 * categories and then each category's channels from ApiClient. Until that load ends, a status card
 * or an error card replaces everything below the search field. The search text filters the loaded
 * channels on the client only, with no new network call, and playback and navigation are handed
 * back to the caller through the lambda parameters.
 */
package com.eldatec.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.eldatec.tv.network.ApiClient
import com.eldatec.tv.network.Category
import com.eldatec.tv.network.Channel
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    onOpenCategories: () -> Unit,
    onOpenCategory: (Int) -> Unit,
    onPlay: (url: String, name: String) -> Unit
) {
    // Three dark stops blended from top to bottom form the background behind the whole column.
    val bg = Brush.verticalGradient(
        listOf(Color(0xFF070B12), Color(0xFF0B0F17), Color(0xFF05070C))
    )

    // Categories are kept in server order, so the first three decide which rows appear on the home
    // screen.
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Channel lists are keyed by category id; loadHome fills this map with one entry for each
    // category it loaded.
    var sections by remember { mutableStateOf<Map<Int, List<Channel>>>(emptyMap()) }
    // Starts as true so the first frame shows the loading card rather than an empty screen.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }

    // Lives as long as HomeScreen stays in composition, so the load is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()

    // Inicial load
    LaunchedEffect(Unit) {
        // LaunchedEffect with a Unit key fires once on first composition, not on each
        // recomposition; the load itself runs in the remembered scope.
        scope.launch {
            // The setters write straight into the state above, and each write triggers a
            // recomposition.
            loadHome(
                setLoading = { loading = it },
                setError = { error = it },
                setCategories = { categories = it },
                setSections = { sections = it }
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ---------- Header ----------
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight takes all width the button leaves free, which pushes the Categorías
            // button to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "eldaTecTV",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Tu contenido, directo al grano.",
                    color = Color(0xFFB7C0D1),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            FilledTonalButton(
                onClick = onOpenCategories,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = Color(0xFF0F1624),
                    contentColor = Color.White
                )
            ) { Text("Categorías") }
        }

        Spacer(Modifier.height(12.dp))

        // ---------- Search simple (filtro) ----------
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar canal…") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color(0xFF0F1624),
                unfocusedContainerColor = Color(0xFF0F1624),
                cursorColor = Color.White,
                focusedBorderColor = Color(0xFF6C5CE7),
                unfocusedBorderColor = Color(0xFF263246)
            ),
            singleLine = true
        )

        Spacer(Modifier.height(14.dp))

        // Column's content lambda is inline, so this return leaves HomeScreen itself; the header
        // and search field stay on screen, but no row below is composed until loading is false.
        if (loading) {
            HomeStatusCard("Cargando inicio…")
            return
        }
        if (error != null) {
            // A delegated state property cannot be smart-cast, so the non-null assertion is needed
            // even after the null check.
            HomeErrorCard(error!!)
            return
        }

        // ---------- Multi categorías (hasta 3 arriba) ----------
        // (1) si hay query, mostramos “resultados” arriba
        if (query.isNotBlank()) {
            // Flattening across categories lists a channel once for each category that contains
            // it, so the same channel can appear twice in the results.
            val all = sections.values.flatten()
            // The match is a case-insensitive substring. For example, with 45 channels containing
            // "news", only the first 30 in map order are shown.
            val filtered = all.filter { it.name.contains(query, ignoreCase = true) }.take(30)

            Text(
                text = "Resultados",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(10.dp))

            if (filtered.isEmpty()) {
                Text(
                    text = "No encontré ese canal (por ahora).",
                    color = Color(0xFFB7C0D1)
                )
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The results row does not know a channel's category, so "Ver más" opens the
                    // category list rather than one category.
                    items(filtered) { ch ->
                        ChannelCard(
                            title = ch.name,
                            logoUrl = "",
                            subtitle = "",
                            onClick = { onPlay(ch.m3u8_url, ch.name) },
                            onOpenCategory = onOpenCategories
                        )
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
        }

        // (2) secciones por categoría
        val previewCats = categories.take(3)
        // While a query is active, these rows are filtered by the same rule as the results, so
        // matches in the first three categories appear twice on screen.
        previewCats.forEach { cat ->
            val list = (sections[cat.id] ?: emptyList()).let { ch ->
                if (query.isBlank()) ch else ch.filter { it.name.contains(query, ignoreCase = true) }
            }
            // A category with no channels, or none matching the query, is skipped entirely, title
            // and spacing included.
            if (list.isNotEmpty()) {
                SectionTitle(cat.name)
                Spacer(Modifier.height(10.dp))

                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(list) { ch ->
                        ChannelCard(
                            title = ch.name,
                            logoUrl = "",
                            subtitle = "",
                            onClick = { onPlay(ch.m3u8_url, ch.name) },
                            onOpenCategory = { onOpenCategory(cat.id) }
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
            }
        }

        // (3) botón “Ver todo”
        FilledTonalButton(
            onClick = onOpenCategories,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = Color(0xFF1E88E5),
                contentColor = Color.White
            )
        ) { Text("Ver todo") }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
}

@Composable
private fun ChannelCard(
    title: String,
    logoUrl: String?,
    subtitle: String,
    onClick: () -> Unit,
    onOpenCategory: () -> Unit
) {
    // The card shape is passed to both shadow and Card so the shadow follows the rounded corners.
    val shape = RoundedCornerShape(18.dp)
    val logoShape = RoundedCornerShape(14.dp)

    // The modifier order puts the shadow before clickable, so the whole 170dp card is the tap
    // target for playback.
    Card(
        modifier = Modifier
            .width(170.dp)
            .shadow(10.dp, shape)
            .clickable(onClick = onClick),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0F1624))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Logo / placeholder
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(74.dp)
                    .clip(logoShape),
                shape = logoShape,
                color = Color(0xFF111B2E)
            ) {
                // Both callers pass an empty logo URL, so the placeholder text in the else branch
                // is what shows here.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (!logoUrl.isNullOrBlank()) {
                        // Crop fills the 74dp box fully and trims the edges of any logo whose
                        // aspect ratio differs.
                        AsyncImage(
                            model = logoUrl,
                            contentDescription = title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // leve overlay oscuro sobre el logo
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0x12000000))
                        )
                    } else {
                        Text(
                            text = "IS",
                            color = Color(0xFF6C5CE7),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            Text(
                text = title,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(2.dp))
            // Both callers pass an empty subtitle. The Text still takes up its line, which keeps
            // all cards in a row the same height.
            Text(
                text = subtitle,
                color = Color(0xFFB7C0D1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(10.dp))

            // This link has its own clickable inside the card's, and a tap on it runs
            // onOpenCategory instead of playback.
            Text(
                text = "Ver más →",
                color = Color(0xFF1E88E5),
                modifier = Modifier.clickable(onClick = onOpenCategory),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

@Composable
fun HomeStatusCard(text: String) {
    // Shows a small spinner next to a message, used while data is loading.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0F1624))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(10.dp))
            Text(text = text, color = Color.White)
        }
    }
}

@Composable
fun HomeErrorCard(text: String) {
    // Shows the error text in red on a dark red background, with no retry action of its own.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF2B0F12)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(12.dp),
            color = Color(0xFFFF6B6B),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Loads the categories, then the channels of every category (the search reads all of them, not
 * only the three previewed). A failed answer or a thrown call sets an error text instead, and
 * loading ends in every case.
 */
suspend fun loadHome(
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setCategories: (List<Category>) -> Unit,
    setSections: (Map<Int, List<Channel>>) -> Unit
) {
    // Setting loading and clearing the old error first means a repeated call starts from a clean
    // state.
    setLoading(true)
    setError(null)
    try {
        val res = ApiClient.api.categories()
        val body = res.body()
        // A failed HTTP status, an empty body, or a body whose ok flag is false are all treated as
        // failure. The server's error text is used when there is one, and the Spanish fallback
        // otherwise.
        if (!res.isSuccessful || body == null || !body.ok) {
            setError(body?.error ?: "No se pudieron cargar las categorías.")
            return
        }
        val categories = body.categories ?: emptyList()
        val sections = mutableMapOf<Int, List<Channel>>()
        // Requests run one after another, one per category. For example, five categories make six
        // calls in total, counting the category request.
        for (cat in categories) {
            val chRes = ApiClient.api.channels(cat.id)
            val chBody = chRes.body()
            if (!chRes.isSuccessful || chBody == null || !chBody.ok) {
                setError(chBody?.error ?: "No se pudieron cargar los canales.")
                // Leaving at the first failed category throws away the sections already fetched,
                // and categories is never set either.
                return
            }
            sections[cat.id] = chBody.channels ?: emptyList()
        }
        // Both values are published only after every request succeeded, so the screen never shows
        // rows from a half-finished load.
        setCategories(categories)
        setSections(sections)
    } catch (e: Exception) {
        // Any thrown exception, such as a network or parsing failure, collapses into this single
        // message; the exception itself is not shown or kept.
        setError("No se pudo conectar con el servidor.")
    } finally {
        // The finally block also runs after the early returns above, so loading always ends and
        // the error or content becomes visible.
        setLoading(false)
    }
}
