/*
 * The channels.php reply for one category id; channels or error may be missing.
 */
package com.eldatec.tv.network

data class ChannelsRes(
    val ok: Boolean,
    val channels: List<Channel>? = null,
    val error: String? = null
)
