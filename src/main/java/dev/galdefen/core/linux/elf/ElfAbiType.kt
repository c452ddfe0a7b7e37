/*
 * Names the runtime and file kinds a binary inspection can report.
 */
package dev.galdefen.core.linux.elf

enum class ElfAbiType {
    GNU_LINUX_GLIBC,
    ANDROID_BIONIC,
    STATIC_ELF,
    OTHER_DYNAMIC_ELF,
    SCRIPT_SHEBANG,
    NOT_EXECUTABLE_ELF
}
