package com.dortezo.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortezo.DorteZoApplication
import com.dortezo.MainActivity
import com.dortezo.model.ServerStatus
import com.dortezo.stubs.StandInNetwork
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h2400dp")
class PhoneTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<DorteZoApplication>()

    @Test fun smoke() {
        StandInNetwork.connect(app, StandInNetwork.LOOPBACK)
        rule.onNodeWithText("Start server").performClick()
        rule.waitUntil(20_000) { app.controller.state.value.status.let { it == ServerStatus.RUNNING || it == ServerStatus.ERROR } }
        println("STATE " + app.controller.state.value)
        rule.onNodeWithText(app.controller.state.value.url!!).assertExists()
    }
}
