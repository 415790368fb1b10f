@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/** The app's Compose resources, written by hand as the Maven build has no resource generator. */
object Res {
    object drawable
}

private val brandLogo = DrawableResource(
    "drawable:brand_logo",
    setOf(ResourceItem(emptySet(), "composeResources/com.brivofen.ui.resources/drawable/brand_logo.png", -1, -1)),
)

val Res.drawable.brand_logo: DrawableResource
    get() = brandLogo
