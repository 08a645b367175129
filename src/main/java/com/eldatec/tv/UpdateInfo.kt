package com.eldatec.tv

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * apkUrl is nullable, so an update notice may arrive without a download link.
 */
data class UpdateInfo(
    val latestVersion: String,
    val forceUpdate: Boolean,
    val apkUrl: String?,
    val message: String
)

/**
 * The installed app's versionName, as the manifest gives it.
 */
fun appVersionName(ctx: Context): String =
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

/**
 * GETs version.php off the main thread; null when the answer isn't successful. A failed call
 * throws, and the caller catches it.
 */
suspend fun fetchUpdateInfo(url: String): UpdateInfo? = withContext(Dispatchers.IO) {
    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { res ->
        if (res.isSuccessful) Gson().fromJson(res.body?.string(), UpdateInfo::class.java) else null
    }
}

/**
 * Compares dotted versions part by part as numbers, so "1.10" > "1.9" and "1.2" == "1.2.0".
 * Negative, zero or positive, as a comes before, equals or follows b.
 */
fun compareVersions(a: String, b: String): Int {
    val pa = a.split('.')
    val pb = b.split('.')
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
        val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
        if (x != y) return x.compareTo(y)
    }
    return 0
}
