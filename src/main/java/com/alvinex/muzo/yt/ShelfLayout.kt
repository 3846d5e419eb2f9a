/*
 * Four serializable values for Shelf.layout, where Grid is the default.
 */
package com.alvinex.muzo.yt

import kotlinx.serialization.Serializable

@Serializable
enum class ShelfLayout { Grid, Circle, Wide, ListColumns }
