package dev.galdefen.linuxenv.ui.screens

// Maps a list index to the key of the item at that index.
internal fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any = { index ->
    key(items[index])
}
