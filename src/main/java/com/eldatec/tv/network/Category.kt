package com.eldatec.tv.network

/**
 * One entry of categories.php; id is what channels.php takes as category_id.
 */
data class Category(
    val id: Int,
    val name: String
)
