/*
 * Publishes whatever the composer holds, as an extension of AppViewModel. It first checks the form
 * and stops with a toast when something is wrong. It then compresses the picked images locally,
 * uploads documents, voice and images, and sends one of five server calls: attach, note, sell,
 * convert or update a watch row, or create a new item. Compression runs before any network call,
 * so an unreadable image aborts before anything is uploaded. Every early return shown here sets
 * publishBusy back to false. On success the shared composer fields are reset and the feed is
 * reloaded. On failure they are left as typed.
 */
package com.lanvinix.marketpulse.ui

import android.net.Uri
import com.lanvinix.marketpulse.data.Filter
import com.lanvinix.marketpulse.data.PostKind
import com.lanvinix.marketpulse.data.SellMode
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.ImagePrep
import com.lanvinix.marketpulse.util.TextEntity
import java.io.File
import org.json.JSONObject

/**
 * The publish flow: validation → compress and upload images, documents and
 * voice → create / sell / convert / update / attach → attach leftover
 * documents → on success reset the whole composer and refresh.
 */
internal suspend fun AppViewModel.publishPost(
    attachTo: FeedItem?,
    publishedKind: PostKind,
    publishedSellTarget: FeedItem?,
    publishedSymbol: String,
    publishedSellQty: Double?,
    publishedSellMode: SellMode,
    publishedImages: List<Uri>,
    publishedBasket: RiskBasket,
    publishedEntry: String?,
    publishedAmount: String?,
    publishedDocs: List<Docs.Picked>,
    publishedNote: String?,
    publishedNoteEntities: List<TextEntity>?,
    publishedVoiceLength: Double,
    publishedVoiceBars: List<Int>,
    publishedEntryLow: Double?,
    publishedEntryHigh: Double?,
    publishedStopLoss: Double?,
    publishedTakeProfit: Double?,
    publishedFee: Double?,
    publishedWatchStage: WatchStage,
) {
        // Buy gates: fee and price must be resolvable.
        if (attachTo == null && publishedKind == PostKind.Buy) {
            // A non-null buyFeeError or buyPriceBlocking is itself the toast text. These gates
            // only run for a new Buy, not when attaching to an existing symbol.
            buyFeeError?.let { msg ->
                showToast(msg); publishBusy = false; return
            }
            buyPriceBlocking?.let { msg ->
                showToast(msg); publishBusy = false; return
            }
        }
        // Entry range and stop/target checks for Buy and Watch.
        if (attachTo == null && (publishedKind == PostKind.Buy || publishedKind == PostKind.Watch)) {
            // Buy and Watch both go through the entry-range and stop/target checks, in that order,
            // and the first non-null message wins.
            entryRangeError?.let { msg -> showToast(msg); publishBusy = false; return }
            stopTargetError?.let { msg -> showToast(msg); publishBusy = false; return }
        }
        // Sell validation: the symbol must be an open position with a valid
        // quantity/amount and room for the new charts.
        val sellTarget: FeedItem? = if (attachTo == null && publishedKind == PostKind.Sell) {
            val target = publishedSellTarget
            // A null target means the typed symbol matched no open position, so there is nothing
            // to sell.
            if (target == null) {
                showToast("«$publishedSymbol» در موقعیت‌های باز نیست — فروش ثبت نشد", false)
                publishBusy = false
                return
            }
            sellQtyError?.let { msg -> showToast(msg); publishBusy = false; return }
            sellPriceError?.let { msg -> showToast(msg); publishBusy = false; return }
            // publishedSellQty holds either a share count or a money amount, depending on
            // publishedSellMode, and the error text follows the mode.
            if (publishedSellQty == null || publishedSellQty <= 0.0) {
                showToast(
                    if (publishedSellMode == SellMode.Amount) "مبلغ فروش نامعتبر است"
                    else "تعداد سهم نامعتبر است"
                )
                publishBusy = false
                return
            }
            // Each row holds at most three charts, counting existing and new ones. For example, 2
            // existing plus 2 picked gives 4, which is over 3, so the sell is refused.
            if (target.imagePaths.size + publishedImages.size > 3) {
                showToast("این سیگنال از قبل ${Fa.d(target.imagePaths.size)} نمودار دارد؛ حداکثر ${Fa.d(3)} تاست")
                publishBusy = false
                return
            }
            target
        } else {
            null
        }
        // watchMode is true only for a new Buy or Watch that is not an attach.
        val watchMode = attachTo == null &&
            (publishedKind == PostKind.Buy || publishedKind == PostKind.Watch)
        // An existing watch row for this symbol and basket, if any.
        val watchTarget: FeedItem? = if (watchMode) {
            // A non-null row means this Buy or Watch will change an existing watch row instead of
            // creating a new item.
            val row = watchRowFor(publishedSymbol, publishedBasket)
            // Buying on an existing row needs both entry price and capital.
            if (row != null && publishedKind == PostKind.Buy &&
                (parseNum(publishedEntry) == null || parseNum(publishedAmount) == null)) {
                showToast("قیمت خرید و مبلغ سرمایه‌گذاری را وارد کنید")
                publishBusy = false
                return
            }
            // remaining is 3 minus existing charts minus picked images. For example, 1 existing
            // and 2 picked gives 0, which is allowed. With no row it is 0, so the check below
            // cannot fire.
            val remaining = row?.let {
                3 - it.imagePaths.size - publishedImages.size
            } ?: 0
            if (row != null && remaining < 0) {
                showToast("این نماد از قبل ${Fa.d(row.imagePaths.size)} نمودار دارد؛ حداکثر ${Fa.d(3)} تاست")
                publishBusy = false
                return
            }
            row
        } else {
            null
        }
        // Saved v5 levels of the target row, used when none are typed.
        val log = watchTarget?.let { Api.v5RowOf(it.id) }
        // Documents are uploaded up front only for notes and new rows; other
        // posts get them attached after the create.
        val allowsExtras = !(attachTo != null ||
            (publishedKind != PostKind.Note &&
                (publishedKind == PostKind.Sell || watchTarget != null)))

        // ── Phase 1: local image compression ───────────────────────────────
        val imageFiles = mutableListOf<File>()
        // The loop stops at the first image ImagePrep.compress cannot read and does not compress
        // the ones after it.
        var compressFailed = false
        for ((i, uri) in publishedImages.withIndex()) {
            val f = ImagePrep.compress(ctx, uri, i)
            if (f == null) { compressFailed = true; break }
            imageFiles.add(f)
        }
        if (compressFailed) {
            // Files already compressed are deleted before aborting, so a failed read leaves no
            // temporary files behind.
            imageFiles.forEach { it.delete() }
            showToast("خواندن یکی از تصویرها ممکن نشد", false); publishBusy = false; return
        }

        // ── Phase 2: upload document attachments ───────────────────────────
        val docIds = mutableListOf<Api.DocUpload>()
        // allowsExtras is true only for a Note or a brand-new Buy/Watch row, the two calls that
        // take docIds. A failed document stops the publish. Documents uploaded before the failure
        // stay on the server.
        if (allowsExtras && publishedDocs.isNotEmpty()) {
            for (d in publishedDocs) {
                when (val up = Api.uploadDoc(ctx, d.uri, d.name, d.size)) {
                    is Api.Result.Ok -> docIds.add(up.data)
                    is Api.Result.Err -> {
                        imageFiles.forEach { it.delete() }
                        showToast(up.message); publishBusy = false; return
                    }
                }
            }
        }

        // ── Phase 3: upload voice ───────────────────────────────────────────
        var uploadedVoiceId: String? = null
        // recordedFile is read once, so the upload and the later reset work on the same file
        // reference.
        val voiceFile = recordedFile
        if (voiceFile != null) {
            when (val up = Api.uploadVoice(ctx, voiceFile)) {
                is Api.Result.Ok -> uploadedVoiceId = up.data
                is Api.Result.Err -> {
                    imageFiles.forEach { it.delete() }
                    showToast(up.message); publishBusy = false; return
                }
            }
        }

        // ── Phase 4: upload images; each compressed file is deleted once
        //             uploaded, and the first failure stops the publish. ────
        val imageUrls = mutableListOf<String>()
        // Images are uploaded last, after documents and voice have succeeded.
        for (f in imageFiles) {
            val up = Api.uploadImage(ctx, f)
            // Each file is deleted right after its upload attempt, whether it succeeded or not.
            // The failure branch then deletes the rest.
            f.delete()
            when (up) {
                is Api.Result.Ok -> imageUrls.add(up.data)
                is Api.Result.Err -> {
                    imageFiles.forEach { it.delete() }
                    showToast(up.message); publishBusy = false; return
                }
            }
        }

        // A length of zero or less becomes null for the sell, convert, update and create calls.
        // The attach and note calls get the raw publishedVoiceLength instead.
        val savedVoiceDuration = publishedVoiceLength.takeIf { it > 0 }

        // ── Phase 5: create / sell / convert / update / attach ─────────────
        val result: Api.Result<JSONObject> = when {
            // An attach target takes priority over publishedKind, so the kind is ignored when
            // attaching.
            attachTo != null -> attachToSymbol(
                attachTo, publishedNote, publishedNoteEntities, uploadedVoiceId, publishedVoiceLength, publishedVoiceBars, imageUrls)
            publishedKind == PostKind.Note -> Api.createMarketVoice(
                ctx, publishedNote, uploadedVoiceId, publishedVoiceLength, publishedVoiceBars, imageUrls,
                docIds, publishedNoteEntities)
            publishedKind == PostKind.Sell -> {
                // sellTarget is non-null here because the Sell validation above returned whenever
                // it was null.
                val sT = sellTarget!!
                // Typed price, else the symbol's last close.
                val saleQty = publishedSellQty
                // A typed entry price takes precedence. Otherwise the symbol's last close from
                // quoteOf is used.
                val price: Double? = parseNum(publishedEntry)
                    ?: quoteOf(sT.symbol)?.closePrice
                // This price check comes after the media uploads, so a missing price aborts only
                // once they are done.
                if (price == null || price <= 0.0) {
                    showToast("قیمت فروش را وارد کنید (قیمت لحظه‌ای تابلو در دسترس نیست)", false)
                    publishBusy = false
                    return
                }
                // With no new images an empty list is sent. Otherwise existing and new paths are
                // merged without repeats, for example [a, b] + [b, c] gives [a, b, c].
                val mergedImages = if (imageUrls.isEmpty()) emptyList()
                    else (sT.imagePaths + imageUrls).distinct()
                Api.sellItem(
                    ctx, sT.id, price, publishedNote, uploadedVoiceId,
                    savedVoiceDuration, publishedVoiceBars, mergedImages,
                    // Only the active mode's value is sent.
                    if (publishedSellMode == SellMode.Shares) saleQty else null,
                    if (publishedSellMode == SellMode.Amount) saleQty else null,
                    publishedNoteEntities,
                )
            }
            // Buy/Watch on an existing row: Buy converts it, Watch updates it.
            watchTarget != null -> {
                // Untyped range/levels fall back to the row's saved positive values.
                val noRange = publishedEntryLow == null && publishedEntryHigh == null
                // Range and levels fall back as pairs. If only a stop loss is typed, noLevels is
                // false and take-profit is sent as the null the user left.
                val noLevels = publishedStopLoss == null && publishedTakeProfit == null
                // A saved range value is reused only when it is positive; otherwise null is sent.
                val tEntryLow = if (noRange) watchTarget.entryLowRial?.takeIf { it > 0.0 } else publishedEntryLow
                val tEntryHigh = if (noRange) watchTarget.entryHighRial?.takeIf { it > 0.0 } else publishedEntryHigh
                // Stop and target fall back to the v5 row from Api.v5RowOf, not to the watch row
                // itself. A missing v5 row yields null for both.
                val tStops = if (noLevels) log?.stopLossRial?.takeIf { it > 0.0 } else publishedStopLoss
                val tTargets = if (noLevels) log?.takeProfitRial?.takeIf { it > 0.0 } else publishedTakeProfit
                // tRefs follows the same merge rule as the sell images.
                val tRefs = if (imageUrls.isEmpty()) emptyList()
                    else (watchTarget.imagePaths + imageUrls).distinct()
                if (watchTarget != null && publishedKind == PostKind.Buy) {
                    // Both parses were checked non-null before any upload for a Buy on an existing
                    // row, so `!!` holds here.
                    val entryP = parseNum(publishedEntry)!!
                    val amount = parseNum(publishedAmount)!!
                    // A Buy on an existing watch row turns it into a position. It passes the
                    // merged references and fallback levels together with the basket.
                    Api.convertWatchToBuy(
                        ctx, watchTarget.id, entryP, amount,
                        publishedFee,
                        tEntryLow, tEntryHigh,
                        publishedNote, uploadedVoiceId,
                        savedVoiceDuration, publishedVoiceBars,
                        tRefs,
                        tStops, tTargets,
                        publishedBasket.wire,
                        publishedNoteEntities,
                    )
                } else {
                // A Watch on an existing row sends the new stage and basket, along with the
                // fallback range and levels.
                Api.updateWatchRow(
                    ctx, watchTarget.id,
                    publishedWatchStage.wire, publishedBasket.wire,
                    tEntryLow, tEntryHigh, tStops, tTargets,
                    publishedNote, uploadedVoiceId,
                    savedVoiceDuration, publishedVoiceBars,
                    tRefs,
                    publishedNoteEntities,
                )
                }
            }
            else -> Api.createItem(
                ctx, publishedSymbol, if (publishedKind == PostKind.Buy) "BOUGHT" else "WATCHLIST",
                publishedNote, if (publishedKind == PostKind.Buy) parseNum(publishedEntry) else null,
                if (publishedKind == PostKind.Buy) parseNum(publishedAmount) else null,
                uploadedVoiceId, savedVoiceDuration, publishedVoiceBars, imageUrls,
                if (publishedKind == PostKind.Buy) publishedFee else null,
                publishedEntryLow,
                publishedEntryHigh,
                if (publishedKind == PostKind.Watch)
                    publishedWatchStage.wire else null,
                publishedStopLoss,
                publishedTakeProfit,
                publishedBasket.wire,
                docIds,
                publishedNoteEntities,
            )
        }

        // ── Phase 6: attach the picked documents to posts that did not take
        // them with the create.
        var docLinked = if (allowsExtras) docIds.size else 0
        // When allowsExtras is true, documents already went out with the create, so their count
        // counts as linked.
        var docError: String? = null
        // The second document pass runs only after a successful call, and only for posts that did
        // not take docIds with the create.
        if (result is Api.Result.Ok && publishedDocs.isNotEmpty() && !allowsExtras) {
            // The new id is read from data.id. A blank value or the literal text "null" counts as
            // no id.
            val parsedId = result.data.optJSONObject("data")?.optString("id")
                ?.takeIf { it.isNotBlank() && it != "null" }
            // The target id is chosen in this order: the attach target, then the returned id, then
            // the watch row, then the sell target.
            val postId = if (attachTo != null) attachTo.id
                else parsedId ?: watchTarget?.id ?: sellTarget?.id
            // attachPickedDocs reports how many documents it linked and an error message.
            val ar = attachPickedDocs(publishedDocs, postId, null)
            docLinked = ar.done
            // The error is shown only when fewer documents than picked were linked.
            docError = if (ar.done < publishedDocs.size) ar.error else null
        }

        // publishBusy is cleared before either outcome is handled, so the UI leaves its busy state
        // even on error.
        publishBusy = false
        when (result) {
            is Api.Result.Ok -> {
                // On success every composer field is cleared, so the next post starts from an
                // empty form.
                symbol = ""; entry = ""; amountInput = ""; note = ""
                symbolFullName = null; cancelSymbolSearch()
                // The fee input goes back to this fixed default string rather than to empty.
                buyFeeInput = "0.3712"
                entryLowInput = ""; entryHighInput = ""; clearV5Inputs()
                riskOpen = false
                prefilledNote = null
                prefillHadFormat = false
                noteLinkRequest = null
                typedAnywayName = null
                advancedOpen = false; attachTarget = null
                clearSellTarget()
                // The voice recording state is reset along with the length, bars and elapsed time.
                recordedFile = null; recordedLength = 0.0; recordedBars = emptyList(); recordElapsed = 0.0
                pickedImages.clear(); pickedDocs.clear(); recordState = RecordState.Idle
                sheetOpen = false

                // The view switches to the Signals tab and selects the Note filter when a note was
                // published.
                tab = Tab.Signals; filter = if (publishedKind == PostKind.Note) Filter.Note else Filter.All

                // The linked-document count is added to the toast only when at least one document
                // was linked.
                val attached = if (docLinked > 0)
                    " • ${Fa.d(docLinked)} فایل پیوست شد" else ""
                val failed = docError?.let { " • فایل ثبت نشد: $it" } ?: ""
                // The toast text is chosen in this order: attach, a partial sale reported by the
                // server, a watch-row update, and otherwise the generic published message.
                showToast((when {
                    attachTo != null -> attachDoneMessage(attachTo, imageUrls.size)
                    result.data.optBoolean("partial") -> "فروش پله‌ای ثبت شد و برای اعضا اعلان رفت"
                    watchTarget != null && publishedKind == PostKind.Watch ->
                        "«$publishedSymbol» به‌روز شد — ${publishedWatchStage.label}"
                    else -> "منتشر شد و برای اعضا اعلان رفت"
                }) + attached + failed)
                // Both the feed and the batch status are reloaded with their force flag set, so
                // the new post shows up.
                refreshFeed(true)
                loadBatchStatus(true)
            }
            is Api.Result.Err -> {
                // On failure the server message is shown. The composer keeps its inputs so the
                // user can retry.
                showToast(result.message)
            }
        }
}
