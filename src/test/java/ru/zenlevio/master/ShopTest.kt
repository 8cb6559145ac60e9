/*
 * UI tests for the shop side: tire search with paging and size filters, adding a product with
 * attributes and a photo, filtering, editing and deleting one's own listings, and filtering shop
 * orders, moving them on and cancelling them. Helpers open a menu item from the home screen, press
 * the unlabelled expand button on a row, and choose options in a popup menu. They also read the
 * account's products directly through ApiClient to check what the server stored.
 */
package ru.zenlevio.master

import android.content.Intent
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.zenlevio.master.network.ApiClient

// A tall screen keeps the lazy lists' items composed.
@Config(qualifiers = "w400dp-h3000dp")
class ShopTest : AppTest() {
    private fun open(item: String) {
        // Waiting for the bookings list first makes sure the menu is reachable before it is
        // opened.
        compose.waitText("Новые заявки")
        compose.openMenu()
        compose.tap(item)
    }

    /** Clicks the unlabelled expand button on the same row as [text]. */
    private fun expand(text: String) {
        val row = compose.waitText(text, substring = true).fetchSemanticsNode().boundsInRoot
        // The expand button is a clickable node with no text whose vertical span overlaps the row.
        // For a row spanning 100 to 160, a button spanning 120 to 150 qualifies, and the rightmost
        // such node is chosen.
        val id = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
            .maxBy { it.boundsInRoot.right }.id
        compose.onNode(SemanticsMatcher("expand") { it.id == id }).performClick()
    }

    /**
     * getMyProducts returns a Result with the JSON text, and getOrThrow fails the test on an
     * error. The "products" array becomes a list of objects.
     */
    private fun myListings() = JSONObject(runBlocking { ApiClient.getMyProducts("t1") }.getOrThrow())
        .getJSONArray("products").let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * Limiting the match to a popup's descendants keeps the menu option apart from the field that
     * shows the same text once it is chosen.
     */
    private fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()

    @Test fun tireSearchPagesThroughAllAndFiltersByDimensions() {
        launch("t1")
        open("Подбор шин и дисков")
        compose.tap("Найти шины") // nothing chosen: no filters, 14 tires in pages of 10
        // The first page has rendered when a card shows either the no-photo placeholder or a tire
        // photo.
        compose.waitFor { compose.has("Нет фото") || compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Фото шины"))).fetchSemanticsNodes().isNotEmpty() }
        compose.scrollTo("Показать ещё")
        compose.tap("Показать ещё")
        // The 14 tires come as 10 and then 4. After the second page the last seller is on the list
        // and no further page is offered.
        compose.scrollTo("Продавец: 79995550013")
        assertFalse(compose.has("Показать ещё"))

        compose.tap("Диаметр: Любой")
        compose.tap("18")
        compose.tap("Ширина: Любой")
        compose.tap("235")
        compose.tap("Найти шины")
        compose.waitText("Продавец: 79995550008")
        assertFalse(compose.has("Показать ещё"))
        assertFalse(compose.has("Продавец: 79995550000"))
        // Of the three found (503, 508, 513), only 508 has coordinates; each opens its listing.
        assertEquals(3, compose.onAllNodesWithContentDescription("Открыть объявление").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("На карте").fetchSemanticsNodes().size)
        compose.tap("На карте")
        // The map link gives the longitude first and the latitude second, followed by the zoom.
        assertEquals("https://yandex.ru/maps/?pt=37.58,55.78&z=16", nextIntent().dataString)
        // The first "open listing" button belongs to tire 503.
        compose.onAllNodesWithContentDescription("Открыть объявление")[0].performClick()
        nextIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://marketplace.example/board/tire-503/", it.dataString)
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo's format is read by decoding its header
    @Test fun addProductRefusesMissingFieldsThenSavesWithAttributesAndPhoto() {
        val scenario = launch("t1")
        open("Продать товар")
        compose.tap("Добавить товар")
        // With an empty form, adding is refused and a message names the fields to check.
        compose.waitText("Проверьте название, категорию, цену и остаток")

        compose.field("Название").performTextInput("Continental IceContact 3")
        compose.tap("Категория: — выберите —")
        compose.tap("Шины")
        compose.tap("Сезон: —")
        compose.tap("Зима")
        compose.field("Бренд").performTextInput("Continental")
        compose.field("Цена").performTextInput("7500")

        // A 5 MB photo, then another: the new pick replaces the first, so it has the whole budget.
        val big = Base64.decode(PNG, Base64.DEFAULT) + ByteArray(5_000_000)
        pickPhoto(scenario, "Выбрать из галереи", big)
        compose.waitText("Новых фото: 1")
        pickPhoto(scenario, "Выбрать из галереи", big)
        // The gallery button becomes enabled again once the second large pick has been handled.
        compose.waitFor { compose.onNode(hasText("Выбрать из галереи") and isEnabled()).isDisplayed() }
        // The second pick must not be rejected, since it replaced the first instead of adding to
        // it.
        assertFalse(compose.has("Фото не добавлено", substring = true))
        // A small photo picked last again replaces the earlier one, so one new photo remains.
        pickPhoto(scenario, "Выбрать из галереи")
        compose.waitText("Новых фото: 1")

        val before = stub.productCount()
        compose.tap("Добавить товар")
        compose.waitFor { stub.productCount() == before + 1 }
        compose.waitText("Новые заявки")
        val saved = myListings().single { it.getString("title") == "Continental IceContact 3" }
        // The specs are compared as an exact JSON string, so only season and brand may be present,
        // in that order.
        assertEquals("{\"season\":\"Зима\",\"brand\":\"Continental\"}", saved.getJSONObject("specs").toString())
        assertEquals(7500.0, saved.getDouble("price"), 0.0)
        assertEquals(1, saved.getJSONArray("photos").length())
    }

    @Test fun myProductsFilterEditAndDelete() {
        launch("t1")
        open("Мои объявления")
        compose.tap("Категория: Все категории")
        menuItem("Диски")
        // The wheel category leaves a single product.
        compose.waitText("Мои товары (1)")
        compose.tap("Материал: Любой")
        menuItem("Кованый")
        compose.waitText("Товаров не найдено")
        compose.tap("Материал: Кованый")
        menuItem("Литой")
        compose.waitText("Диски Replica 7x17")
        assertFalse(compose.has("Nokian Hakka Green 195/65 R15"))
        compose.tap("Сбросить")

        expand("Nokian Hakka Green 195/65 R15")
        compose.tap("Редактировать")
        compose.field("Цена").performTextReplacement("17000")
        compose.tap("Сохранить изменения")
        // The card shows the new price as a decimal, together with the unchanged stock of 8.
        compose.waitText("17000.0 ₽ · Остаток: 8")

        val before = stub.productCount()
        expand("Michelin X-Ice 205/55 R16")
        compose.tap("Удалить")
        compose.waitFor { stub.productCount() == before - 1 && !compose.has("Michelin X-Ice 205/55 R16") }

        // A delete the server refuses (the product is already gone there) is not reported as done.
        expand("Диски Replica 7x17")
        val rim = myListings().single { it.getString("title") == "Диски Replica 7x17" }.getLong("id")
        // The product is deleted on the server before the tap, so the app's own delete is refused
        // there.
        runBlocking { ApiClient.deleteProduct("t1", rim) }
        compose.tap("Удалить")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка удаления" }
    }

    @Test fun shopOrdersFilterAdvanceAndCancel() {
        launch("t1")
        open("Заказы магазина")
        // Unfiltered, the shop has three orders.
        compose.waitText("Заказы магазина (3)")
        compose.tap("Все статусы")
        menuItem("Новый")
        compose.waitText("Заказы магазина (1)")
        expand("Светлана Ким")
        // Confirming the only new order moves it out of the "new" status.
        compose.tap("→ Подтвердить")
        compose.waitText("Заказов нет") // reloaded with the "new" filter kept

        compose.tap("Новый")
        menuItem("Подтверждён")
        // Two orders are confirmed.
        compose.waitText("Заказы магазина (2)")
        expand("Денис Лебедев")
        compose.tap("Отменить")
        // The list is a spinner while it reloads, so wait for the reloaded list itself.
        compose.waitFor { !compose.has("Денис Лебедев", substring = true) && compose.has("Светлана Ким", substring = true) }

        compose.tap("Подтверждён")
        menuItem("Отменён")
        // The cancelled order appears under the cancelled filter.
        compose.waitText("Денис Лебедев", substring = true)
    }
}
