package app.usetimer

/**
 * versionCode is null when the manifest has no positive build code. releaseUri is the address of
 * the manifest's Android apk artifact; the banner shows the version name.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int? = null,
    val releaseUri: String = "",
) {
    override fun toString() = versionName
}
