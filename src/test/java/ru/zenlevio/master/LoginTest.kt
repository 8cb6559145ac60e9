/*
 * UI tests for sign-in by phone call, logout, and a token that the stub treats as expired. Each
 * test checks the screen and also the token kept by TokenManager. A test starts signed out by
 * calling launch without a token, or passes a token string to begin on the bookings list.
 */
package ru.zenlevio.master

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.zenlevio.master.data.TokenManager

class LoginTest : AppTest() {
    @Test fun callLoginSignsInAndStaysSignedIn() {
        val scenario = launch()
        compose.waitText("Вход по звонку")
        // The number is typed in two parts. With only five digits the button stays disabled even
        // after consent. Adding "34567" gives ten digits, "9161234567", which enables it.
        compose.onNode(hasSetTextAction()).performTextInput("91612")
        compose.onNodeWithText("Согласен на обработку персональных данных").performClick()
        compose.onNodeWithText("Получить номер").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("34567")
        compose.onNodeWithText("Получить номер").assertIsEnabled()
        compose.click("Получить номер")
        compose.waitText("Подтвердите вход")
        compose.waitText("Новые заявки")
        val token = TokenManager(context).getToken()
        // The token stored on the device must be exactly the one the stub issued for this login.
        assertEquals(stub.issuedToken(), token)
        // Recreating the activity shows that the stored token keeps the user signed in.
        scenario.recreate()
        compose.waitText("Новые заявки")
    }

    @Test fun logoutReturnsToLoginAndTellsServer() {
        launch("t2")
        compose.waitText("Новые заявки")
        // The logout count is read before logging out, so the test can wait for it to grow. The
        // request may arrive after the login screen is already back.
        val before = stub.logoutCount()
        compose.openMenu()
        compose.click("Выйти из аккаунта")
        compose.waitText("Вход по звонку")
        compose.waitFor { stub.logoutCount() > before }
        assertNull(TokenManager(context).getToken())
    }

    @Test fun expiredTokenReturnsToLogin() {
        // The stub is told to reject this token. The app must then drop it and fall back to the
        // login screen.
        stub.expireToken("expired-token")
        launch("expired-token")
        compose.waitText("Вход по звонку")
        assertNull(TokenManager(context).getToken())
    }
}
