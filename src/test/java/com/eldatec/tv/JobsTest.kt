/*
 * Each test drives the app through small helpers that find nodes by visible text or by their
 * set-text action. The tests then check the screens, the stored Session and the player. Tests that
 * need other server data or an offline app change the shared Backend. tearDown closes the activity
 * and calls reset(), so the next test starts against the shipped data.
 */
package com.eldatec.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.eldatec.tv.network.UserInfo
import com.eldatec.tv.storage.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

/**
 * The app's jobs, each started from MainActivity through its launcher intent against the stubs/
 * stand-in.
 */
@RunWith(AndroidJUnit4::class)
class JobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = Backend
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        backend.reset()
    }

    private fun launch() {
        // The previous activity is closed first, so only one MainActivity runs, and each launch
        // rereads the stored session.
        scenario?.close()
        scenario = ActivityScenario.launch(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
    }

    /**
     * Returns Unit and fails only by timeout after 15 seconds, so it works as a wait-and-assert.
     */
    private fun see(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks once, with no wait; it is used right after a see() has confirmed that the screen
     * settled.
     */
    private fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()

    /**
     * Takes the first match, since the same text can appear on more than one node.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()

    private fun login(user: String, password: String) {
        // An empty argument types nothing, leaving that field as it is; this is how the
        // blank-field case is reached.
        if (user.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[0].performTextInput(user)
        if (password.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        click("Ingresar")
    }

    /**
     * Signs in with the shipped demo account and ends when a channel from the catalog home is
     * shown.
     */
    private fun openCatalog() {
        launch()
        see("Ingresar")
        login("demo", "demo123")
        see("Entrar al catálogo")
        click("Entrar al catálogo")
        see("Noticias 24")
    }

    /** Launches with a stored session while the stand-in can't be reached. */
    private fun launchOffline(user: UserInfo) {
        Session.saveToken(ctx, "guardado")
        Session.saveUser(ctx, user)
        backend.stop()
        launch()
    }

    private fun playerView(): PlayerView {
        var found: PlayerView? = null
        // Walks the whole view tree under the decor view; if there are several PlayerViews, the
        // last one visited wins.
        fun walk(v: View) {
            if (v is PlayerView) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        scenario!!.onActivity { walk(it.window.decorView) }
        // The !! fails the test when no PlayerView is on screen.
        return found!!
    }

    @Test
    fun start_showsLoginWhenNoSessionIsStored() {
        launch()
        see("Ingresar")
        compose.onNodeWithText("Usuario").assertExists()
        compose.onNodeWithText("Contraseña").assertExists()
        // The shipped data names the app's own version: no notice.
        gone("Actualizar la app")
    }

    @Test
    fun updateNotice_newerVersion_opensTheApkAndCloses() {
        // Only latestVersion is raised in the copied data, so the notice comes with its default
        // message and the "Luego" button.
        backend.restartWith { it.getAsJsonObject("update").addProperty("latestVersion", "1.0.1") }
        launch()
        see("Actualizar la app")
        see("Nueva versión disponible: 1.0.1")
        click("Actualizar")
        scenario!!.onActivity {
            // Robolectric records the intent the app tried to start instead of opening it, so its
            // action and URL can be checked.
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://updates.example/eldatectv-1.0.apk", intent.dataString)
        }
        click("Luego")
        gone("Actualizar la app")
    }

    @Test
    fun updateNotice_forced_showsTheMessageWithoutLater() {
        backend.restartWith {
            val update = it.getAsJsonObject("update")
            update.addProperty("latestVersion", "2.0")
            update.addProperty("forceUpdate", true)
            update.addProperty("message", "Hay una versión obligatoria")
        }
        launch()
        see("Hay una versión obligatoria")
        compose.onNodeWithText("Actualizar").assertExists()
        gone("Luego")
        // A device with no app for web links: the app stays up, says so and keeps the notice.
        shadowOf(ctx as Application).checkActivities(true)
        click("Actualizar")
        assertEquals("No hay una app para abrir el enlace", ShadowToast.getTextOfLatestToast())
        see("Hay una versión obligatoria")
    }

    @Test
    fun login_opensTheDashboardAndStoresTheSession() {
        launch()
        see("Ingresar")
        login("demo", "demo123")
        see("Cliente Demo")
        // These are the dashboard values of the demo user in the shipped data.
        for (text in listOf("demo", "D", "ACTIVO", "31-12-2099", "ID", "1", "Vigencia", "100%")) {
            compose.onNodeWithText(text).assertExists()
        }
        assertNotNull(Session.getToken(ctx))
        assertEquals("demo", Session.getUser(ctx)?.username)
        click("Entrar al catálogo")
        see("Noticias 24")
    }

    @Test
    fun login_errors_emptyFieldSendsNoRequestAndWrongPasswordShowsTheServerError() {
        backend.stop()
        launch()
        see("Ingresar")
        login("demo", "")
        // With the stand-in stopped, a request would end in the connection message instead.
        see("Escribe tu usuario y tu contraseña.")
        gone("No se pudo conectar con el servidor.")

        backend.start()
        // The user field still holds "demo" from the first call, so only the wrong password is
        // typed.
        login("", "mala")
        see("Usuario o contraseña incorrectos")
        assertNull(Session.getToken(ctx))
    }

    @Test
    fun sessionRestore_relaunchShowsTheFreshUserOrClearsAnUnknownToken() {
        launch()
        see("Ingresar")
        login("demo", "demo123")
        see("Cliente Demo")
        // A relaunch with the stored token goes straight to the dashboard, without the login form.
        launch()
        see("Cliente Demo")
        gone("Ingresar")

        Session.saveToken(ctx, "token-que-no-existe")
        launch()
        see("Ingresar")
        assertNull(Session.getToken(ctx))
        assertNull(Session.getUser(ctx))
    }

    @Test
    fun sessionRestore_withoutNetworkShowsTheStoredUserWithDaysAndProgress() {
        val expires = LocalDate.now().plusDays(15)
        // LocalDate prints as yyyy-MM-dd, so expires_at has the form "2030-05-20 23:59:59" for
        // whatever date is 15 days ahead.
        launchOffline(UserInfo(7, "maria", "María Pérez", expires_at = "$expires 23:59:59"))
        see("María Pérez")
        // Counted to the start of the expiry day: 14 whole days from now, 14/30 of the bar.
        see("%02d-%02d-%d".format(expires.dayOfMonth, expires.monthValue, expires.year))
        see("14 días")
        // 14 / 30 = 0.4667, which shows as 47%.
        see("47%")
        // "M" is the first letter of the stored name María Pérez.
        compose.onNodeWithText("M").assertExists()
        assertEquals("guardado", Session.getToken(ctx))
    }

    @Test
    fun dashboard_rules_noNamePastAndMissingExpiry() {
        // With no name, the title "eldaTecTV" is expected instead; an expiry date in the past
        // gives 0 days and an empty bar.
        launchOffline(UserInfo(8, "ana", null, expires_at = "2020-01-31"))
        see("eldaTecTV")
        see("31-01-2020")
        see("Tu acceso vence en 0 día(s).")
        see("0%")

        // The activity is closed before the user is replaced, so the next launch reads the new
        // user.
        scenario?.close()
        // A null expiry shows the no-date message and 0%.
        Session.saveUser(ctx, UserInfo(9, "luis", "Luis", expires_at = null))
        launch()
        see("No hay fecha de expiración disponible.")
        see("0%")
    }

    @Test
    fun catalogHome_showsTheFirstThreeCategoriesAndPlaysAChannel() {
        openCatalog()
        // The home screen shows the first three categories and their channels, but not the fourth
        // (Infantil).
        for (text in listOf("Noticias", "Deportes", "Películas", "Fútbol Total", "Estreno HD")) {
            compose.onNodeWithText(text).assertExists()
        }
        gone("Infantil")
        gone("Dibujos Kids")
        compose.onNodeWithContentDescription("Atrás").assertDoesNotExist()
        click("Canal Informativo")
        see("Reproductor")
        see("Canal Informativo")
        assertEquals(
            "https://streams.example/informativo/index.m3u8",
            (playerView().player as ExoPlayer).currentMediaItem?.localConfiguration?.uri.toString()
        )
    }

    @Test
    fun catalogHome_errorCardWhenTheCatalogCannotLoad() {
        launch()
        see("Ingresar")
        login("demo", "demo123")
        see("Entrar al catálogo")
        backend.stop()
        click("Entrar al catálogo")
        see("No se pudo conectar con el servidor.")
        gone("Noticias 24")
    }

    @Test
    fun search_findsChannelsOfEveryCategoryIgnoringCase() {
        openCatalog()
        // The upper-case query still finds "Mundo Animado", which belongs to a category not shown
        // on the home screen.
        compose.onNode(hasSetTextAction()).performTextInput("MUNDO")
        see("Resultados")
        see("Mundo Animado")
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        see("No encontré ese canal (por ahora).")
    }

    @Test
    fun categories_listAllAndOpenTheirChannels_backReturns() {
        openCatalog()
        click("Categorías")
        see("Infantil")
        for (text in listOf("Noticias", "Deportes", "Películas")) compose.onNodeWithText(text).assertExists()
        click("Infantil")
        see("Canales")
        see("Mundo Animado")
        compose.onNodeWithText("Dibujos Kids").assertExists()
        gone("Noticias 24")
        compose.onNodeWithContentDescription("Atrás").performClick()
        see("Infantil")
        see("Categorías")
    }

    @Test
    fun categories_seeMoreOnAHomeCardOpensItsCategory() {
        openCatalog()
        click("Ver más →")
        see("Canales")
        see("Canal Informativo")
        gone("Deportes Max")
    }

    @Test
    fun channels_errorCardWhenTheAnswerFails() {
        openCatalog()
        click("Categorías")
        see("Infantil")
        backend.stop()
        click("Infantil")
        see("No se pudo conectar con el servidor.")
    }

    @Test
    fun player_muteAndFullscreen() {
        // A stream URL with a '+' and an escape reaches the player unchanged.
        val url = "https://streams.example/futbol/index.m3u8?clave=a+b%2Fc"
        // The fourth channel in the shipped data gets the URL with '+' and "%2F", and the player
        // must receive it unchanged.
        backend.restartWith { it.getAsJsonArray("channels")[3].asJsonObject.addProperty("m3u8_url", url) }
        openCatalog()
        click("Categorías")
        see("Deportes")
        click("Deportes")
        see("Fútbol Total")
        click("Fútbol Total")
        see("Reproductor")
        val player = playerView().player as ExoPlayer
        assertEquals(url, player.currentMediaItem?.localConfiguration?.uri.toString())

        // The button's label switches between 🔊 and 🔇; clicking it sets the player's volume to 0
        // and then back to 1.
        click("🔊")
        compose.waitForIdle()
        assertEquals(0f, player.volume)
        click("🔇")
        compose.waitForIdle()
        assertEquals(1f, player.volume)

        // Fullscreen hides the title bar and asks for sensor landscape; the ↙ button brings back
        // the bar and an unspecified orientation.
        click("⛶")
        compose.waitForIdle()
        gone("Reproductor")
        scenario!!.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        click("↙")
        see("Reproductor")
        scenario!!.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation) }
    }

    @Test
    fun player_errorOverlayWhenTheStreamCannotPlay() {
        backend.restartWith { data ->
            val channel = data.getAsJsonArray("channels")[0].asJsonObject
            channel.addProperty("m3u8_url", "${backend.url}/api/no-existe.m3u8")
        }
        openCatalog()
        click("Noticias 24")
        // ExoPlayer retries a failed load after delays on Robolectric's clock, so the clock moves on.
        compose.waitUntil(15_000) {
            // Each poll moves the main looper's clock forward by one second, so ExoPlayer's
            // retries run out and the error overlay can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodesWithText("No se pudo reproducir el canal").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun logout_clearsTheSessionAndStaysOnLogin() {
        openCatalog()
        click("Cerrar sesión")
        see("Ingresar")
        assertNull(Session.getToken(ctx))
        // After logout, a relaunch must stay on the login form, because nothing is left in
        // storage.
        launch()
        see("Ingresar")
        gone("Entrar al catálogo")
    }
}
