/*
 * Starts MainActivity under Robolectric with native graphics on a 411x891 dp xxhdpi screen and
 * checks that it binds one service. It then selects each NavTab through the view model and checks
 * that every tab label is among the Compose texts. It draws the decor view into a PNG named after
 * that tab. Last, it returns to HOME and looks for a text holding Download. screenTexts walks the
 * view tree to each Compose root and gathers the unmerged Text semantics.
 */
package dev.galdefen.linuxenv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import dev.galdefen.linuxenv.ui.NavTab
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J0: the app starts in its host. This is also the README's start command: it saves a PNG of the
 * screen for each tab under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {

    @Test
    fun startsWithEveryTabAndSavesScreenshots() {
        TestHost.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        // One bound service connection is expected once the activity is set up and the host has
        // idled.
        assertEquals(1, shadowOf(TestHost.app).boundServiceConnections.size)

        for (tab in NavTab.entries) {
            activity.viewModel.selectTab(tab)
            TestHost.idle()
            val texts = screenTexts(activity.window.decorView)
            NavTab.entries.forEach { assertTrue("${it.label} in the bar on $tab", it.label in texts) }
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. At xxhdpi (3x) on a 411 dp wide
            // screen, that is about 1233 pixels across.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The lowercased enum name gives the file name, so HOME is saved as home.png. mkdirs
            // creates target/screenshots on first use, and a later run overwrites the files.
            val out = File("target/screenshots/${tab.name.lowercase()}.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        activity.viewModel.selectTab(NavTab.HOME)
        TestHost.idle()
        assertTrue(screenTexts(activity.window.decorView).any { "Download" in it })
    }

    companion object {
        /** Every text that Compose shows under [view]. */
        fun screenTexts(view: View): List<String> = when (view) {
            is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
