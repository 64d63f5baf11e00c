package app.usetimer

/** One of the five screens: its tab index, its label and its navigation icon. */
data class ClientDestination(val index: Int, val label: String, val icon: Int)
