/*
 * Holds one report row's label, raw and rounded amounts, and revenue text.
 */
package app.usetimer

data class ReportLine(
    val label: String,
    val raw: Long,
    val rounded: Long,
    val revenue: String,
)
