/*
 * UpdateRules decides whether to offer a newer stable Android release and how often to check. The
 * version comes from android.version, then platform_versions.android, then the Android APK
 * artifact, whose url becomes the release link. A build code can offer a release or block one.
 */
package app.usetimer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateRulesTest {
    private val U = UpdateRules
    private val apk = "'artifacts':[{'platform':'ios','kind':'ipa','url':'i'},{'platform':'android','kind':'apk','version':'1.4.0','url':'https://d/app.apk'}]"
    private fun v(version: String, more: String = "") = "{'android':{'version':'$version'$more}}"
    private fun check(manifest: String, code: Int = 10, name: String = "1.2.3") = UpdateRules.available(JSONObject(manifest), code, name)

    @Test fun versionSourcesInOrder() {
        assertEquals(UpdateInfo("1.3.0", null, "https://d/app.apk"), check("{'android':{'version':'1.3.0'},'platform_versions':{'android':'9.0.0'},$apk}"))
        assertEquals("1.5.0", check("{'android':{},'platform_versions':{'android':'1.5.0'},$apk}")!!.versionName)
        assertEquals("1.4.0", check("{$apk}")!!.versionName)
        // Without an APK artifact, the link is empty.
        assertEquals("", check(v("1.3.0"))!!.releaseUri)
    }

    @Test fun onlyANewerStableReleaseIsOffered() {
        assertNotNull(check(v("1.10.0"), name = "1.9.9"))
        assertNull(check(v("1.2.3")))
        assertNull(check(v("1.3.0-beta")))
        // A -dev build is offered even an older stable release.
        assertNotNull(check(v("1.0.0"), name = "1.2.3-dev"))
    }

    @Test fun buildCodeCanOfferOrBlockAnUpdate() {
        assertEquals(11, check(v("1.2.3", ",'version_code':11"))!!.versionCode)
        assertEquals(12, check("{'android':{'version':'1.2.3'},'android_version_code':12}")!!.versionCode)
        // A lower build code blocks even a newer name.
        assertNull(check(v("2.0.0", ",'version_code':9")))
        assertNull(check(v("1.2.3", ",'version_code':10")))
        // A build code of 0 is treated as absent.
        assertNull(check(v("1.3.0", ",'version_code':0"))!!.versionCode)
    }

    @Test fun checkAtMostDaily() {
        val day = 86_400_000L
        val t = 1_700_000_000_000L
        // A forced check always runs. Otherwise a full day must pass, unless the last check time
        // is 0 or lies in the future.
        assertEquals(listOf(true, true, false, true, true), listOf(
            U.shouldCheck(t, t + 1, true), U.shouldCheck(0, t, false), U.shouldCheck(t, t + day - 1, false),
            U.shouldCheck(t, t + day, false), U.shouldCheck(t, t - 1, false)))
    }
}
