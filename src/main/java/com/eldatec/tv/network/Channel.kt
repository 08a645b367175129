/*
 * One channel from channels.php, with its HLS stream URL and optional logo.
 */
package com.eldatec.tv.network

data class Channel(
    val id: Int,
    val name: String,
    val m3u8_url: String,
    val logo_url: String? = null
)
