package dev.galdefen.core.linux.elf

/**
 * Keeps raw header numbers (machine, elfType) alongside derived labels and the Debian arm64
 * compatibility verdict.
 */
data class ElfInspectionResult(
    val filePath: String,
    val isElf: Boolean,
    val is64Bit: Boolean,
    val isLittleEndian: Boolean,
    val machine: Int,
    val machineName: String,
    val elfType: Int,
    val interpreter: String?,
    val neededLibraries: List<String>,
    val missingLibraries: List<String>,
    val abiType: ElfAbiType,
    val isCompatibleWithDebianArm64: Boolean,
    val diagnosticMessage: String
)
