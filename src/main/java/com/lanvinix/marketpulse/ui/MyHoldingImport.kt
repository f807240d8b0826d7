package com.lanvinix.marketpulse.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.JsonReader
import android.util.JsonToken
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.BoardIndex
import com.lanvinix.marketpulse.net.BoardSymbol
import com.lanvinix.marketpulse.net.DaraFile
import com.lanvinix.marketpulse.net.DaraXlsx
import com.lanvinix.marketpulse.net.DaraXlsxException
import com.lanvinix.marketpulse.net.DaraXlsxException.Reason
import com.lanvinix.marketpulse.net.DirectNetwork
import com.lanvinix.marketpulse.net.ImportChoice
import com.lanvinix.marketpulse.net.ImportDate
import com.lanvinix.marketpulse.net.MyHoldingInput
import com.lanvinix.marketpulse.net.defaultChoice
import com.lanvinix.marketpulse.net.mergeDaraRows
import com.lanvinix.marketpulse.net.symKey
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.net.NetStatus
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Imports holdings from a Dara portfolio Excel report into «My holdings»: reads the picked
 *  file, resolves each row against the market symbol board, and saves the selected rows one
 *  after another. Every async path checks [gen]/[resetGen] and [vm]'s account epoch before it
 *  writes state. */
class MyHoldingImport(private val vm: AppViewModel) {

    /**
     * A read moves Guide to Reading to Review; a read failure returns to Guide with readError set.
     */
    enum class Stage { Guide, Reading, Review }

    var open by mutableStateOf(false); private set
    var stage by mutableStateOf(Stage.Guide); private set
    var readError by mutableStateOf<String?>(null); private set
    var file by mutableStateOf<DaraFile?>(null); private set
    var fileName by mutableStateOf<String?>(null); private set
    val rows = mutableStateListOf<ImportRow>()

    var board by mutableStateOf<BoardIndex?>(null); private set
    var boardLoading by mutableStateOf(false); private set
    var boardError by mutableStateOf<String?>(null); private set

    var saving by mutableStateOf(false); private set
    var saveDone by mutableIntStateOf(0); private set
    var saveTotal by mutableIntStateOf(0); private set
    /** Summary of a save that left failures; cleared on a new file or save. */
    var saveSummary by mutableStateOf<String?>(null); private set

    /** Bumped by [reset]. A board load captures it at start and only writes state while equal. */
    private var resetGen = 0

    /** Ids of holdings known to exist, used by [reconcile]: taken from [vm]'s list on the first
     *  save after a [reset] and grown with every added holding. */
    private var knownIds: MutableSet<String>? = null

    private var job: Job? = null
    private var bJob: Job? = null
    /** Bumped whenever the running read or save must stop writing state. */
    private var gen = 0

    /** Opens the sheet and loads the holdings list if it was never loaded. */
    fun show() {
        open = true
        // blocker needs the holdings list, so it is loaded when the sheet opens.
        if (!vm.myHoldingsLoaded) vm.loadMyHoldings(true)
    }

    /** Closes the sheet; the review and any running read, board load or save keep going. */
    fun hide() { open = false }

    /** The sheet's cancel: a running save cannot be abandoned, everything else is [reset]. */
    fun cancel() { if (!saving) reset() }

    /** Back to a pristine Guide: cancels the running jobs, closes the sheet and clears all
     *  state, [knownIds] included. */
    fun reset() {
        job?.cancel(); bJob?.cancel(); job = null; bJob = null
        // gen stops the read and the save, and resetGen stops the board load; both must move.
        gen++
        resetGen++
        open = false
        stage = Stage.Guide; readError = null
        file = null; fileName = null
        rows.clear()
        board = null; boardLoading = false; boardError = null
        saving = false; saveDone = 0; saveTotal = 0; saveSummary = null
        // The next save takes a fresh snapshot from vm's list.
        knownIds = null
    }

    /** Back to the Guide, unless a save is running or some row was already added. The board
     *  stays loaded. */
    fun backToGuide() {
        if (saving) return
        // Once any row is added, the review is kept so the added rows and the failures stay
        // visible.
        if (rows.any { it.done }) return
        // gen is bumped so a running read cannot fill the Guide again.
        gen++
        job?.cancel()
        stage = Stage.Guide; readError = null; file = null; fileName = null
        rows.clear(); saveSummary = null
    }

    /** Reads and parses the picked document off the main thread, then fills the review. */
    fun onPicked(context: Context, uri: Uri) {
        // gen is bumped before the old job is cancelled, so that job can no longer write even if
        // it has already passed its last suspension point.
        val myGen = ++gen
        job?.cancel()
        stage = Stage.Reading; readError = null
        // Only the application context is kept by the coroutine.
        val app = context.applicationContext
        job = vm.viewModelScope.launch {
            val epoch = vm.accountEpochNow()
            val parsed = withContext(Dispatchers.IO) {
                try {
                    val name = displayName(app, uri)
                    val bytes = readCapped(app, uri)
                    // Parsing is CPU work, so it moves from IO to Default; the parser gets a
                    // factory for new XML pull parsers.
                    Triple(withContext(Dispatchers.Default) { DaraXlsx.parse(bytes) { Xml.newPullParser() } }, null as String?, name)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: DaraXlsxException) {
                    Triple(null, readErrorText(e.reason), null)
                } catch (e: Exception) {
                    Triple(null, L.t("\u0641\u0627\u06cc\u0644 \u0628\u0627\u0632 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628\u0634 \u06a9\u0646\u06cc\u062f.", "The file could not be opened. Pick it again."), null)
                }
            }
            // A result is dropped if another pick, a reset, backToGuide or an account switch
            // happened meanwhile.
            if (myGen != gen || epoch != vm.accountEpochNow()) return@launch
            val f = parsed.first
            if (f == null) { readError = parsed.second; stage = Stage.Guide; return@launch }
            fileName = parsed.third
            file = f
            rows.clear()
            rows.addAll(mergeDaraRows(f.rows).map { ImportRow(it) })
            stage = Stage.Review
            saveSummary = null
            // A board that is already loaded is reused and the new rows are resolved against it.
            if (board != null) resolveAll(board!!) else loadBoard()
            // The holdings are reloaded so existingQty, the default choices and the row limit use
            // the current list.
            vm.loadMyHoldings(true)
        }
    }

    /** Loads the market symbol board and resolves the rows against it. Without a board no
     *  symbol can be checked, so an empty or failed load is an error. */
    fun loadBoard() {
        // Only one board load runs at a time; a retry tap during a load is ignored.
        if (boardLoading) return
        boardLoading = true
        boardError = null
        // This captures resetGen, not gen, so picking another file or going back to the Guide does
        // not drop a running board load; only reset does.
        val myReset = resetGen
        bJob = vm.viewModelScope.launch {
            val epoch = vm.accountEpochNow()
            val loaded = withContext(Dispatchers.IO) { fetchBoard(vm.getApplication<Application>()) }
            // A dropped load leaves boardLoading untouched; reset has already cleared it.
            if (myReset != resetGen || epoch != vm.accountEpochNow()) return@launch
            boardLoading = false
            val index = loaded
            // An empty board is treated like a failed one: board stays null, so blocker keeps the
            // save disabled.
            if (index == null || index.size == 0) {
                boardError = L.t(
                    "\u0641\u0647\u0631\u0633\u062a \u0646\u0645\u0627\u062f\u0647\u0627\u06cc \u0628\u0627\u0632\u0627\u0631 \u0646\u06cc\u0627\u0645\u062f\u061b \u0628\u062f\u0648\u0646 \u0622\u0646 \u0646\u0645\u0627\u062f\u0647\u0627 \u0628\u0631\u0631\u0633\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u0646\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.",
                    "The market symbol list did not load, so symbols cannot be checked. Try again.")
                return@launch
            }
            board = index
            // Rows read while the board was loading are resolved here.
            resolveAll(index)
        }
    }

    private fun resolveAll(b: BoardIndex) {
        // Done rows keep the resolution they were saved with.
        for (row in rows) if (!row.done) row.resolved = b.exact(row.symbolText)
    }

    /** A manual symbol edit on one row: resolves that row again. */
    fun setSymbol(row: ImportRow, text: String) {
        // Added rows and rows in a running save are frozen.
        if (row.done || saving) return
        row.symbolText = text
        row.resolved = board?.exact(text)
        row.choice = null   // default re-evaluates against the new symbol
    }

    /** Open shares already held of the row's resolved symbol (the [defaultChoice] input). */
    fun existingQty(row: ImportRow): Double =
        row.resolved?.let { vm.myOpenSharesOf(it.name) } ?: 0.0

    /** The row's current choice — an explicit pick, else the [defaultChoice] pre-selection. */
    fun choiceOf(row: ImportRow): ImportChoice =
        row.choice ?: defaultChoice(row.resolved, existingQty(row))

    /** The rows that will actually be sent: not yet done, chosen to add, symbol resolved. */
    fun pending(): List<ImportRow> =
        rows.filter { !it.done && choiceOf(it) == ImportChoice.Add && it.resolved != null }

    /** True when this row is to be added and another added or selected row resolves to the
     *  same symbol. */
    fun duplicateOf(row: ImportRow): Boolean {
        val names = row.resolved?.name ?: return false
        if (row.done || choiceOf(row) != ImportChoice.Add) return false
        val k = symKey(names)
        // The row itself is counted, so more than one means another row shares the symbol; done
        // rows count because they are already on the server.
        return rows.count { it.resolved?.let { r -> symKey(r.name) } == k &&
            (it.done || choiceOf(it) == ImportChoice.Add) } > 1
    }

    /** The single blocker text for the review — one at a time, priority order. Null = savable. */
    fun blocker(): String? {
        // During a save nothing blocks, so no hint is shown over the progress.
        if (saving) return null
        // Checks run in a fixed order and only the first hit is shown: board, holdings list,
        // selection, price, date, duplicate, row limit.
        if (board == null) return if (boardLoading)
            L.t("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0646\u0645\u0627\u062f\u0647\u0627\u2026", "Checking the symbols…")
        else L.t("\u0646\u0645\u0627\u062f\u0647\u0627 \u0628\u0631\u0631\u0633\u06cc \u0646\u0634\u062f\u0647\u200c\u0627\u0646\u062f", "The symbols are not checked yet")
        if (!vm.myHoldingsLoaded)
            return L.t("\u062f\u0631 \u062d\u0627\u0644 \u062e\u0648\u0627\u0646\u062f\u0646 \u00ab\u062e\u0631\u06cc\u062f \u0645\u0646\u00bb\u2026", "Loading your holdings…")
        val p = pending()
        if (p.isEmpty()) return L.t("\u0647\u06cc\u0686 \u0646\u0645\u0627\u062f\u06cc \u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647", "No symbol is selected to add")
        val noPrice = p.count { it.price == null }
        if (noPrice > 0) return L.t(
            "\u0642\u06cc\u0645\u062a \u0633\u0631 \u0628\u0647 \u0633\u0631 ${Fa.d(noPrice)} \u0646\u0645\u0627\u062f \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f",
            "Enter the breakeven price of ${Fa.d(noPrice)} symbol(s)")
        val noDate = p.count { it.date == ImportDate.Invalid }
        if (noDate > 0) return L.t(
            "\u062a\u0627\u0631\u06cc\u062e \u062e\u0631\u06cc\u062f ${Fa.d(noDate)} \u0646\u0645\u0627\u062f \u062f\u0631\u0633\u062a \u0646\u06cc\u0633\u062a\u061b \u06a9\u0627\u0645\u0644 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u062e\u0627\u0644\u06cc \u0628\u06af\u0630\u0627\u0631\u06cc\u062f",
            "Fix or clear the buy date of ${Fa.d(noDate)} symbol(s)")
        if (p.any { duplicateOf(it) }) return L.t(
            "\u06cc\u06a9 \u0646\u0645\u0627\u062f \u062f\u0648 \u0628\u0627\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647\u061b \u06cc\u06a9\u06cc \u0631\u0627 \u00ab\u062b\u0628\u062a \u0646\u0634\u0648\u062f\u00bb \u06a9\u0646\u06cc\u062f",
            "A symbol is selected twice; set one to «skip»")
        // With 48 held, 5 pending and a maximum of 50, the text asks for 3 fewer.
        if (vm.myHoldings.size + p.size > vm.myHoldingsMax) return L.t(
            "\u00ab\u062e\u0631\u06cc\u062f \u0645\u0646\u00bb \u062d\u062f\u0627\u06a9\u062b\u0631 ${Fa.d(vm.myHoldingsMax)} \u0631\u062f\u06cc\u0641 \u062f\u0627\u0631\u062f\u061b ${Fa.d(vm.myHoldings.size + p.size - vm.myHoldingsMax)} \u0646\u0645\u0627\u062f \u06a9\u0645\u062a\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f",
            "«My holdings» holds at most ${Fa.d(vm.myHoldingsMax)} rows; select ${Fa.d(vm.myHoldings.size + p.size - vm.myHoldingsMax)} fewer")
        return null
    }

    /** Saves the pending rows one after another; only rows not yet done are sent, so a second
     *  save after a partial failure sends exactly the failures. */
    fun save() {
        // blocker is checked again, so a tap that arrives before the UI updates cannot send an
        // invalid batch.
        if (saving || blocker() != null) return
        val pending = pending()
        if (pending.isEmpty()) return
        // saving is set before launch, so a second tap returns at the first check.
        saving = true
        saveSummary = null
        saveDone = 0
        saveTotal = pending.size
        // gen is not bumped: a save continues the current review, and anything that bumps gen
        // later stops it.
        val myGen = gen
        val app = vm.getApplication<Application>()
        job = vm.viewModelScope.launch {
            sendBatch(pending, myGen, app)
        }
    }

    private suspend fun sendBatch(pending: List<ImportRow>, myGen: Int, app: Application) {
        val epoch = vm.accountEpochNow()
        // The snapshot is taken once per reset and then only grows, so a holding added by an
        // earlier try of this import is never mistaken for the echo of a later ambiguous failure.
        val ids = knownIds ?: HashSet<String>().also { for (h in vm.myHoldings) it.add(h.id); knownIds = it }
        try {
            // An ambiguous failure from an earlier try may have been stored after all:
            // match it against the server list before sending again.
            if (pending.any { (it.status as? ImportRowStatus.Failed)?.ambiguous == true })
                // This runs before any row is resent, so a row that reached the server despite its
                // error is marked done here and is not added a second time.
                reconcile(pending, ids)
            for (row in pending) {
                // This is checked before every row, so a reset or an account switch stops the
                // batch between two requests, never during one.
                if (gen != myGen || epoch != vm.accountEpochNow()) return   // reset or account change mid-batch
                // A row that reconcile marked done is only counted and not sent.
                if (row.done) { saveDone++; continue }
                // pending already requires a symbol and blocker a price, so these continues only
                // narrow the types.
                val resolved = row.resolved ?: continue
                val price = row.price ?: continue
                // A date that is not At gives no timestamp; blocker keeps Invalid dates out of a
                // save, so this covers an empty date.
                val ts = (row.date as? ImportDate.At)?.ms
                row.status = ImportRowStatus.Saving
                val input = MyHoldingInput(
                    resolved.name, row.line.quantity, price, null, null, null, ts, ts == null, null)
                when (val r = Api.addMyHolding(app, input)) {
                    is Api.Result.Ok -> {
                        ids.add(r.data.id)
                        row.status = ImportRowStatus.Done(r.data.id)
                    }
                    is Api.Result.Err -> {
                        // Status 0 (no answer) or 5xx leaves it unknown whether the holding was
                        // stored, so the next save reconciles first; 4xx failures are resent
                        // without that check.
                        row.status = ImportRowStatus.Failed(
                            NetStatus.friendly(r.message),
                            ambiguous = r.status == 0 || r.status >= 500)
                    }
                }
                saveDone++
            }
        } finally {
            // If gen moved, whatever moved it owns the saving flag, and it is left alone here.
            if (gen == myGen) saving = false
        }
        // A stale batch neither refreshes the list nor shows a toast or summary.
        if (myGen != gen || epoch != vm.accountEpochNow()) return
        vm.loadMyHoldings(true)
        val success = pending.count { it.done }
        val failed = pending.count { it.status is ImportRowStatus.Failed }
        if (failed == 0) {
            val msg = L.t(
                "${Fa.d(success)} \u0646\u0645\u0627\u062f \u062f\u0631 \u00ab\u062e\u0631\u06cc\u062f \u0645\u0646\u00bb \u062b\u0628\u062a \u0634\u062f",
                "${Fa.d(success)} symbol(s) added to «My holdings»")
            vm.showToast(msg)
            // Full success closes the sheet and clears everything, knownIds included.
            reset()
        } else {
            saveSummary = L.t(
                "${Fa.d(success)} \u0646\u0645\u0627\u062f \u062b\u0628\u062a \u0634\u062f \u0648 ${Fa.d(failed)} \u0646\u0645\u0627\u062f \u062b\u0628\u062a \u0646\u0634\u062f. \u00ab\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647\u00bb \u0641\u0642\u0637 \u0647\u0645\u0627\u0646\u200c\u0647\u0627 \u0631\u0627 \u0645\u06cc\u200c\u0641\u0631\u0633\u062a\u062f.",
                "${Fa.d(success)} added, ${Fa.d(failed)} not added. «Try again» sends only those.")
            // Sheet hidden: the summary is shown as a toast instead.
            if (!open) vm.showToast(saveSummary.orEmpty(), false)
        }
    }

    /** Marks an ambiguous failure done when the server list holds an open holding not known yet
     *  with the same symbol, quantity and buy price. A failed read leaves the rows as they are. */
    private suspend fun reconcile(pending: List<ImportRow>, ids: MutableSet<String>) {
        // An Ok answer without data counts as a failed read, so the ambiguous rows stay failed and
        // are sent again.
        val live = when (val r = Api.myHoldings(vm.getApplication<Application>(), vm.priceBasis)) {
            is Api.Result.Ok -> r.data ?: return
            is Api.Result.Err -> return
        }
        for (row in pending) {
            if ((row.status as? ImportRowStatus.Failed)?.ambiguous != true) continue
            val symbol = row.resolved?.name ?: continue
            val price = row.price ?: continue
            // An echo must be open, not already known, and match symbol key, quantity and buy
            // price exactly; the Double comparison is exact, so 1250.0 does not match 1250.5.
            val echo = live.holdings.firstOrNull {
                it.id !in ids && it.sellPrice == null && symKey(it.symbol) == symKey(symbol) &&
                    it.quantity == row.line.quantity && it.buyPrice == price
            } ?: continue
            // The id joins the known set at once, so two identical failed rows cannot both claim
            // the same server holding.
            ids.add(echo.id)
            row.status = ImportRowStatus.Done(echo.id)
        }
    }

    /** The document's [OpenableColumns.DISPLAY_NAME], or null. */
    private fun displayName(context: Context, uri: Uri): String? =
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) { null }

    /** Streams the Uri into memory, failing as soon as it grows past 8 MiB. */
    private fun readCapped(context: Context, uri: Uri): ByteArray {
        // A provider that gives no stream is reported as an empty file.
        val stream = context.contentResolver.openInputStream(uri) ?: throw DaraXlsxException(Reason.Empty)
        stream.use { ins ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16384)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // This is checked after each write, so at most 8 MiB plus one 16 KiB buffer is
                // held before TooBig is thrown.
                if (out.size() > 8_388_608) throw DaraXlsxException(Reason.TooBig)   // 8 MiB
            }
            return out.toByteArray()
        }
    }

    private fun readErrorText(r: Reason): String = when (r) {
        Reason.Empty -> L.t("\u0641\u0627\u06cc\u0644 \u062e\u0627\u0644\u06cc \u0627\u0633\u062a.", "The file is empty.")
        Reason.TooBig -> L.t("\u0641\u0627\u06cc\u0644 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0628\u0632\u0631\u06af \u0627\u0633\u062a\u061b \u06af\u0632\u0627\u0631\u0634 \u062f\u0627\u0631\u0627 \u0686\u0646\u062f \u06a9\u06cc\u0644\u0648\u0628\u0627\u06cc\u062a \u0627\u0633\u062a.",
            "The file is too big; the Dara report is a few kilobytes.")
        Reason.OldXls -> L.t("\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0627\u06a9\u0633\u0644 \u0642\u062f\u06cc\u0645\u06cc (xls) \u06cc\u0627 \u0631\u0645\u0632\u062f\u0627\u0631 \u0627\u0633\u062a. \u0647\u0645\u0627\u0646 \u00ab\u062f\u0631\u06cc\u0627\u0641\u062a \u06af\u0632\u0627\u0631\u0634\u00bb \u0633\u0627\u0645\u0627\u0646\u0647 \u062f\u0627\u0631\u0627 \u0631\u0627 \u0628\u062f\u0648\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.",
            "This is an old (xls) or password-protected Excel file. Pick the unchanged \u00ab\u062f\u0631\u06cc\u0627\u0641\u062a \u06af\u0632\u0627\u0631\u0634\u00bb file from Dara.")
        Reason.Html -> L.t("\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0635\u0641\u062d\u0647 \u0648\u0628 \u0627\u0633\u062a\u060c \u0646\u0647 \u0627\u06a9\u0633\u0644. \u0627\u0632 \u00ab\u062f\u0631\u06cc\u0627\u0641\u062a \u06af\u0632\u0627\u0631\u0634\u00bb \u062f\u0631 \u00ab\u0633\u0628\u062f \u062f\u0627\u0631\u0627\u06cc\u06cc\u00bb \u0641\u0627\u06cc\u0644 \u0631\u0627 \u0628\u06af\u06cc\u0631\u06cc\u062f.",
            "This file is a web page, not Excel. Get the file with \u00ab\u062f\u0631\u06cc\u0627\u0641\u062a \u06af\u0632\u0627\u0631\u0634\u00bb in \u00ab\u0633\u0628\u062f \u062f\u0627\u0631\u0627\u06cc\u06cc\u00bb.")
        Reason.NotXlsx -> L.t("\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0627\u06a9\u0633\u0644 (xlsx) \u0646\u06cc\u0633\u062a.", "This file is not an Excel (xlsx) file.")
        Reason.Broken -> L.t("\u0641\u0627\u06cc\u0644 \u062e\u0631\u0627\u0628 \u06cc\u0627 \u0646\u0627\u0642\u0635 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f\u0634 \u06a9\u0646\u06cc\u062f.", "The file is broken or incomplete; download it again.")
        Reason.NoSheet -> L.t("\u062f\u0631 \u0641\u0627\u06cc\u0644 \u0647\u06cc\u0686 \u0635\u0641\u062d\u0647\u200c\u0627\u06cc \u0646\u0628\u0648\u062f.", "The file has no sheet.")
        Reason.NoHeader -> L.t("\u0633\u062a\u0648\u0646\u200c\u0647\u0627\u06cc \u00ab\u0646\u0645\u0627\u062f\u00bb \u0648 \u00ab\u062a\u0639\u062f\u0627\u062f \u0633\u0647\u0645\u00bb \u062f\u0631 \u0641\u0627\u06cc\u0644 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f. \u0641\u0627\u06cc\u0644 \u06af\u0632\u0627\u0631\u0634 \u00ab\u0633\u0628\u062f \u062f\u0627\u0631\u0627\u06cc\u06cc\u00bb \u0633\u0627\u0645\u0627\u0646\u0647 \u062f\u0627\u0631\u0627 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.",
            "The \u00ab\u0646\u0645\u0627\u062f\u00bb and \u00ab\u062a\u0639\u062f\u0627\u062f \u0633\u0647\u0645\u00bb columns were not found. Pick the \u00ab\u0633\u0628\u062f \u062f\u0627\u0631\u0627\u06cc\u06cc\u00bb report from Dara.")
        Reason.NoRows -> L.t("\u062f\u0631 \u0641\u0627\u06cc\u0644 \u0647\u06cc\u0686 \u0633\u0647\u0645\u06cc \u0646\u0628\u0648\u062f.", "The file has no holdings.")
    }

    /** Downloads the market symbol board; null on a non-2xx answer or any failure. */
    private fun fetchBoard(context: Context): BoardIndex? {
        val url = "https://www.backend.example/api/market-cache/symbols"
        return try {
            DirectNetwork.perform(context, url, true) { a ->
                val conn = a.conn
                // Redirects are not followed and reads time out after 30 s.
                conn.requestMethod = "GET"; conn.readTimeout = 30_000; conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", "MarketApp-Android")
                val code = a.status()
                // Any non-2xx status gives null, which loadBoard reports as a board error.
                if (code !in 200..299) return@perform null
                JsonReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { rd ->
                    BoardIndex(readBoard(rd))
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
    }

    /** The board JSON into entries: a bare array, or an object holding it under `data`,
     *  `symbols` or `rows`; entries are `{name, full_name}`, those without a name are skipped. */
    private fun readBoard(rd: JsonReader): List<BoardSymbol> {
        // The number only sets the initial capacity; the list grows as needed.
        val out = ArrayList<BoardSymbol>(1200)
        fun readArray() {
            rd.beginArray()
            while (rd.hasNext()) {
                // Array items that are not objects are skipped.
                if (rd.peek() != JsonToken.BEGIN_OBJECT) { rd.skipValue(); continue }
                rd.beginObject()
                var name = ""; var full = ""
                while (rd.hasNext()) {
                    when (rd.nextName()) {
                        "name" -> name = if (rd.peek() == JsonToken.STRING) rd.nextString() else { rd.skipValue(); "" }
                        "full_name" -> full = if (rd.peek() == JsonToken.STRING) rd.nextString() else { rd.skipValue(); "" }
                        else -> rd.skipValue()
                    }
                }
                rd.endObject()
                // Names and full names are trimmed; blank names are dropped.
                if (name.isNotBlank()) out.add(BoardSymbol(name.trim(), full.trim()))
            }
            rd.endArray()
        }
        when (rd.peek()) {
            JsonToken.BEGIN_ARRAY -> readArray()
            JsonToken.BEGIN_OBJECT -> {
                rd.beginObject()
                while (rd.hasNext()) {
                    when (rd.nextName()) {
                        "data", "symbols", "rows" ->
                            if (rd.peek() == JsonToken.BEGIN_ARRAY) readArray() else rd.skipValue()
                        else -> rd.skipValue()
                    }
                }
                rd.endObject()
            }
            else -> rd.skipValue()
        }
        return out
    }
}
