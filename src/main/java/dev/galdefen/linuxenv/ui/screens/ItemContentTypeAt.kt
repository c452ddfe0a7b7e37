package dev.galdefen.linuxenv.ui.screens

// Maps a list index to the content type of the item at that index.
internal fun <T> itemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index ->
    contentType(items[index])
}
