package dev.galdefen.core.linux;

public final class R {
    private R() {
    }
}
