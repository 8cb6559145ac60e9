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
internal object ComposableSingletonsOrderDispatchDialogs {
  /**
   * The RowScope receiver only matches the slot's type; the label ignores it.
   */
  internal val `lambda$2146196614`: @Composable RowScope.() -> Unit = { cancelText() }
  internal val `lambda$_455280331`: @Composable () -> Unit = { doItMyselfText() }
  internal val `lambda$_368745044`: @Composable () -> Unit = { searchingExecutorText() }
  internal val `lambda$1531785500`: @Composable () -> Unit = { nameOrPhoneText() }
  internal val `lambda$_572404390`: @Composable RowScope.() -> Unit = { retrySearchText() }
  /**
   * Shows the same cancel label as the first RowScope field, but as a separate instance.
   */
  internal val `lambda$_2126097117`: @Composable RowScope.() -> Unit = { secondCancelText() }
  internal val `lambda$1927304183`: @Composable () -> Unit = { rateText() }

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
