package app.usetimer

/** The user's remaining submission allowance. */
data class SubmissionAllowance(
    val limited: Boolean,
    val limit: Int?,        // per month; null = unlimited
    val used: Int,
    val remaining: Int?,    // null = unlimited
    val month: String,
    val resetsAt: String,
    val upgradeUrl: String,
)
