// Stand-in for the plug-in's widget event intent: a broadcast to this app that carries the event's
// URI as its data, for the app's Flutter side to answer.
package widgetintent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object WidgetEventIntent {
    fun create(context: Context, uri: Uri): PendingIntent {
        val intent = Intent(WidgetEventIntent::class.java.name, uri).setPackage(context.packageName)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
