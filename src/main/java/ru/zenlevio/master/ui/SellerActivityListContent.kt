/*
 * Holds shared composable lambdas for the seller activity list. They are a full-size loading
 * placeholder for a lazy list item, a retry label, and two icon-plus-text contents for calling the
 * buyer and opening the listing. Each lambda is built once as an object field, so passing it keeps
 * the same instance across recompositions. The RowScope contents lay out their icon, spacer and
 * text side by side in the caller's row.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambda instances used by the seller activity list.
internal object SellerActivityListContent {
  /**
   * The LazyItemScope receiver is required because the body calls fillParentMaxSize, which exists
   * only in that scope.
   */
  internal val progressItem: @Composable LazyItemScope.() -> Unit = { loadingItem() }
  internal val retryLabel: @Composable RowScope.() -> Unit = { retryText() }
  internal val callBuyerButtonContent: @Composable RowScope.() -> Unit = { callBuyerContent() }
  internal val openListingButtonContent: @Composable RowScope.() -> Unit = { openListingContent() }

  // Progress indicator centered over the whole list item.
  @Composable
  private fun LazyItemScope.loadingItem(): Unit {
    // fillParentMaxSize sizes the box to the list's viewport rather than to the item's own
    // content, so the indicator sits in the middle of the visible list area.
    Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator()
    }
  }

  @Composable
  private fun retryText(): Unit {
    Text("Повторить")
  }

  @Composable
  private fun openListingContent(): Unit {
    // A null content description leaves the icon out of accessibility announcements, so the
    // following text carries the meaning. The 18 dp icon and 8 dp gap come before the label.
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Открыть объявление")
  }

  @Composable
  private fun callBuyerContent(): Unit {
    // Uses the same 18 dp icon and 8 dp spacing as the open-listing content, so the two contents
    // match.
    Icon(Icons.Outlined.Call, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Позвонить покупателю")
  }
}
