package com.renmetor.bczh

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.renmetor.bczh.deltaforce.WeaponsListViewModel
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app as a fresh install does, with the API stand-in
 * running, prints the texts on the screen and saves a screenshot; then agrees to the privacy terms
 * and does the same for the shell. Run only when named (-Dtest=StartApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        launch(agreed = false)
        waitForText("同意并继续")
        capture("start")
        // Then on, as the user agrees: the shell loads its config and the first tab from the API.
        compose.onNodeWithText("同意并继续").performClick()
        waitForText("军械库")
        val weapons = ViewModelProvider(activity())[WeaponsListViewModel::class.java]
        compose.waitUntil(15_000) { weapons.uiState.value.items.isNotEmpty() }
        capture("shell")
    }

    /** Prints the texts of every window and draws them into target/screenshots/<name>.png. */
    private fun capture(name: String) {
        println("== Texts on the screen ==")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it, it.boundsInWindow) }
        val file = File("target/screenshots/$name.png").absoluteFile
        file.parentFile.mkdirs()
        scenario!!.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            // Dialogs are windows of their own: each root is drawn where its gravity places it.
            val windows = WindowManagerGlobal.getInstance()
            windows.viewRootNames.forEach { rootName ->
                val view = windows.getRootView(rootName)
                val at = Rect()
                val gravity = (view.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.NO_GRAVITY
                Gravity.apply(gravity, view.width, view.height, Rect(0, 0, root.width, root.height), at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: $file ==")
    }

    /** Texts of nodes inside the window: the pager also lays out the tabs beside the shown one. */
    private fun printTexts(node: SemanticsNode, window: androidx.compose.ui.geometry.Rect) {
        if (!node.boundsInWindow.overlaps(window)) return
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it, window) }
    }
}
