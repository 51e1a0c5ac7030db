/*
 * Drives the home-screen widget from JSON that the home_widget plugin keeps in SharedPreferences.
 * onUpdate turns the "widget_data" array into three parallel lists and an update-time label.
 * updateWidgets then puts those lists into each widget's service intent and wires up a refresh
 * button and a per-widget broadcast template for row taps. A tapped row comes back through
 * onReceive, which opens MainActivity with the item ID as its data URI. Enabling the widget,
 * disabling it and finding no stored data each send a widget event named by a URI.
 */
package selronix.jp.appl.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetProvider
import selronix.jp.appl.MainActivity
import selronix.jp.appl.R
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import widgetintent.ActivityLaunchIntent
import widgetintent.WidgetEventIntent

open class MAIAppWidgetProvider : HomeWidgetProvider() {
    override fun onEnabled(context: Context) {
        WidgetEventIntent.create(context, Uri.parse("created_appwidget")).send()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {

        val midashiList = ArrayList<String>()
        val newsItemIdList = ArrayList<String>()
        val thumbnailList = ArrayList<String>()
        var updateTime = ""

        // Each JSON object must contain news_item_id and midashi, or getString throws
        // JSONException. A missing thumbnail becomes an empty string, which the factory shows as
        // the placeholder.
        widgetData.getString("widget_data", null)?.let {
            val json = JSONArray(it)
            (0 until json.length()).map {
                json.getJSONObject(it)
            }.forEach {
                newsItemIdList.add(it.getString("news_item_id"))
                midashiList.add(it.getString("midashi"))
                thumbnailList.add(it.optString("thumbnail", ""))
            }
            // The time is taken when the data is read, and hours are not zero-padded, so 9:05
            // gives "9:05" followed by the suffix.
            val sdf = SimpleDateFormat("H:mm")
            updateTime = "${sdf.format(Date())}更新"
        }?: kotlin.run {
             WidgetEventIntent.create(context, Uri.parse("update")).send()
        }
        updateWidgets(context, appWidgetManager, appWidgetIds, midashiList, newsItemIdList, thumbnailList, updateTime)
    }
    
    fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, ids: IntArray,
                      midashiList : ArrayList<String>?, newsItemIdList : ArrayList<String>?, thumbnailList : ArrayList<String>?, updateTime : String?){

        // Random data makes the service intent distinct, so the list is rebuilt
        val uuid = UUID.randomUUID().hashCode()
        for (widgetId in ids) {
            // Create widget
            val views = RemoteViews(context.packageName, R.layout.app_widget).apply {
                val svcIntent = Intent(context, AppWidgetService::class.java).apply {
                    // Add the app widget ID to the intent extras.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // Intent equality compares action, data, type, component and categories but
                    // not extras. Without this unique content URI, the service could return the
                    // existing factory that still holds the old lists.
                    data = Uri.fromParts(ContentResolver.SCHEME_CONTENT,uuid.toString(),null)
                    putStringArrayListExtra(AppWidgetService.EXTRA_MIDASHI_LIST, midashiList)
                    putStringArrayListExtra(AppWidgetService.EXTRA_NEWS_ITEM_ID_LIST, newsItemIdList)
                    putStringArrayListExtra(AppWidgetService.EXTRA_THUMBNAIL_LIST, thumbnailList)
                }

                setViewVisibility(R.id.upload_button, View.VISIBLE)
                setRemoteAdapter(R.id.widget_list_view, svcIntent)
                setTextViewText(R.id.app_widget_update_time_text, updateTime)
                // A tap on the refresh button sends the same update event that is used when no
                // data is stored.
                val updatePendingIntent =
                        WidgetEventIntent.create(context, Uri.parse("update"))
                setOnClickPendingIntent(R.id.upload_button, updatePendingIntent)

                val clickIntent = Intent(context, MAIAppWidgetProvider::class.java).apply {
                    action = ACTION_ITEM_CLICK
                }

                // On Android 12 and later, the template must be mutable so that each row's fill-in
                // intent can add its item ID. FLAG_UPDATE_CURRENT keeps the latest extras.
                val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

                // Using the widget ID as the request code gives each widget its own PendingIntent
                // instead of one shared across all widgets.
                val clickPendingIntent = PendingIntent.getBroadcast(context, widgetId, clickIntent, flag)
                setPendingIntentTemplate(R.id.widget_list_view, clickPendingIntent)
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onDisabled(context: Context) {
        WidgetEventIntent.create(context, Uri.parse("deleted_appwidget")).send()
    }

    /**
     * Only item-click broadcasts are handled here. Every intent, including these, is still passed
     * to super, so standard widget actions still reach onUpdate and the other callbacks.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if(intent != null) {
            if (intent.action == ACTION_ITEM_CLICK) {
                val clickedId = intent.getStringExtra(NEW_ITEM_ID)
                // If the extra is missing, toString turns null into the URI text "null", and the
                // activity still launches.
                val url = Uri.parse(clickedId.toString())
                ActivityLaunchIntent.create(context, MainActivity::class.java, url).send()
            }
        }
        super.onReceive(context, intent)
    }

    
    companion object {
        /**
         * This key is public because the factory stores each row's item ID under it. The action
         * stays private because only this class builds and matches it.
         */
        const val NEW_ITEM_ID = "selronix.jp.appl.MAIAppWidgetProvider.NEW_ITEM_ID"
        private const val ACTION_ITEM_CLICK = "selronix.jp.appl.MAIAppWidgetProvider.ACTION_ITEM_CLICK"
    }

}
