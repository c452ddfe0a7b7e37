/*
 * Runs the view model against the installed guest for three jobs: starting and stopping the
 * environment with its foreground notification and wake lock, driving terminal sessions through
 * the PTY, and serving SSH on LinuxEnvironmentService.SSH_PORT. The guest is installed before each
 * test and the environment stopped after it. Screen checks poll a session's text for up to 60
 * seconds, and on timeout they append that text to the error.
 */
package dev.galdefen.linuxenv

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import dev.galdefen.core.linux.terminal.TerminalSession
import dev.galdefen.linuxenv.service.LinuxEnvironmentService
import dev.galdefen.linuxenv.ui.NavTab
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** J3-J5 in the debootstrapped guest, through the view model, the service, PRoot and the PTY. */
@RunWith(RobolectricTestRunner::class)
class GuestJobsTest {

    @Before
    fun installGuest() = TestHost.installGuest()

    /** A failed test must not leave sshd or a shell running for the next one. */
    @After
    fun stopEnvironment() = TestHost.service.stopEnvironment()

    private fun TerminalSession.screen() = TestHost.screen(this)

    /**
     * Rethrows the timeout with the whole screen appended, so a failure shows what the shell
     * printed.
     */
    private fun TerminalSession.awaitScreen(text: String) = try {
        TestHost.await("\"$text\" on screen", 60_000) { text in screen() }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; the screen:\n${screen()}")
    }

    @Test
    fun startAndStopTheEnvironment() {
        val vm = TestHost.viewModel()
        vm.startLinuxAndOpenTerminal()
        TestHost.await("a session") { vm.sessions.value.isNotEmpty() }
        assertEquals(NavTab.TERMINAL, vm.selectedTab.value)
        assertTrue(vm.environmentRunning.value)
        val notification = shadowOf(TestHost.service).lastForegroundNotification
        // The foreground notification must carry exactly one action, titled Stop Linux.
        assertEquals("Stop Linux", notification.actions.single().title)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        vm.stopLinuxEnvironment()
        TestHost.idle()
        assertTrue(vm.sessions.value.isEmpty())
        assertFalse(vm.environmentRunning.value)
        assertTrue(shadowOf(TestHost.service).isForegroundStopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("Linux environment stopped.", vm.statusBanner.value)
    }

    @Test
    fun terminalRunsTheGuestShell() {
        val vm = TestHost.viewModel()
        vm.createTerminalSession()
        TestHost.await("a session") { vm.sessions.value.isNotEmpty() }
        val session = vm.sessions.value.single()
        // The quotes split hello in the typed line, so only the shell's output can show "hello"
        // joined.
        session.writeText("echo \"hel\"lo; cat /etc/debian_version\r")
        session.awaitScreen("hello")
        // Colours and the window title reach the emulator's snapshot.
        session.writeText("printf '\\033]0;guest-title\\007\\033[31mRED\\033[0m\\n'\r")
        // The echoed command line holds "RED" too, and the title is set before the snapshot is published.
        fun red() = session.snapshot.value.visibleLines.flatMap { it.cells }.firstOrNull { it.text == "R" && it.fg != -1 }
        TestHost.await("red text") { red() != null }
        TestHost.await("title") { session.title.value == "guest-title" }
        // SGR 31 is expected to reach the cell as colour 1.
        assertEquals(1, red()!!.fg)
        // CTRL+C interrupts a running command.
        session.writeText("sleep 60; echo slept\r")
        // The half-second pause gives sleep time to start before the interrupt.
        Thread.sleep(500)
        session.sendInterrupt()
        session.awaitScreen("^C")
        // Typed key by key, as the keyboard does: the keys must reach the shell in order.
        "echo after-\"interrupt\"\r".forEach { session.writeText("$it") }
        session.awaitScreen("after-interrupt")
        // The interrupt must end the whole command list, so "slept" never appears as a line.
        assertFalse(session.screen().lines().any { it.trim() == "slept" })

        vm.createTerminalSession()
        TestHost.await("second tab") { vm.sessions.value.size == 2 }
        vm.selectSession(session.id)
        assertEquals(session.id, vm.activeSessionId.value)
        // Closing the active session must make the remaining one active.
        vm.closeSession(session.id)
        TestHost.idle()
        assertEquals(1, vm.sessions.value.size)
        assertEquals(vm.sessions.value.single().id, vm.activeSessionId.value)

        vm.sessions.value.single().writeText("exit 3\r")
        TestHost.await("exit") { vm.sessions.value.single().exitCode.value == 3 }
        vm.stopLinuxEnvironment()
    }

    @Test
    fun sshServerOnPort2222() {
        val vm = TestHost.viewModel()
        vm.startSshServer()
        // Waits up to 180 s for both the running flag and a TCP connect to succeed on the port.
        TestHost.await("sshd", 180_000) { vm.sshRunning.value && runCatching { Socket("127.0.0.1", LinuxEnvironmentService.SSH_PORT).close() }.isSuccess }
        val session = JSch().getSession("root", "127.0.0.1", LinuxEnvironmentService.SSH_PORT).apply {
            setPassword("root")
            // Host-key checking is turned off so the guest's freshly made key is accepted.
            setConfig("StrictHostKeyChecking", "no")
            connect(30_000)
        }
        val channel = session.openChannel("exec") as ChannelExec
        channel.setCommand("echo logged-in-as-$(id -un)")
        // The stream is taken before the channel connects, so the command's first line is already
        // being buffered.
        val output = channel.inputStream
        channel.connect()
        assertEquals("logged-in-as-root", output.bufferedReader().readLine())
        session.disconnect()

        vm.stopSshServer()
        TestHost.idle()
        assertFalse(vm.sshRunning.value)
        // Polls until a connect to the port fails, which shows that sshd has really exited.
        TestHost.await("port closed") { runCatching { Socket("127.0.0.1", LinuxEnvironmentService.SSH_PORT).close() }.isFailure }
    }
}
