/*
 * Feeds the widget's scrolling news list. The service gives each list view a factory built from
 * the intent that bound it. The factory reads three parallel string lists from the intent extras
 * once, when it is constructed: headlines, item IDs and thumbnail URLs. Each row shows the
 * headline at its index, gets a fill-in intent carrying the item ID at the same index, and shows a
 * thumbnail loaded synchronously with Glide or the placeholder. The data changes only when a new
 * intent creates a new factory, because onDataSetChanged reloads nothing.
 */
package selronix.jp.appl.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import selronix.jp.appl.R
import java.util.concurrent.ExecutionException

class AppWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetViewFactory(this.applicationContext, intent)
    }

    private class WidgetViewFactory(private val context: Context, intent: Intent) :
        RemoteViewsFactory {
        /**
         * Headline texts. The size of this list is the row count, so the ID and thumbnail lists
         * must be at least as long, and index i in all three describes one item.
         */
        private var midashiList: ArrayList<String>? = null
        private var newsItemIdList: ArrayList<String>? = null
        private var thumbnailList: ArrayList<String>? = null
        private val bitmapCache: MutableMap<String, Bitmap> = mutableMapOf()

        init {
            this.midashiList =
                intent.getStringArrayListExtra(AppWidgetService.EXTRA_MIDASHI_LIST)
            this.newsItemIdList =
                intent.getStringArrayListExtra(AppWidgetService.EXTRA_NEWS_ITEM_ID_LIST)
            this.thumbnailList =
                intent.getStringArrayListExtra(AppWidgetService.EXTRA_THUMBNAIL_LIST)
        }

        override fun onCreate() {
        }

        override fun onDataSetChanged() {}
        override fun onDestroy() {}
        /**
         * If the headline extra is absent, this list is null and the count is zero, so getViewAt
         * is never called for a row.
         */
        override fun getCount(): Int {
            return midashiList?.size ?: 0
        }

        override fun getViewAt(index: Int): RemoteViews {
            val view = RemoteViews(
                context.packageName, R.layout.list_item_widget
            )
            view.setTextViewText(R.id.midashiText, midashiList!![index])

            // The ID is stored under the provider's key. The list's pending-intent template merges
            // this fill-in intent into the broadcast that the provider's onReceive reads.
            val bundle = Bundle().apply { putString(MAIAppWidgetProvider.NEW_ITEM_ID, newsItemIdList!![index]) }
            val intent = Intent().apply { putExtras(bundle) }
            view.setOnClickFillInIntent(R.id.list_item_widget_root, intent)

            val thumbnailUrl = thumbnailList?.get(index)
            // A null thumbnail list, or a null or empty URL, leaves the placeholder image.
            if (!thumbnailUrl.isNullOrEmpty()) {
                if (bitmapCache.containsKey(thumbnailUrl)) {
                    view.setImageViewBitmap(R.id.thumbnailImage, bitmapCache[thumbnailUrl])
                } else {
                    view.setImageViewResource(R.id.thumbnailImage, R.drawable.img_placeholder)
                    // Loads the thumbnail synchronously on the factory's thread
                    view.setImageViewBitmap(
                        R.id.thumbnailImage,
                        if (thumbnailUrl.isEmpty()) {
                            null
                        } else try {
                            // submit().get() blocks until Glide finishes. getViewAt runs off the
                            // main thread, so this is allowed, but each uncached row waits for its
                            // own download.
                            Glide.with(context.applicationContext)
                                .asBitmap()
                                .load(thumbnailUrl)
                                .placeholder(R.drawable.img_placeholder)
                                .error(R.drawable.img_placeholder)
                                .submit()
                                .get()
                        } catch (e: ExecutionException) {
                            // A failed load gives the error placeholder
                            BitmapFactory.decodeResource(context.resources, R.drawable.img_placeholder)
                        }
                    )
                }
            } else {
                view.setImageViewResource(R.id.thumbnailImage, R.drawable.img_placeholder)
            }
            return view
        }

        override fun getLoadingView(): RemoteViews {
            return RemoteViews(context.packageName, R.layout.list_item_widget)
        }

        /**
         * Every row uses list_item_widget, and so does the loading view, so one view type covers
         * them all.
         */
        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Item IDs are only row positions, so they do not stay the same for an item when the data
         * changes.
         */
        override fun hasStableIds(): Boolean {
            return false
        }
    }

    companion object {
        /**
         * These keys are shared with the provider, which fills the extras when it sets the remote
         * adapter.
         */
        const val EXTRA_MIDASHI_LIST =
            "selronix.jp.appl.AppWidgetService.MIDASHI_LIST"
        const val EXTRA_NEWS_ITEM_ID_LIST =
            "selronix.jp.appl.AppWidgetService.NEWS_ITEM_ID_LIST"

        const val EXTRA_THUMBNAIL_LIST =
            "selronix.jp.appl.AppWidgetService.THUMBNAIL_LIST"
    }
}
