/*
 * Lists the top-level screens, each with the title and subtitle text shown for it.
 */
package com.dortezo.ui

enum class Page(val label: String, val subtitle: String) {
    HOME("Home", "Your devices. One local connection."),
    INBOX("Inbox", "Everything received, in one place."),
    SHARED("Shared", "Choose exactly what leaves your device."),
    HISTORY("History", "A record of your local transfers."),
    SETTINGS("Settings", "Make DorteZo work for you."),
}
