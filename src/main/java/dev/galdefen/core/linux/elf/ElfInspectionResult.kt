/*
 * Holds what inspecting one file yields: ELF header fields, the interpreter, needed and missing
 * libraries, an ElfAbiType classification, a Debian-compatibility flag and a diagnostic message.
 */
package dev.galdefen.core.linux.elf

data class ElfInspectionResult(
    val path: String,
    val isElf: Boolean,
    val is64Bit: Boolean,
    val isLittleEndian: Boolean,
    val machineCode: Int,
    val machineName: String,
    val elfType: Int,
    val interpreterPath: String?,
    val dependencies: List<String>,
    val missingLibraries: List<String>,
    val abiType: ElfAbiType,
    val isDebianCompatible: Boolean,
    val diagnosticMessage: String
)
