/*
 * UI tests for bookings and the master's orders: declining and taking new bookings, completing an
 * order with price, travel and photo, assigning or sending out an executor, confirming executor
 * payment, copying a tracker link, and the order list's sort order. clickBelow finds a card by its
 * title and presses the nearest matching button under it, which tells identical buttons on
 * different cards apart. openMyOrders launches the app and opens the orders tab. Each test reads
 * the order back from the stub by id and field name.
 */
package ru.zenlevio.master

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class OrdersTest : AppTest() {
    /** Scrolls the list to [title] and clicks the first [button] below it. */
    private fun clickBelow(title: String, button: String) {
        // The title's y position is taken after scrolling it on screen, so it can be compared with
        // the buttons' y positions.
        val top = compose.scrollTo(title).fetchSemanticsNode().positionInRoot.y
        // Only buttons below the title count, and the closest one wins. With the title at y=400
        // and buttons at 300, 520 and 900, the button at 520 is clicked.
        val node = compose.onAllNodesWithText(button).fetchSemanticsNodes()
            .filter { it.positionInRoot.y > top }.minBy { it.positionInRoot.y }
        // The text alone matches every card's button, so the chosen node is matched by its
        // semantics id.
        compose.onNode(SemanticsMatcher("$button below $title") { it.id == node.id }).performScrollTo().performClick()
    }

    private fun openMyOrders(token: String = "t1") = launch(token).also {
        compose.tap("Заказы")
        compose.waitText("В работе:", substring = true)
    }

    /**
     * The tall screen keeps the card of booking 103 composed, so clickBelow can find it.
     */
    @Config(qualifiers = "w411dp-h1500dp")
    @Test fun declinedBookingLeavesTheList() {
        launch("t1")
        clickBelow("Ремонт прокола", "Отказаться")
        compose.waitFor { stub.orderStatus(103) == "declined" && !compose.has("Ремонт прокола") }
    }

    @Test fun newBookingsShowLocationAndTake() {
        launch("t1")
        compose.waitText("Замена колёс")
        // The card's map button opens the client's location (101 has coordinates and an address).
        val showMap = compose.onAllNodesWithText("Показать на карте").fetchSemanticsNodes()
            .minBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("map of 101") { it.id == showMap.id }).performClick()
        compose.waitText("Местоположение клиента")
        compose.waitText("ул. Ленина, 5")
        compose.tap("Закрыть")
        compose.waitFor { !compose.has("Местоположение клиента") }

        compose.tap("Принять заявку")
        compose.waitText("В работе:", substring = true)
        // Scrolling the orders list to 101's title proves the accepted booking now sits among the
        // orders in progress.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("№101 · Замена колёс"))
        assertEquals("in_progress", stub.orderStatus(101))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo's format is read by decoding its header
    @Test fun completeRefusesEmptyPriceThenSendsReportPriceTravelAndPhoto() {
        val scenario = openMyOrders()
        clickBelow("№201 · Сезонная переобувка", "Завершить заказ")
        // Typing recomposes the dialog, which then shows the loyalty answer even if the test rule,
        // which resumes effects on the I/O thread, let its first notice slip.
        compose.field("Что сделано").performTextInput("Переобули 4 колеса")
        // The loyalty line shows the client's 5% discount and one certificate.
        compose.waitText("Скидка клиента: 5%, сертификатов: 1")
        compose.tap("Завершить")
        compose.waitText("Укажите стоимость заказа")
        // Finishing without a price is refused on screen, and the order stays in progress on the
        // stub.
        assertEquals("in_progress", stub.orderStatus(201))

        compose.field("Стоимость заказа (₽)").performTextInput("4200")
        compose.field("Стоимость выезда по сертификату (₽)").performTextInput("300")
        pickPhoto(scenario, "Добавить фото")
        compose.waitText("Фото: report.png")
        compose.tap("Завершить")
        compose.waitFor { stub.orderStatus(201) == "done" }
        assertEquals(4200.0, stub.orderValue(201, "price"))
        assertEquals(1, stub.orderValue(201, "completion_photo_count"))
        // After completion the card's title shows the report text instead of the service name.
        clickBelow("№201 · Переобули 4 колеса", "Лояльность: 510.0 ₽") // 5% of 4200 plus the travel
        compose.waitText("Фото отчёта приложено")
    }

    @Test fun assignExecutorFoundBySearchWithFeeAndShowHistory() {
        openMyOrders()
        clickBelow("№202 · Хранение шин", "Сменить исполнителя")
        // The search matches the executor by part of the profession, "электр".
        compose.field("Поиск исполнителя").performTextInput("электр")
        compose.tap("Сергей Смирнов · Электрик")
        compose.onNode(hasText("Сохранить")).assertIsNotEnabled() // a chosen executor needs a fee
        compose.field("Прайс за заказ, ₽").performTextInput("1200")
        compose.tap("История назначений")
        // The assignment history lists the earlier executor.
        compose.waitText("Иван Петров", substring = true)
        compose.tap("Сохранить")
        compose.waitText("Исполнитель: Сергей Смирнов · 1200 ₽")
        // The chosen executor is stored by id, 302.
        assertEquals(302L, stub.orderValue(202, "executor_id"))
        // Saved again with the same executor, the locked fee goes as null and the stored one stays.
        clickBelow("№202 · Хранение шин", "Сменить исполнителя")
        compose.tap("Сохранить")
        // The dialog closes once the save is done, and only then is the stored fee read.
        compose.waitFor { !compose.has("Сохранить") }
        assertEquals(1200, stub.orderValue(202, "executor_fee"))
    }

    @Test fun sendToMaxForFreeMarksTheOrder() {
        openMyOrders()
        clickBelow("№204 · Ремонт диска", "Отправить в MAX")
        // A fee of 0 is accepted when sending the order out.
        compose.field("Прайс за заказ, ₽").performTextInput("0")
        compose.tap("Отправить")
        compose.waitText("Отправлен в MAX")
        assertEquals(true, stub.orderValue(204, "sent_to_max"))
        // The fee is stored as 0.
        assertEquals(0, stub.orderValue(204, "executor_fee"))
    }

    @Test fun confirmExecutorPaymentOfDoneOrder() {
        openMyOrders()
        clickBelow("№203 · Шиномонтаж R17", "Подтвердить получение оплаты")
        // Before confirming, the dialog shows the executor and the fee of 1000 ₽.
        compose.waitText("Исполнитель: Сергей Смирнов, 1000 ₽")
        compose.tap("Подтвердить")
        // Both must hold: the stub has the confirmation flag, and the card no longer offers the
        // button.
        compose.waitFor { stub.orderValue(203, "executor_payment_confirmed") == true && !compose.has("Подтвердить получение оплаты") }
    }

    @Test fun trackerLinkIsCopied() {
        launch("t1")
        compose.waitText("Новые заявки")
        compose.openMenu()
        compose.tap("Отправить координаты трекеру")
        compose.onNode(hasSetTextAction()).performTextInput("+7 (916) 444-55-66")
        // The channel rows run below the small screen's dialog: choose one by its click action.
        compose.waitText("Копировать ссылку").performSemanticsAction(SemanticsActions.OnClick)
        compose.tap("Отправить")
        // The dialog's closing marks the end of the send step.
        compose.waitFor { !compose.has("Ссылка на трекер") }
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast())
        val link = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The link is passed as the assertion message, so a failure shows the copied text.
        assertTrue(link, link.startsWith(stub.baseUrl() + "/track/"))
    }

    /** A tall screen keeps every card of the list composed. */
    @Config(qualifiers = "w411dp-h4000dp")
    @Test fun myOrdersListInProgressFirstThenDoneNewestFirst() {
        openMyOrders()
        compose.waitText("Выполненные:", substring = true)
        // Texts in screen order; after each "№id · …" title comes its "date time" line.
        val texts = compose.onAllNodes(SemanticsMatcher("text") { it.config.getOrNull(SemanticsProperties.Text) != null }, true)
            .fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.Text].joinToString() }
        val cards = texts.withIndex().filter { it.value.startsWith("№") }
            .map { (i, t) -> t.removePrefix("№").substringBefore(" ").toLong() to texts[i + 1] }
        val statuses = cards.map { stub.orderStatus(it.first) }
        assertTrue(cards.map { it.first }.containsAll(listOf(201L, 202L, 203L)))
        // Sorting by "not in progress" is stable and puts false first. The list equals its sorted
        // form only if every in-progress order comes before the rest.
        assertEquals(statuses.sortedBy { it != "in_progress" }, statuses)
        for (group in cards.groupBy { stub.orderStatus(it.first) }.values)
            // Within each status, the date lines must already be in descending string order.
            assertEquals(group.map { it.second }.sortedDescending(), group.map { it.second })
        // The section headers' counts must match the statuses of the listed cards.
        assertTrue(texts.contains("В работе: ${statuses.count { it == "in_progress" }}"))
        assertTrue(texts.contains("Выполненные: ${statuses.count { it == "done" }}"))
    }
}
