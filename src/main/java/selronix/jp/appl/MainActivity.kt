// The activity that a tapped row opens. Its screens belong to the app's Flutter side, which is not
// part of this repository, so here it is a plain Activity.
package selronix.jp.appl

import android.app.Activity

/**
 * WidgetTest checks only that a tap starts this class with the item's id as data.
 */
class MainActivity : Activity()
