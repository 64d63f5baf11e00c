/*
 * Lists the two UI languages, each carrying its language tag.
 */
package app.usetimer

enum class AppLanguage(val tag: String) {
    HE("he"),
    EN("en")
}
