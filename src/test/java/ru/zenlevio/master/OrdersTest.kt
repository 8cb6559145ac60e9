package ru.zenlevio.master

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class OrdersTest : AppTest() {
    /** Clicks the first [button] below the node showing [title]. */
    private fun clickBelow(title: String, button: String) {
        val top = compose.waitText(title).fetchSemanticsNode().boundsInRoot.top
        val node = compose.onAllNodesWithText(button).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > top }.minBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("$button below $title") { it.id == node.id }).performScrollTo().performClick()
    }

    private fun openMyOrders(token: String = "t1") = launch(token).also {
        compose.tap("Заказы")
        compose.waitText("В работе:", substring = true)
    }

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
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("№101 · Замена колёс"))
        assertEquals("in_progress", stub.orderStatus(101))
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
        assertEquals(statuses.sortedBy { it != "in_progress" }, statuses)
        for (group in cards.groupBy { stub.orderStatus(it.first) }.values)
            assertEquals(group.map { it.second }.sortedDescending(), group.map { it.second })
        assertTrue(texts.contains("В работе: ${statuses.count { it == "in_progress" }}"))
        assertTrue(texts.contains("Выполненные: ${statuses.count { it == "done" }}"))
    }
}
