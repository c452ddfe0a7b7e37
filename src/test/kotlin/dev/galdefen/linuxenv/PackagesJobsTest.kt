/*
 * Runs the Packages tab's apt and dpkg jobs through MainViewModel in the installed guest. It
 * lists, searches and shows installed packages, then builds a local .deb with the host's dpkg-deb
 * and installs, opens, removes, purges and autoremoves it. Last, it parses output from fake
 * dpkg-query, apt-cache and apt-get scripts written over the real ones. Jobs report through
 * aptBusy, statusBanner and aptLogs, so each wait requires aptBusy off as well as the expected
 * banner or list. The environment is stopped after each test.
 */
package dev.galdefen.linuxenv

import dev.galdefen.core.linux.apt.AptPackageInfo
import dev.galdefen.linuxenv.ui.MainViewModel
import dev.galdefen.linuxenv.ui.NavTab
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10-J12: the Packages tab's jobs through MainViewModel in the debootstrapped guest (offline only). */
@RunWith(RobolectricTestRunner::class)
class PackagesJobsTest {
    private val rootfs get() = TestHost.app.rootfsManager.getRootfsDir()
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        TestHost.installGuest()
        vm = TestHost.viewModel()
    }

    @After
    fun stopEnvironment() = TestHost.service.stopEnvironment()

    private fun installed(name: String) = vm.installedPackages.value.firstOrNull { it.name == name }

    /** Waits for [banner] with aptBusy off; a failure shows the banner and the log. */
    private fun awaitBanner(banner: String) = try {
        // Requiring aptBusy off keeps a matching banner from counting while the job's follow-up
        // refresh is still running.
        TestHost.await(banner) { !vm.aptBusy.value && vm.statusBanner.value == banner }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; banner: ${vm.statusBanner.value}; log:\n${vm.aptLogs.value.joinToString("\n")}")
    }

    @Test
    fun listSearchAndDetails() {
        vm.refreshInstalledPackages()
        TestHost.await("installed list") { !vm.aptBusy.value && installed("openssh-server") != null }
        // Only checks that bash's version begins with a digit.
        assertTrue(installed("bash")!!.version.matches(Regex("\\d.*")))
        assertTrue(installed("openssh-server")!!.run { isInstalled && version.isNotEmpty() && summary.isNotEmpty() })

        vm.searchAptPackages("openssh-server")
        TestHost.await("search") { !vm.aptBusy.value && vm.searchPackages.value.isNotEmpty() }
        assertTrue(vm.searchPackages.value.first { it.name == "openssh-server" }.isInstalled)

        vm.showAptPackageDetails("bash")
        TestHost.await("details") { vm.packageDetails.value != null }
        assertEquals("bash", vm.packageDetails.value!!.first)
        assertTrue(vm.packageDetails.value!!.second.contains("Package: bash"))
    }

    @Test
    fun installOpenRemovePurgeALocalDeb() {
        // The temp folder is made readable and enterable by all users.
        val src = Files.createTempDirectory("deb").toFile().apply { setReadable(true, false); setExecutable(true, false) }
        fun put(path: String, text: String) = File(src, path).apply { parentFile!!.mkdirs(); writeText(text) }
        put("DEBIAN/control", "Package: galdefen-hello\nVersion: 1.0\nArchitecture: all\nMaintainer: t <t@t>\nDescription: says hello\n")
        // Listing the config as a conffile is what makes remove keep it and purge delete it.
        put("DEBIAN/conffiles", "/etc/galdefen-hello.conf\n")
        put("etc/galdefen-hello.conf", "x\n")
        put("usr/bin/galdefen-hello", "#!/bin/sh\necho hello-from-\"galdefen\"\n").setExecutable(true, false)
        // --root-owner-group packs the files as owned by root, and the .deb is written straight
        // into the guest's /root.
        val deb = ProcessBuilder("dpkg-deb", "--root-owner-group", "--build", src.path, File(rootfs, "root/galdefen-hello.deb").path)
            .inheritIO().start()
        assertEquals(0, deb.waitFor())

        vm.runDpkgInstallDeb("/root/galdefen-hello.deb")
        awaitBanner("dpkg -i /root/galdefen-hello.deb succeeded")
        assertTrue(vm.aptLogs.value.contains("Setting up galdefen-hello (1.0) ..."))
        TestHost.await("listed") { !vm.aptBusy.value && installed("galdefen-hello") != null }
        assertEquals(AptPackageInfo("galdefen-hello", "1.0", 0, true, "says hello"), installed("galdefen-hello"))

        // J12: "Open" runs the installed package in a new terminal tab.
        vm.openPackageInLinkLevel(installed("galdefen-hello")!!)
        assertEquals(NavTab.TERMINAL, vm.selectedTab.value)
        TestHost.await("a session") { vm.sessions.value.isNotEmpty() }
        val session = vm.sessions.value.single()
        TestHost.await("output on screen", 60_000) { "hello-from-galdefen" in TestHost.screen(session) }

        // Remove keeps the conffile, so dpkg-query still shows the package in state "rc": not listed.
        vm.runAptRemove("galdefen-hello")
        awaitBanner("apt-get remove galdefen-hello succeeded")
        // Requiring a non-empty list skips the moment when the list may be empty during a refresh.
        TestHost.await("unlisted") { !vm.aptBusy.value && vm.installedPackages.value.isNotEmpty() && installed("galdefen-hello") == null }
        assertTrue(File(rootfs, "etc/galdefen-hello.conf").exists())
        vm.runAptRemove("galdefen-hello", purge = true)
        awaitBanner("apt-get purge galdefen-hello succeeded")
        assertFalse(File(rootfs, "etc/galdefen-hello.conf").exists())
        TestHost.await("refresh") { !vm.aptBusy.value }
        vm.runAptAutoremove()
        awaitBanner("apt-get autoremove succeeded")
        src.deleteRecursively()
    }

    @Test
    fun parsingFilteringAndNameRules() {
        // delete drops any existing file or link first, so the script cannot overwrite what a link
        // points to.
        fun fake(name: String, body: String) =
            File(rootfs, "usr/bin/$name").apply { delete(); writeText("#!/bin/sh\n$body\n"); setExecutable(true, false) }
        // Partial output on a non-zero exit is still parsed.
        fake("dpkg-query", "printf 'b\\t2.0\\t7\\tii \\tBee\\nshort\\t1.0\\tii\\na\\t1.0\\tx\\tii \\nrc\\t1\\t5\\trc \\tgone\\nhalf\\t1\\t5\\tiU \\th\\n'; exit 1")
        // Each apt call appends its arguments to the guest's /tmp/apt-calls, which shows later
        // which calls ran.
        val calls = "echo \"\$*\" >> /tmp/apt-calls"
        // Prints the a line, then 200 pairs of a no-dash line and "p<i> - d". The expected 150
        // results are a plus p0..p148, so the no-dash lines are skipped and the list stops at 150.
        fake("apt-cache", "$calls\necho 'a - the installed one'\ni=0; while [ \$i -lt 200 ]; do echo no-dash; echo \"p\$i - d\"; i=\$((i+1)); done")
        fake("apt-get", calls)

        vm.refreshInstalledPackages()
        TestHost.await("installed list") { !vm.aptBusy.value && vm.installedPackages.value.isNotEmpty() }
        assertEquals(listOf(AptPackageInfo("a", "1.0", 0, true, ""), AptPackageInfo("b", "2.0", 7, true, "Bee")), vm.installedPackages.value)

        // The calls file shows this query reaching apt-cache as "search libssl", with spaces and
        // punctuation removed.
        vm.searchAptPackages(" lib ssl! ")
        TestHost.await("search") { !vm.aptBusy.value && vm.searchPackages.value.isNotEmpty() }
        val found = vm.searchPackages.value
        assertEquals(150, found.size)
        assertEquals(AptPackageInfo("a", isInstalled = true, summary = "the installed one"), found.first())
        assertEquals("p148", found.last().name)
        // A query with nothing searchable left runs no apt-cache.
        vm.searchAptPackages("!?")
        TestHost.await("empty search") { !vm.aptBusy.value && vm.searchPackages.value.isEmpty() }

        vm.showAptPackageDetails("bash;id")
        TestHost.await("refused details") { vm.statusBanner.value == "Invalid package name" }
        // The fake apt-get would succeed, so "failed (exit 1)" shows that the invalid names were
        // refused before anything ran.
        vm.runAptInstall("\$(id)")
        awaitBanner("apt-get install \$(id) failed (exit 1)")
        vm.runAptRemove("a b", purge = true)
        awaitBanner("apt-get purge a b failed (exit 1)")
        // Only the one search was logged, so the empty query, the details lookup and the two
        // refused names ran no apt tool.
        assertEquals("search libssl\n", File(rootfs, "tmp/apt-calls").readText())
    }
}
