// Stand-in for composegl's GL window and renderer: a Swing frame that runs a UiTree on a timer,
// paints it through Java2D and forwards the mouse and typed characters.
package dev.ixrotix.composegl.host

import androidx.compose.runtime.Composable
import dev.ixrotix.composegl.ui.geometry.Rect
import dev.ixrotix.composegl.ui.graphics.*
import dev.ixrotix.composegl.ui.node.UiTree
import java.awt.*
import java.awt.event.*
import javax.swing.*

/** Opens a [width] by [height] window titled [title] showing [content]. */
public fun runWindow(title: String, width: Int, height: Int, content: @Composable () -> Unit): Unit = SwingUtilities.invokeLater {
    val tree = UiTree().apply { setContent(content) }
    val view = object : JComponent() {
        override fun paintComponent(g: Graphics) = with(g as Graphics2D) {
            fun use(colour: Colour) = setColor(Color(colour.argb.toInt(), true))
            // Monospace glyphs are 0.6 em wide.
            font = Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(UiFont.advance / 0.6f)
            tree.draw(object : UiCanvas {
                override fun rect(rect: Rect, colour: Colour) = use(colour).also { fill(rect.shape()) }
                override fun border(rect: Rect, colour: Colour, strokeWidth: Float) = use(colour).also {
                    stroke = BasicStroke(strokeWidth)
                    draw(Rect(rect.left, rect.top, rect.right - strokeWidth, rect.bottom - strokeWidth).shape())
                }
                override fun text(text: String, x: Float, baseline: Float, colour: Colour) = use(colour).also { drawString(text, x, baseline) }
            })
        }
    }
    val mouse = object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) = tree.press(e.x.toFloat(), e.y.toFloat()).also { view.requestFocusInWindow() }
        override fun mouseDragged(e: MouseEvent) = tree.drag(e.x.toFloat(), e.y.toFloat())
        override fun mouseReleased(e: MouseEvent) = tree.release(e.x.toFloat(), e.y.toFloat())
    }
    view.addMouseListener(mouse)
    view.addMouseMotionListener(mouse)
    view.addKeyListener(object : KeyAdapter() {
        override fun keyTyped(e: KeyEvent) = e.keyChar.let { if (it == '\n' || it == '\b' || !it.isISOControl()) tree.type(it) }
    })
    view.isFocusable = true
    view.preferredSize = Dimension(width, height)
    val start = System.nanoTime()
    Timer(16) {
        tree.frame(System.nanoTime() - start, view.width.toFloat(), view.height.toFloat())
        view.repaint()
    }.start()
    JFrame(title).apply {
        defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        add(view)
        contentPane.background = Color(0x101214)
        pack()
        isVisible = true
    }
}

private fun Rect.shape() = java.awt.geom.Rectangle2D.Float(left, top, width, height)
