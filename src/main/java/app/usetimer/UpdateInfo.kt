package app.usetimer

/**
 * versionCode is null when the manifest has no positive build code.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int? = null,
)
