package app.usetimer

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The home-screen widget; PlatformSurfaces.update draws every placed instance from the timer. */
class TimerWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            try {
                val repository = TimerRepository.get(context.applicationContext)
                // Until secure storage opens the widget shows the idle state.
                runCatching { repository.initialize() }
                PlatformSurfaces.update(context, repository.state.value)
            } finally {
                pending.finish()
            }
        }
    }
}
