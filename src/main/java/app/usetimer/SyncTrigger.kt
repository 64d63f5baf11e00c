package app.usetimer

/** What started an auto-sync run (see [AutoSync]). */
enum class SyncTrigger { LAUNCH, FOREGROUND, PERIODIC }
