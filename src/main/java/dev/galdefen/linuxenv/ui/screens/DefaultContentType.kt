package dev.galdefen.linuxenv.ui.screens

// Default content type for lazy list items: no type for any item.
internal val DefaultContentType: (Any?) -> Nothing? = { null }
