/*
 * Every call opens the preferences from the Context it is given, so callers hold no state of their
 * own. Writes use apply(), which updates the in-memory preferences at once and saves to disk in
 * the background. As a result, a get right after a save already returns the new value.
 */
package com.eldatec.tv.storage

import android.content.Context
import com.eldatec.tv.network.UserInfo
import com.google.gson.Gson

/**
 * The stored session, in the app's private preferences: the token as a string and the user as
 * JSON. The getters return null when nothing is stored.
 */
object Session {
    private const val PREFS = "session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user"
    private val gson = Gson()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun saveToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    fun getUser(ctx: Context): UserInfo? =
        prefs(ctx).getString(KEY_USER, null)?.let { gson.fromJson(it, UserInfo::class.java) }

    fun saveUser(ctx: Context, user: UserInfo) {
        prefs(ctx).edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun clear(ctx: Context) {
        // Both keys are removed in one edit, so they are cleared together by a single apply().
        prefs(ctx).edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }
}
