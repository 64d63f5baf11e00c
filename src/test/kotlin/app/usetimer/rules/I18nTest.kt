/*
 * Checks that tr returns its Hebrew or English argument according to I18n.language, and how
 * fromTag maps language tags, restoring the language afterwards.
 */
package app.usetimer

import org.junit.Assert.*
import org.junit.Test

class I18nTest {
    @Test fun trFollowsTheAppLanguage() {
        val before = I18n.language
        try {
            I18n.language = AppLanguage.EN; assertEquals("en", tr("he", "en"))
            I18n.language = AppLanguage.HE; assertEquals("he", tr("he", "en"))
        } finally { I18n.language = before }
    }

    @Test fun fromTagReadsOnlyThePrimarySubtag() {
        // Case and spaces are ignored, iw counts as Hebrew, and a region after - or _ is skipped.
        // Every other tag, null included, gives English.
        for (tag in listOf("he", "he-IL", "iw_IL", " HE ", "IW")) assertEquals(tag, AppLanguage.HE, I18n.fromTag(tag))
        for (tag in listOf(null, "", "en-US", "hex", "fr-he", "ar_IL")) assertEquals(tag, AppLanguage.EN, I18n.fromTag(tag))
    }
}
