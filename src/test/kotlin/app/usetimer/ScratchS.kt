package app.usetimer

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.usetimer.stubs.HostRule
import app.usetimer.stubs.TestDocsProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScratchS {
    @get:Rule val host = HostRule()

    private fun log(s: String) = println("SCR $s")

    @Test
    fun flows() = runBlocking {
        I18n.language = AppLanguage.EN
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val r = TimerRepository.get(ctx)
        r.initialize()
        r.connect(host.server.url)
        log("account=${r.account.value}")
        val address = r.startFidusoSignIn()
        log("browser=$address code=${r.account.value.fidusoUserCode}")
        r.checkFidusoSignIn(); log("pending notice=${r.account.value.notice}")
        log("visit=" + host.server.fiduso.visit(address))
        r.checkFidusoSignIn(); log("after approve notice=${r.account.value.notice} msg=${r.state.value.message}")
        val s = r.state.value
        log("signedIn=${s.accountSignedIn} name=${s.accountName} ws=${s.workspaces} entries=${s.entries.size} projects=${s.projects} rate=${s.currentHourlyRate} ${s.currentCurrency} catalogMgr=${s.canManageCatalog}")
        val website = s.projects.first { it.name == "Website" }.id
        r.start("Design review", website, true, emptyList())
        r.pause(); r.resume()
        log("queued=${r.state.value.pending} timer=${r.state.value.timer}")
        log("sync=${r.synchronize()} msg=${r.state.value.message} timer=${r.state.value.timer?.version}")
        r.stop(); log("sync stop=${r.synchronize()} entries=${r.state.value.entries.size}")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        r.manual("Manual one", website, now.minusSeconds(7200).toString(), now.minusSeconds(3600).toString(), true, emptyList())
        log("sync manual=${r.synchronize()}")
        val manual = r.state.value.entries.first { it.description == "Manual one" }
        r.editEntry(manual.id, "Manual bad", website, true, manual.start, Instant.parse(manual.start).minusSeconds(60).toString())
        log("sync bad edit=${r.synchronize()} msg=${r.state.value.message} conflicts=${r.state.value.conflicts} details=${r.state.value.conflictDetails}")
        r.discardBlocked(); log("after discard pending=${r.state.value.pending}")
        r.splitEntry(manual.id, ""); log("after split entries=${r.state.value.entries.map { it.description + " " + it.start + "-" + it.stop }}")
        val two = r.state.value.entries.filter { it.description == "Manual one" }
        r.mergeEntries(two.map { it.id }, two[0].id); log("after merge live=${r.state.value.entries.count { it.description == "Manual one" }} deleted=${r.state.value.deletedEntries.size}")
        r.deleteEntry(two[0].id); r.synchronize(); log("deleted=${r.state.value.deletedEntries.map { it.description }}")
        r.restoreEntry(two[0].id); r.synchronize(); log("restored deleted=${r.state.value.deletedEntries.size}")
        // reports
        val today = LocalDate.now(ZoneId.of("Asia/Jerusalem"))
        r.generateReport("detailed", today.minusDays(30).toString(), today.toString(), "project", null, "all", "")
        log("report rows=${r.state.value.reportRows.size} total=${r.state.value.reportSeconds} warn=${r.state.value.reportWarnings} more=${r.state.value.reportHasMore}")
        r.generateReport("summary", today.minusDays(30).toString(), today.toString(), "client", null, "billable", "")
        log("summary=${r.state.value.reportRows} warn=${r.state.value.reportWarnings}")
        r.generateReport("weekly", today.minusDays(30).toString(), today.toString(), "project", null, "all", "")
        log("weekly=${r.state.value.reportRows}")
        for (f in listOf("csv", "xlsx", "json")) { r.exportReport(TestDocsProvider.uri("r.$f"), f); log("export $f ${TestDocsProvider.file(ctx, "r.$f").length()} bytes") }
        log("csv:\n" + TestDocsProvider.file(ctx, "r.csv").readText())
        // import
        TestDocsProvider.file(ctx, "in.csv").writeText("description,project,start,stop,tags,billable\nImported A,Website,${today.minusDays(3)} 08:00,${today.minusDays(3)} 09:00,design,yes\n\"Imported, B\",Internal,${today.minusDays(3)} 10:00,${today.minusDays(3)} 10:30,,\n")
        r.chooseImportFile(TestDocsProvider.uri("in.csv"), "Old tracker", true)
        r.previewImport(); log("import preview=${r.state.value.importSummary} actions=${r.state.value.importActions}")
        r.applyImport(); log("import applied=${r.state.value.importSummary} actions=${r.state.value.importActions}")
        Thread.sleep(1000)
        r.loadImportHistory(); r.openImport(r.state.value.importHistory.first()); log("import later=${r.state.value.importSummary} actions=${r.state.value.importActions}")
        r.reconcileImport(); log("reconcile=${r.state.value.importReconciliation}")
        TestDocsProvider.file(ctx, "bad.csv").writeText("description,start,stop\nx,yesterday,today\n")
        r.chooseImportFile(TestDocsProvider.uri("bad.csv"), "Bad", true); r.previewImport(); log("bad import=${r.state.value.importSummary} actions=${r.state.value.importActions}")
        // catalog
        r.saveCatalogItem("tags", "", "urgent", null, "", false); log("tags=${r.state.value.catalog["tags"]?.map { it.name }} msg=${r.state.value.message}")
        val urgent = r.state.value.catalog.getValue("tags").first { it.name == "urgent" }
        r.archiveCatalogItem("tags", urgent.id); log("archived active=${r.state.value.catalog.getValue("tags").first { it.name == "urgent" }.active}")
        runCatching { r.saveCatalogItem("tags", "", "design", null, "", false) }.onFailure { log("dup tag: $it") }
        // review
        r.setReviewScope("review"); log("review periods=${r.review.value.periods} allowance=${r.review.value.allowance} notice=${r.review.value.notice}")
        r.openReview(r.review.value.periods.first()); log("detail=${r.review.value.detail}")
        r.reviewAction("reject", ""); log("reject empty notice=${r.review.value.notice}")
        r.reviewAction("approve", ""); log("approve notice=${r.review.value.notice} status=${r.review.value.detail?.status}")
        r.reviewAction("reopen", "Hours on Tuesday are missing"); log("reopen notice=${r.review.value.notice} status=${r.review.value.detail?.status}")
        r.closeReview()
        r.setReviewScope("mine")
        r.createPeriod(today.minusDays(2).toString(), today.toString()); log("create notice=${r.review.value.notice} detail=${r.review.value.detail} canPrepare=${r.review.value.canPrepare}")
        r.previewPeriod(); log("preview notice=${r.review.value.notice} ready=${r.review.value.previewReady} secs=${r.review.value.previewSeconds} n=${r.review.value.previewEntries} blockers=${r.review.value.previewBlockers} splits=${r.review.value.previewSplits} can=${r.canSubmitPeriod(true, true)}")
        r.submitPeriod(true, true); log("submit notice=${r.review.value.notice} status=${r.review.value.detail?.status} allowance=${r.review.value.allowance}")
        val locked = r.state.value.entries.first { it.description == "Client review" }
        log("locked flag=${locked.locked}")
        r.editEntry(locked.id, "Changed", null, false, locked.start, locked.stop!!)
        log("locked edit sync=${r.synchronize()} details=${r.state.value.conflictDetails}")
        r.discardBlocked()
        // updates, account forms
        r.checkForUpdate(true); log("update=${r.state.value.updateAvailable} status=${r.state.value.updateCheckStatus}")
        r.register("Noa Bar", "noa@example.com", "correct horse battery", "correct horse battery"); log("register=${r.account.value.notice}")
        r.register("Noa Bar", "noa@example.com", "correct horse battery", "correct horse battery"); log("register again=${r.account.value.notice}")
        r.requestPasswordReset("noa@example.com"); log("reset=${r.account.value.notice} outbox=${host.server.outbox}")
        // expiry
        host.server.expireSessions("dana@example.com")
        log("sync after expiry=${r.synchronize()} msg=${r.state.value.message} access=${r.state.value.accountAccess}")
    }
}
