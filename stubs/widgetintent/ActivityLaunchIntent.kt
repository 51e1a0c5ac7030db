// Stand-in for the plug-in's activity launch intent: starts an activity with a URI as its data.
package widgetintent

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object ActivityLaunchIntent {
    fun <T : Activity> create(context: Context, activityClass: Class<T>, uri: Uri): PendingIntent {
        val intent = Intent(context, activityClass).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
