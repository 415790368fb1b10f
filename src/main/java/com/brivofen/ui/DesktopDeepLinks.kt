package com.brivofen.ui

import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** brivofen:// links from the command line and from later launches; safe to call from any thread. */
object DesktopDeepLinks {
    private const val SCHEME_PREFIX = "brivofen:"

    private val latest = MutableStateFlow<String?>(null)

    /** The latest link received, or null before the first one. */
    val latestLink: StateFlow<String?> = latest.asStateFlow()

    fun isLaunchUrl(argument: String): Boolean = argument.startsWith(SCHEME_PREFIX, ignoreCase = true)

    fun handleIncomingUrl(url: String) {
        UiLog.d("VaultVPN: deep link $url")
        latest.value = url
    }
}
