// Stand-in for the home_widget plug-in's HomeWidgetProvider, written from its callers: an
// AppWidgetProvider that hands the widget data the app stores to a four-argument onUpdate.
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        onUpdate(context, appWidgetManager, appWidgetIds, context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))
    }

    abstract fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences)

    /**
     * The real plug-in keeps this file name in HomeWidgetPlugin, as "HomeWidgetPreferences", not
     * here.
     */
    companion object {
        /** The SharedPreferences file that the app writes the widget's data to. */
        const val PREFERENCES = "home_widget"
    }
}
