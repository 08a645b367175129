/*
 * Renders an account dashboard from a UserInfo, with a header card (display name, avatar initial,
 * username, status pill), two summary cards for expiry and account id, a validity card with a
 * percentage and progress bar, and a button that calls onEnter. The expires_at string is read in
 * several places: formatDate, daysUntil and expiryProgress01, which itself calls daysUntil. Each
 * one uses only its first ten characters as yyyy-MM-dd, and when that text is missing or
 * unparseable it falls back to a dash, the raw text, null or 0. AppleMiniCard and StatusPill only
 * draw their arguments. No state is kept, so every value is derived again from user on each
 * composition.
 */
package com.eldatec.tv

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.eldatec.tv.network.UserInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

@Composable
fun DashboardScreen(
    user: UserInfo,
    onEnter: () -> Unit
) {
    // The vertical gradient starts and ends on the same dark color, so the top and bottom edges of
    // the screen match.
    val bg = Brush.verticalGradient(
        listOf(
            Color(0xFF05070C),
            Color(0xFF070B12),
            Color(0xFF0B0F17),
            Color(0xFF05070C)
        )
    )

    // The background is applied before statusBarsPadding and padding, so the gradient also fills
    // the area behind the status bar while the content is inset below it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            // The shadow is given the same 26.dp rounded shape as the card, so its outline follows
            // the rounded corners instead of a rectangle.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(18.dp, RoundedCornerShape(26.dp)),
                shape = RoundedCornerShape(26.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xCC0F1624))
            ) {
                // The background comes before padding(18.dp), so the gradient covers the padded
                // margin as well as the text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    Color(0xFF0F1624),
                                    Color(0xFF101B34),
                                    Color(0xFF0F1624)
                                )
                            )
                        )
                        .padding(18.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        Text("Cuenta", color = Color(0xFFB7C0D1), style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(6.dp))
                        // A null, empty or whitespace-only name shows "eldaTecTV" instead of an
                        // empty headline.
                        Text(
                            text = user.name?.takeIf { it.isNotBlank() } ?: "eldaTecTV",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.headlineSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(10.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Surface(
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                color = Color(0xFF121A2A)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // Takes the first character of username and uppercases it, so
                                    // "maria" gives "M". Only an empty username falls back to "I".
                                    val initial = user.username.firstOrNull()?.toString()?.uppercase() ?: "I"
                                    Text(initial, color = Color.White, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            Spacer(Modifier.width(12.dp))

                            // weight(1f) gives this column all the width the avatar and pill leave
                            // over, which keeps the pill at the right edge and lets a long
                            // username ellipsize.
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Usuario", color = Color(0xFF93A0B5), style = MaterialTheme.typography.labelMedium)
                                Text(
                                    text = user.username,
                                    color = Color.White,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The pill text is fixed and does not depend on any field of user.
                            StatusPill(
                                text = "ACTIVO",
                                bg = Color(0xFF0E2A1F),
                                fg = Color(0xFF49E39E)
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // formatDate and daysUntil parse the same string separately. A failed parse leaves exp
            // as the raw text while days becomes null.
            val exp = formatDate(user.expires_at)
            val days = daysUntil(user.expires_at)

            // The result is always between 0 and 1. It is 0 whenever daysUntil gives null.
            val progress = expiryProgress01(user.expires_at)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The hint is "—" only when the date is missing or unparseable. A past date gives
                // days = 0 and shows "0 días".
                AppleMiniCard(
                    title = "Vence",
                    value = exp,
                    hint = if (days != null) "${days} días" else "—",
                    accent = Color(0xFF6C5CE7),
                    modifier = Modifier.weight(1f)
                )
                // Both mini cards take weight(1f) inside the spaced row, so they split the width
                // equally after the 12.dp gap.
                AppleMiniCard(
                    title = "ID",
                    value = user.id.toString(),
                    hint = "Cuenta",
                    accent = Color(0xFF1E88E5),
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(12.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(14.dp, RoundedCornerShape(22.dp)),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xCC0F1624))
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Vigencia", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.weight(1f))
                        // Converts the fraction to a whole percentage. For example, 12 days left
                        // gives 12/30 = 0.4, which shows "40%".
                        StatusPill(
                            text = "${(progress * 100).roundToInt()}%",
                            bg = Color(0xFF121A2A),
                            fg = Color(0xFFB7C0D1)
                        )
                    }
                    Spacer(Modifier.height(10.dp))

                    // The lambda overload reads progress when the indicator draws. The value is
                    // already clamped to 0..1.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp),
                        color = Color(0xFF1E88E5),
                        trackColor = Color(0xFF121A2A)
                    )

                    Spacer(Modifier.height(10.dp))
                    // days is 0 both for a date already past and for one less than a full day
                    // away, so both cases show "0 día(s)".
                    Text(
                        text = if (days != null) "Tu acceso vence en $days día(s)." else "No hay fecha de expiración disponible.",
                        color = Color(0xFFB7C0D1),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // The button only forwards the click to onEnter. Any navigation is left to the caller.
            Button(
                onClick = onEnter,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1E88E5),
                    contentColor = Color.White
                )
            ) {
                Text("Entrar al catálogo")
            }

            Spacer(Modifier.height(10.dp))
            Text(
                text = "Tip: si no te carga algún canal, prueba modo pantalla completa en el reproductor.",
                color = Color(0xFF93A0B5),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun AppleMiniCard(
    title: String,
    value: String,
    hint: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and the shadow is chained onto it, so a weight passed by
    // the parent row still applies.
    Card(
        modifier = modifier.shadow(10.dp, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xCC0F1624))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The empty Surface draws a 10.dp dot in the accent color beside the title.
                Surface(modifier = Modifier.size(10.dp), shape = CircleShape, color = accent) {}
                Spacer(Modifier.width(8.dp))
                Text(title, color = Color(0xFFB7C0D1), style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(10.dp))
            // A blank value is replaced with a dash, so the card keeps its height.
            Text(
                text = value.ifBlank { "—" },
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            Text(hint, color = Color(0xFF93A0B5), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun StatusPill(text: String, bg: Color, fg: Color) {
    // The 999.dp corner radius is larger than half the pill's height, so the ends come out fully
    // round whatever the text length.
    Surface(shape = RoundedCornerShape(999.dp), color = bg) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Reorders the leading yyyy-MM-dd date into dd-MM-yyyy. It returns "—" for null or blank input and
 * the untouched raw string when parsing fails.
 */
private fun formatDate(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    // Keeping only the first ten characters lets a value with a trailing time part parse as a
    // plain date.
    val clean = raw.take(10) // yyyy-MM-dd
    return try {
        // New formatter instances are created on every call, so none is shared between calls.
        val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val outFmt = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        // parse throws when the text has no date in the expected pattern. The catch below then
        // returns raw as it was.
        outFmt.format(inFmt.parse(clean)!!)
    } catch (_: Exception) {
        raw
    }
}

/**
 * Returns the whole days from now until the expiry date. The result is never negative, and it is
 * null for missing or unparseable input.
 */
private fun daysUntil(raw: String?): Int? {
    if (raw.isNullOrBlank()) return null
    val clean = raw.take(10)
    return try {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The parsed date means midnight at the start of that day, in the default time zone.
        val exp = fmt.parse(clean) ?: return null
        val now = Date()
        // The millisecond difference is divided by one day's milliseconds with integer division,
        // which truncates the result. At 18:00 with expiry three days ahead, the 54 hours left
        // give 2 days, and with expiry tomorrow the 6 hours left give 0. Past dates give negative
        // values, which coerceAtLeast raises to 0.
        val diff = exp.time - now.time
        (diff / (1000L * 60L * 60L * 24L)).toInt().coerceAtLeast(0)
    } catch (_: Exception) {
        null
    }
}

/**
 * Progreso simple:
 * - si faltan 30 días o más: 100%
 * - si ya venció: 0%
 * - en medio: proporción vs 30
 */
private fun expiryProgress01(raw: String?): Float {
    // A missing or unparseable date gives 0f, the same as an expired one.
    val d = daysUntil(raw) ?: return 0f
    val base = 30f
    // Divides the remaining days by a 30-day base. For example, 12 days gives 0.4 and 45 days
    // gives 1.5, which the clamp lowers to 1.
    val p = d.toFloat() / base
    return p.coerceIn(0f, 1f)
}
