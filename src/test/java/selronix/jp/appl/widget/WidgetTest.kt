/*
 * Checks the widget end to end through Host. The cases cover headlines and the update-time label,
 * item ids and the thumbnail fallback, the events sent on placing, refreshing and removing, and
 * the activity a tapped row starts. Each test builds its own Host from JSON stored as widget data.
 */
package selronix.jp.appl.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import selronix.jp.appl.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val twoItems = """[{"news_item_id":"n1","midashi":"First"},{"news_item_id":"n2","midashi":"Second"}]"""

    @Test
    fun showsHeadlinesAndUpdateTime() {
        val host = Host(twoItems)
        // The label must be a one- or two-digit hour and two-digit minute followed by 更新; the
        // actual text is the failure message.
        assertTrue(host.updateTime, host.updateTime.matches(Regex("\\d{1,2}:\\d\\d更新")))
        assertEquals(listOf("First", "Second"), host.rows().map(host::headline))
    }

    @Test
    fun rowsCarryItemIdAndThumbnailLoadedOrPlaceholder() {
        val png = File.createTempFile("thumb", ".png").apply { deleteOnExit() }
        // A 3 by 2 image, so a row whose thumbnail loads reports 3x2.
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png)
        // Row b has an empty thumbnail and row c points at a file that does not exist, so both
        // must fall back to the placeholder.
        val host = Host(
            """[{"news_item_id":"a","midashi":"Loaded","thumbnail":"${png.toURI()}"},
               {"news_item_id":"b","midashi":"Empty","thumbnail":""},
               {"news_item_id":"c","midashi":"Failed","thumbnail":"${png.toURI()}x"}]"""
        )
        val rows = host.rows()
        assertEquals(listOf("Loaded", "Empty", "Failed"), rows.map(host::headline))
        assertEquals(listOf("a", "b", "c"), rows.map(host::itemId))
        assertEquals(listOf("3x2", "placeholder", "placeholder"), rows.map(host::thumbnail))
    }

    @Test
    fun noDataAsksForUpdateAndDrawsNoRows() {
        val host = Host(null)
        // With no stored data, placing the widget leaves created_appwidget and then update, and
        // draws an empty time and no rows.
        assertEquals(listOf("created_appwidget", "update"), host.events())
        assertEquals("", host.updateTime)
        assertEquals(0, host.rows().size)
    }

    @Test
    fun refreshButtonSendsUpdate() {
        val host = Host(twoItems)
        host.refresh()
        // Refresh adds only update after created_appwidget.
        assertEquals(listOf("created_appwidget", "update"), host.events())
    }

    @Test
    fun tapOnRowOpensMainActivityAtItem() {
        val host = Host(twoItems)
        val started = host.tap(host.rows()[1])!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("n2", started.dataString)
    }

    @Test
    fun placingAndRemovingSendEvents() {
        val host = Host(twoItems)
        host.remove()
        // Removal adds deleted_appwidget.
        assertEquals(listOf("created_appwidget", "deleted_appwidget"), host.events())
    }
}
