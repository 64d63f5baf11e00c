/*
 * Suspends until the repository returns a sign-in string, then opens it as a URI via ACTION_VIEW.
 */
package app.usetimer

import android.content.Context
import android.content.Intent
import android.net.Uri

private suspend fun openFidusoSignIn(model: TimerViewModel, context: Context) {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(model.repository.startFidusoSignIn())),
    )
}
