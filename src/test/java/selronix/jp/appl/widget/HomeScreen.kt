/*
 * Drives one Host through a widget's whole life and prints what each step shows: the update time,
 * then each row's headline, item id and thumbnail, then a refresh click, an optional tap on row
 * widget.tap, removal, and the event URIs the widget broadcast.
 */
package selronix.jp.appl.widget

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the widget on Robolectric's home screen and prints what a person would see:
 * mvn -q test -Dtest=HomeScreen [-Dwidget.data=FILE] [-Dwidget.tap=N]
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    @Test
    fun start() {
        val host = Host(System.getProperty("widget.data")?.let { File(it).readText() })
        println("update time: ${host.updateTime}")
        val rows = host.rows()
        rows.forEachIndexed { n, row ->
            println("row $n: ${host.headline(row)} | id ${host.itemId(row)} | thumbnail ${host.thumbnail(row)}")
        }
        host.refresh()
        // The rows were read before refresh, so the tap sends that earlier row's fill-in intent;
        // an index past the last row throws.
        System.getProperty("widget.tap")?.toInt()?.let { n ->
            val started = host.tap(rows[n])
            println("tap row $n: started ${started?.component?.className} with data ${started?.data}")
        }
        host.remove()
        host.events().forEach { println("event: $it") }
    }
}
