/*
 * Six navigation tabs, each carrying the label text it shows.
 */
package dev.galdefen.linuxenv.ui

enum class NavTab(val label: String) {
    HOME("Home"),
    TERMINAL("Terminal"),
    FILES("Files"),
    PACKAGES("Packages"),
    ENVIRONMENT("Environment"),
    SETTINGS("Settings"),
}
