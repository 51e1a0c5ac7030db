/*
 * Places the app's widget in Robolectric as a launcher would, then reads it back and acts on it.
 * The init block first stores the optional JSON in the plug-in's preferences, so the first update
 * already sees it. It then finds the package's one update receiver and has the shadow
 * AppWidgetManager create the widget from R.layout.app_widget. The getters fetch the widget's
 * views anew on each call because every update rebuilds them. rows() binds the list's
 * RemoteViewsService and inflates its factory's rows for the row helpers. refresh, tap and remove
 * each drain the main looper so that broadcasts and updates finish before anything is read.
 */
package selronix.jp.appl.widget

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import es.antonborri.home_widget.HomeWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import selronix.jp.appl.R
import widgetintent.WidgetEventIntent
import java.util.concurrent.Executors

/** The home screen's part for HomeScreen and the tests: places the manifest's widget and uses it. */
class Host(widgetData: String?) {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(context))
    private val provider: ComponentName
    private val widgetId: Int

    init {
        widgetData?.let {
            context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("widget_data", it).commit()
        }
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
        // single() throws unless exactly one receiver in this package answers
        // ACTION_APPWIDGET_UPDATE.
        val receiver = context.packageManager.queryBroadcastReceivers(update, 0).single().activityInfo
        provider = ComponentName(context, receiver.name)
        // With views rebuilt on every update, a View read before refresh() is stale afterwards, so
        // view and list are getters rather than stored fields.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        @Suppress("UNCHECKED_CAST")
        widgetId = manager.createWidget(Class.forName(receiver.name) as Class<AppWidgetProvider>, R.layout.app_widget)
        // Runs the placement's broadcasts and posted work, so each caller starts from the first
        // drawn widget.
        idle()
    }

    private val view get() = manager.getViewFor(widgetId)
    private val list get() = view.findViewById<ListView>(R.id.widget_list_view)!!
    val updateTime get() = view.findViewById<TextView>(R.id.app_widget_update_time_text)!!.text.toString()

    /** The list's rows, made on a worker thread as on Android's binder thread. */
    fun rows(): List<View> {
        // The adapter keeps the service intent that the provider passed to setRemoteAdapter.
        val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        val service = context.packageManager.resolveService(intent, 0)!!.serviceInfo
        // Android binds a RemoteViewsService only when BIND_REMOTEVIEWS guards it, so a service
        // without that permission fails here instead of drawing rows that a device would never
        // show.
        check(service.permission == Manifest.permission.BIND_REMOTEVIEWS) { "Android binds no ${service.name}" }
        @Suppress("UNCHECKED_CAST")
        val binder = Robolectric.buildService(Class.forName(service.name) as Class<Service>, intent).create().get().onBind(intent)
        val factory = IRemoteViewsFactory.Stub.asInterface(binder)
        // The factory is called on a separate thread, as Android calls it off the main thread;
        // get() blocks until all rows are made, and a count of 0 gives an empty list.
        val rows = Executors.newSingleThreadExecutor().submit<List<RemoteViews>> {
            (0 until factory.count).map { factory.getViewAt(it) }
        }.get()
        // apply inflates each RemoteViews into a real View, with a throwaway FrameLayout as its
        // parent.
        return rows.map { it.apply(context, FrameLayout(context)) }
    }

    fun headline(row: View) = row.findViewById<TextView>(R.id.midashiText)!!.text.toString()

    /**
     * The item id is read from the fill-in intent, the same intent a tap sends, not from a view.
     */
    fun itemId(row: View) = fillIn(row).getStringExtra(MAIAppWidgetProvider.NEW_ITEM_ID)

    /** "placeholder", or the loaded bitmap's width x height. */
    fun thumbnail(row: View): String {
        val image = row.findViewById<ImageView>(R.id.thumbnailImage)!!.drawable as BitmapDrawable
        // Robolectric's shadow records the resource a bitmap was decoded from, so the placeholder
        // drawable is recognized by its id; any other bitmap reports its size, for example 3x2.
        return if (shadowOf(image.bitmap).createdFromResId == R.drawable.img_placeholder) "placeholder"
        else "${image.bitmap.width}x${image.bitmap.height}"
    }

    fun refresh() {
        // The click sends the button's PendingIntent, and idle() then lets its broadcast and any
        // update run.
        view.findViewById<View>(R.id.upload_button)!!.performClick()
        idle()
    }

    /** Sends the list's template with the row's fill-in intent, as Android does; returns the started activity. */
    fun tap(row: View): Intent? {
        (list.tag as PendingIntent).send(context, 0, fillIn(row))
        // Without idling, the PendingIntent would not have started the activity yet;
        // nextStartedActivity removes the intent it returns and gives null when none was started.
        idle()
        return shadowOf(context).nextStartedActivity
    }

    /** Removes the last widget, as Android tells its provider. */
    fun remove() {
        // DELETED comes before DISABLED, the order Android uses when the last widget is removed.
        for (action in listOf(AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            context.sendBroadcast(Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        }
        idle()
    }

    /** The URIs of the events that the widget sent, in order. */
    fun events() = shadowOf(context).broadcastIntents.filter { it.action == WidgetEventIntent::class.java.name }.map { it.dataString }

    /**
     * setOnClickFillInIntent leaves a RemoteResponse in this tag; the first half of its
     * launch-options pair is the fill-in Intent.
     */
    private fun fillIn(row: View) =
        (row.getTag(com.android.internal.R.id.fillInIntent) as RemoteViews.RemoteResponse).getLaunchOptions(row).first

    private fun idle() = ShadowLooper.idleMainLooper()
}
