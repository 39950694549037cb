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
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app as a fresh install does, with the API stand-in
 * running, prints the texts on the screen and saves a screenshot. Run only when named
 * (-Dtest=StartApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        launch(agreed = false)
        waitForText("同意并继续")
        println("== Texts on the screen ==")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val file = File("target/screenshots/start.png").absoluteFile
        file.parentFile.mkdirs()
        scenario!!.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            // Dialogs are windows of their own: each root is drawn where its gravity places it.
            val windows = WindowManagerGlobal.getInstance()
            windows.viewRootNames.forEach { name ->
                val view = windows.getRootView(name)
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

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
