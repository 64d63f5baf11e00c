/*
 * Judges whether a release manifest offers a newer Android build than the installed one, and
 * whether an automatic check is due; available returns the update or null.
 */
package app.usetimer

import org.json.JSONObject

object UpdateRules {
    private const val DAY_MILLIS = 24L * 60L * 60L * 1_000L
    private val stable = Regex("""^(\d+)\.(\d+)\.(\d+)$""")

    fun available(manifest: JSONObject, installedCode: Int, installedName: String): UpdateInfo? {
        val platform = manifest.optJSONObject("android") ?: JSONObject()
        val artifacts = manifest.optJSONArray("artifacts")
        val apk = (0 until (artifacts?.length() ?: 0)).mapNotNull { artifacts?.optJSONObject(it) }
            .firstOrNull { it.optString("platform") == "android" && it.optString("kind") == "apk" }
        // Falls back to platform_versions.android, then to the apk artifact's version; if all are
        // blank the result is "", which fails the regex.
        val version = platform.optString("version").ifBlank {
            manifest.optJSONObject("platform_versions")?.optString("android").orEmpty()
                .ifBlank { apk?.optString("version").orEmpty() }
        }
        val match = stable.matchEntire(version) ?: return null
        val remote = match.groupValues.drop(1).map { it.toInt() }
        // A name like 1.2.3-beta gives null here, which counts as older than any stable remote.
        val local = stable.matchEntire(installedName)?.groupValues?.drop(1)?.map { it.toInt() }
        val remoteCode = when {
            platform.has("version_code") -> platform.optInt("version_code").takeIf { it > 0 }
            manifest.has("android_version_code") -> manifest.optInt("android_version_code").takeIf { it > 0 }
            else -> null
        }
        // Remote 1.10.0 against local 1.9.3 compares 10 > 9 numerically, so it is newer.
        val newerStable = local == null || compareValuesBy(remote, local, { it[0] }, { it[1] }, { it[2] }) > 0
        val newerBuild = remoteCode != null && remoteCode > installedCode
        val olderBuild = remoteCode != null && remoteCode < installedCode
        // A lower remote build code vetoes the update even when the version name is newer.
        return if (!olderBuild && (newerBuild || newerStable)) UpdateInfo(version, remoteCode, apk?.optString("url").orEmpty()) else null
    }

    /**
     * now < lastCheckedAt reopens checks after the clock moves backwards.
     */
    fun shouldCheck(lastCheckedAt: Long, now: Long, manual: Boolean) =
        manual || lastCheckedAt <= 0L || now - lastCheckedAt >= DAY_MILLIS || now < lastCheckedAt
}
