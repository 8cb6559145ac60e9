/*
 * Holds fixed composable lambdas for the order dispatch dialogs, each drawing one Russian label.
 * Because they are stored as fields of an object, every caller gets the same lambda instance
 * rather than a new one on each recomposition. Fields with a RowScope receiver fit row-scoped
 * slots, such as Material3 button content, while the plain ones fit slots that take no receiver.
 */
package ru.zenlevio.master.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambda instances used by the order dispatch dialogs.
internal object OrderDispatchDialogsContent {
  /**
   * The RowScope receiver only matches the slot's type; the label ignores it.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = { cancelText() }
  internal val doItMyselfLabel: @Composable () -> Unit = { doItMyselfText() }
  internal val searchingExecutorLabel: @Composable () -> Unit = { searchingExecutorText() }
  internal val nameOrPhoneLabel: @Composable () -> Unit = { nameOrPhoneText() }
  internal val retrySearchLabel: @Composable RowScope.() -> Unit = { retrySearchText() }
  /**
   * Shows the same cancel label as the first RowScope field, but as a separate instance.
   */
  internal val secondCancelLabel: @Composable RowScope.() -> Unit = { secondCancelText() }
  internal val rateLabel: @Composable () -> Unit = { rateText() }

  @Composable
  private fun doItMyselfText(): Unit {
    Text("Выполню сам")
  }

  @Composable
  private fun searchingExecutorText(): Unit {
    Text("Ищу исполнителя")
  }

  @Composable
  private fun nameOrPhoneText(): Unit {
    Text("Имя или телефон")
  }

  @Composable
  private fun rateText(): Unit {
    // The ruble sign in the label marks the entered rate as an amount in rubles.
    Text("Ставка за заказ, ₽")
  }

  @Composable
  private fun retrySearchText(): Unit {
    Text("Повторить поиск")
  }

  @Composable
  private fun cancelText(): Unit {
    Text("Отмена")
  }

  @Composable
  private fun secondCancelText(): Unit {
    Text("Отмена")
  }
}
