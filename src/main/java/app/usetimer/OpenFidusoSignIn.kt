/*
 * Builds a suspending action that gets a sign-in string from the repository, parses it as a URI
 * and opens it with an ACTION_VIEW intent.
 */
package app.usetimer

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun fidusoSignInAction(model: TimerViewModel, context: Context): suspend () -> Unit = {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(model.repository.startFidusoSignIn())),
    )
}
