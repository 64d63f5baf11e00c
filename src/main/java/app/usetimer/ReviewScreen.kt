package app.usetimer

/**
 * The timesheet tab's state: the list scope and filter, the open period, the last notice, the
 * submission allowance and the prepared submission preview. Defaults give an empty "review" list.
 */
internal data class ReviewScreen(
    val scope: String = "review",
    val onlySubmitted: Boolean = false,
    val notice: Notice? = null,
    val detail: ReviewDetail? = null,
    val periods: List<ReviewPeriod> = emptyList(),
    val loading: Boolean = false,
    val allowance: SubmissionAllowance? = null,
    val canPrepare: Boolean = false,
    val previewReady: Boolean = false,
    val previewSeconds: Long = 0,
    val previewEntries: Int = 0,
    val previewBlockers: List<String> = emptyList(),
    val previewSplits: Int = 0,
)
