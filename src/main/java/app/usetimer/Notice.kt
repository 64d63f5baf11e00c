/*
 * Holds an outcome flag and a code, with detail defaulting to empty.
 */
package app.usetimer

data class Notice(val ok: Boolean, val code: String, val detail: String = "")
