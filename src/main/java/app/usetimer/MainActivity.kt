/*
 * Hosts the Compose UI and drives auto-sync. A loop runs while the activity is at least STARTED:
 * it waits the gate's current delay, then runs a periodic sync, and every resume also fires a
 * foreground sync. Both paths share AutoSync's gate, so a resume shortly after a loop run is
 * refused by the minimum gap. The dictate action sets a voice flag, and a dark-mode flag that
 * survives recreation drives both the theme and the system bar styles.
 */
package app.usetimer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // Set when the activity is launched with the dictate action, so the UI can start voice input.
    internal var voiceRequested by mutableStateOf(false)

    // Re-evaluates the dictate request for intents delivered to the already running activity;
    // onCreate's check below only covers the initial intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of intent return it instead of the launch
        // intent.
        setIntent(intent)
        voiceRequested = intent.action == "app.usetimer.DICTATE"
    }

    // Applies the app's own locale to the base context before any resources are read.
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppLocale.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLocale.sync(this)
        voiceRequested = intent.action == "app.usetimer.DICTATE"
        lifecycleScope.launch {
            // The block is cancelled when the activity drops below STARTED and relaunched on
            // return, so no periodic sync runs while the activity is stopped. Each restart begins
            // with a full wait.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // The delay is read fresh on every pass, so failures lengthen the wait; with
                    // the default gate, one failure makes it 6 minutes instead of 3.
                    delay(AutoSync.gate.nextDelayMs())
                    AutoSync.run(applicationContext, SyncTrigger.PERIODIC)
                }
            }
        }
        setContent {
            // rememberSaveable (not plain remember) keeps the dark-mode choice across activity
            // recreation.
            val dark = rememberSaveable { mutableStateOf(false) }
            // This runs after every successful composition, so flipping dark re-applies the bar
            // styles.
            SideEffect {
                enableEdgeToEdge(
                    statusBarStyle = if (dark.value) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark.value) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }
            UseTimerTheme(dark = dark.value) {
                // Layout direction follows the chosen language: LTR for English, RTL otherwise.
                CompositionLocalProvider(
                    LocalLayoutDirection provides when (I18n.english) {
                        true -> LayoutDirection.Ltr
                        false -> LayoutDirection.Rtl
                    },
                ) {
                    // The state holder itself is passed, not its value, so the content shares the
                    // same mutable flag the theme reads.
                    DarkContent(dark, this@MainActivity)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A resume less than 20 seconds after the last granted start, or during a running sync, is
        // turned away by the gate.
        lifecycleScope.launch { AutoSync.run(applicationContext, SyncTrigger.FOREGROUND) }
    }
}
