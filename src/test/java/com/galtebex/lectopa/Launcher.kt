package com.galtebex.lectopa

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.ui.MainActivity
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith

/**
 * The start command (README): runs the app under Robolectric, LectopaApplication then MainActivity,
 * and prints the text its first screen shows.
 */
object Launcher {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(FirstScreen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(AndroidJUnit4::class)
class FirstScreen {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun show() {
        rule.waitForIdle()
        print(rule.screenText())
    }
}
