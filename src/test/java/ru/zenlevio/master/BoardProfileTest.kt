/*
 * UI tests for the delivery and buyout board, the seller's activity screens and the profile's
 * payout details. Each test starts the app with a token through launch, finds Compose nodes by
 * their visible text and checks the screen, the next outgoing intent or the stub's state. The
 * board test moves delivery 702 and opens buyout 801. The seller test puts delivery 701 into
 * "taken" through ApiClient before launching, so the app shows the reserved state from the start.
 */
package ru.zenlevio.master

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.zenlevio.master.network.ApiClient
import java.net.URL

class BoardProfileTest : AppTest() {
    @Test fun boardShowsDeliveriesAndBuyoutAndAdvancesDelivery() {
        launch("t1")
        compose.tap("Доставка")
        compose.waitText("Доставка и выкуп")
        compose.waitText("Michelin X-Ice 205/55 R16")
        // The board's lazy list is keyed by a boolean and the id: "false-702" scrolls to delivery
        // 702 and "true-801" below scrolls to buyout 801, even while they are off screen.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("false-702")
        compose.waitText("Заявка №702 · 2 шт.")
        compose.waitText("Позвоните покупателю и согласуйте стоимость")
        // Delivery 702 is "taken": its button sends "agreed" with the default 4500 × 2 and 5 km.
        compose.waitFor { compose.has("Сумма согласована") }
        // More than one node carries this text, so the last one is scrolled into view and clicked.
        compose.onAllNodesWithText("Сумма согласована").onLast().performScrollTo().performClick()
        // Once the sum is agreed, the card moves on to the step of calling the seller and shows
        // the pickup button.
        compose.waitText("Созвонитесь с продавцом", substring = true)
        compose.waitText("Товар забран")
        // The 5 km in the default offer shows up as the 500 ₽ charge for driving beyond the ring
        // road.
        compose.waitText("Выезд за КАД: 500 ₽")
        compose.waitText("Выкуп шин").performClick()
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("true-801")
        compose.waitText("205/55 R16 Michelin")
        compose.waitText("Заявка B-801 · 4 шт.")
        compose.click("Фото колёс 1")
        // Tapping the first wheel photo sends a view intent for the photo's absolute URL.
        assertEquals("https://shop.example/uploads/buyout/buyout-1.png", nextIntent().dataString)
        assertTrue(URL(stub.baseUrl().removeSuffix("/api") + "/uploads/buyout/buyout-1.png").readBytes().isNotEmpty())
    }

    @Test fun sellerActivityOffersDialAndOpenListingsAndDeliveriesShow() {
        // Master 1 sells the item of delivery 701; once a courier takes it, it is reserved.
        runBlocking { ApiClient.updateBoardDelivery("t1", 701, "taken") }
        launch("t1")
        compose.waitText("Новые заявки")
        compose.openMenu()
        compose.click("Мои объявления")
        compose.click("Предложения цены")
        // The price offer row is matched by a substring because more text follows the offered
        // amount.
        compose.waitText("Предлагают 21", substring = true)
        compose.click("Позвонить покупателю")
        nextIntent().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // The schemeSpecificPart of a tel: URI is the bare number, without the "tel:" scheme.
            assertEquals("+79161002030", it.data!!.schemeSpecificPart)
        }
        compose.click("Открыть объявление")
        nextIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://marketplace.example/board/shop-1001/", it.dataString)
        }
        compose.click("Доставки")
        compose.waitText("Заявка №701 · 4 шт.", substring = true)
        // Because 701 was taken before launch, its listing is shown as reserved for delivery.
        compose.waitText("Забронировано для доставки")
        compose.click("Открыть объявление")
        assertEquals("https://marketplace.example/board/shop-1001/", nextIntent().dataString)
    }

    @Test fun profileShowsMasterAndSavesPayoutDetails() {
        launch("t1")
        compose.tap("Профиль")
        compose.waitText("Андрей Мастеров")
        compose.waitText("79990001122")
        // The profile's two editable fields load after the name. Index 0 is the phone and index 1
        // is the bank.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        val phone = compose.onAllNodes(hasSetTextAction())[0]
        val bank = compose.onAllNodes(hasSetTextAction())[1]
        // The surrounding spaces are typed on purpose. The profile is later checked for the bare
        // bank name.
        bank.performTextReplacement("  Сбер ")
        phone.performTextReplacement("12345")
        // Five digits are not a valid phone, so the field carries the Error semantics key and
        // saving stays disabled.
        phone.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        compose.onNode(hasText("Сохранить")).assertIsNotEnabled()
        // The saved phone is normalised: "8 (912) 345-67-89" has the digits 89123456789, and the
        // leading 8 becomes 7, giving 79123456789.
        phone.performTextReplacement("8 (912) 345-67-89")
        compose.onNode(hasText("Сохранить")).assertIsEnabled().performScrollTo().performClick()
        compose.waitText("Реквизиты сохранены")
        compose.waitText("79123456789")
        // Leaving for another tab and coming back checks that the saved values outlast the profile
        // screen's own state.
        compose.tap("Доставка")
        compose.waitText("Доставка и выкуп")
        compose.tap("Профиль")
        compose.waitText("79123456789")
        compose.waitText("Сбер")
    }
}
