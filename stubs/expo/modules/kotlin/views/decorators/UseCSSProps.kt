/* Stand-in for Expo's CSS props decorator (see README): the style's background colour. */
@file:Suppress("FunctionName")

package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
  Prop("backgroundColor") { view: T, color: Int -> view.setBackgroundColor(color) }
}
