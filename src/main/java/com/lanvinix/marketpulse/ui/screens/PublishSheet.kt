package com.lanvinix.marketpulse.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.data.PostKind
import com.lanvinix.marketpulse.data.SellMode
import com.lanvinix.marketpulse.data.Wave
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RecordState
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.WatchStage
import com.lanvinix.marketpulse.ui.components.HoldToRecordButton
import com.lanvinix.marketpulse.ui.components.LockedRecordingPanel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Fa
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The publisher's composer: a new signal (buy, sell, watch), a market note, or a note,
 * voice and charts attached to an existing row ([AppViewModel.attachTarget]). Shown while
 * [AppViewModel.sheetOpen]; sending goes through [AppViewModel.publish].
 */
@Composable
fun PublishSheet(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = LocalAccent.current
    val micGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted.value = it }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { acceptPickedImages(vm, context, uris) }
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { acceptPickedFiles(vm, context, uris) }
    }
    val docPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // The same file picked twice is kept once.
        uris.map { Docs.info(context, it) }.forEach { d -> if (vm.pickedDocs.none { it.uri == d.uri }) vm.pickedDocs.add(d) }
    }
    BackHandler(enabled = vm.sheetOpen) { if (!vm.publishBusy) vm.sheetOpen = false }
    val content = remember(vm, accent, micPermission, imagePicker, filePicker, docPicker) {
        PublishSheetContent(vm, accent, micPermission, imagePicker, filePicker, docPicker, micGranted)
    }
    AnimatedVisibility(
        visible = vm.sheetOpen,
        enter = fadeIn() + slideInVertically { it / 3 },
        exit = fadeOut() + slideOutVertically { it / 3 },
        content = { content(this) },
    )
    NoteLinkDialog(vm, accent)
}

/** The sheet itself: kind, symbol and the fields of that kind, note, charts, files, voice, send. */
@Composable
internal fun SheetBody(
    vm: AppViewModel,
    acc: Color,
    micGranted: Boolean,
    onRequestMic: () -> Unit,
    onLaunchGallery: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenNewsDoc: () -> Unit,
) {
    val attach = vm.attachTarget
    val kind = vm.postKind
    val close = { if (!vm.publishBusy) vm.sheetOpen = false }
    Box(Modifier.fillMaxSize().background(Pal.scrim).tap { close() }, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet).navigationBarsPadding().imePadding()
                .tap {}.padding(18.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            T(
                when {
                    attach != null -> "افزودن به «${attach.symbol}»"
                    kind == PostKind.Note -> "نکته، ویس یا نمودار"
                    else -> "سیگنال تازه"
                },
                vz(16.0, FontWeight.ExtraBold),
            )
            if (attach == null && kind != PostKind.Note) {
                Choices(PostKind.entries.filter { it != PostKind.Note }, kind, { it.label }, acc) { vm.postKind = it }
                Field("نماد", vm.symbol, false, acc) {
                    vm.symbol = it; vm.symbolFullName = null; vm.searchSymbol(it)
                }
                vm.symbolFullName?.let { T(it, vz(11.5, color = Pal.muted2)) }
                vm.symbolHits.take(5).forEach { hit ->
                    T(
                        "${hit.name} · ${hit.fullName}", vz(12.5, FontWeight.Bold),
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).tap {
                            vm.symbol = hit.name; vm.symbolFullName = hit.fullName; vm.cancelSymbolSearch()
                        }.padding(8.dp),
                    )
                }
                when (kind) {
                    PostKind.Buy -> {
                        Field("قیمت خرید (ریال)", vm.entry, true, acc) { vm.entry = it }
                        Field("مبلغ سرمایه‌گذاری (تومان)", vm.amountInput, true, acc) { vm.amountInput = it }
                        Field("کارمزد خرید (درصد)", vm.buyFeeInput, true, acc) { vm.buyFeeInput = it }
                        Choices(RiskBasket.entries, vm.basketInput, { it.label }, acc) { vm.basketInput = it }
                    }
                    PostKind.Sell -> {
                        Choices(SellMode.entries, vm.sellMode, { it.label }, acc) { vm.sellMode = it }
                        Field(if (vm.sellMode == SellMode.Amount) "مبلغ فروش (تومان)" else "تعداد سهم فروش", vm.sellQtyInput, true, acc) { vm.sellQtyInput = it }
                        Field("قیمت فروش (ریال؛ خالی = قیمت پایانی)", vm.entry, true, acc) { vm.entry = it }
                    }
                    else -> {
                        Choices(WatchStage.entries, vm.watchStageInput, { it.label }, acc) { vm.watchStageInput = it }
                        Choices(RiskBasket.entries, vm.basketInput, { it.label }, acc) { vm.basketInput = it }
                    }
                }
                if (kind != PostKind.Sell) {
                    T(
                        if (vm.riskOpen) "− محدوده ورود، حد ضرر و حد سود" else "+ محدوده ورود، حد ضرر و حد سود",
                        vz(12.5, FontWeight.Bold, color = acc), Modifier.tap { vm.riskOpen = !vm.riskOpen },
                    )
                    if (vm.riskOpen) {
                        Field("ابتدای محدوده ورود", vm.entryLowInput, true, acc) { vm.entryLowInput = it }
                        Field("انتهای محدوده ورود", vm.entryHighInput, true, acc) { vm.entryHighInput = it }
                        Field("حد ضرر", vm.stopLossInput, true, acc) { vm.stopLossInput = it }
                        Field("حد سود", vm.takeProfitInput, true, acc) { vm.takeProfitInput = it }
                    }
                }
            }
            RichNoteInput(vm, "یادداشت (اختیاری)", acc, vz(13.0), 64.dp)
            // Charts, then documents: each chip removes its file.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                vm.pickedImages.forEachIndexed { i, uri ->
                    PubChip("نمودار ${Fa.d(i + 1)} ✕", Pal.muted2) { vm.pickedImages.remove(uri) }
                }
                if (vm.pickedImages.size < 3) {
                    PubChip("+ نمودار از گالری", acc) { onLaunchGallery() }
                    PubChip("+ نمودار از فایل‌ها", acc) { onOpenFiles() }
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                vm.pickedDocs.forEach { d -> PubChip("${d.name} ✕", Pal.muted2) { vm.pickedDocs.remove(d) } }
                PubChip("+ فایل", acc) { onOpenNewsDoc() }
            }
            VoiceRow(vm, acc, micGranted, onRequestMic)
            T(
                if (vm.publishBusy) "در حال انتشار…" else "انتشار",
                vz(14.0, FontWeight.ExtraBold, color = Color.White),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(if (vm.publishBusy) Pal.muted2 else acc)
                    .tap(enabled = !vm.publishBusy) {
                        // A signal needs its symbol; the other checks are the publish flow's.
                        if (attach == null && kind != PostKind.Note && vm.symbol.isBlank()) vm.showToast("نماد را وارد کنید", false)
                        else vm.publish()
                    }
                    .padding(14.dp),
            )
        }
    }
}

/** The recorded voice (removable), the locked-recording panel, or the hold-to-record button. */
@Composable
private fun VoiceRow(vm: AppViewModel, acc: Color, micGranted: Boolean, onRequestMic: () -> Unit) {
    val context = LocalContext.current
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    val amps = remember { mutableStateListOf<Int>() }
    val startedAt = remember { mutableLongStateOf(0L) }
    val recording = vm.recordState != RecordState.Idle
    // A recording still running when the row leaves the screen is discarded.
    DisposableEffect(recorder) {
        onDispose {
            if (vm.recordState != RecordState.Idle) {
                recorder.cancel()
                vm.recordState = RecordState.Idle
            }
        }
    }
    // Samples the level ten times a second while recording.
    LaunchedEffect(recording) {
        while (recording) {
            delay(100)
            amps.add(recorder.amplitude())
            vm.recordElapsed = (System.currentTimeMillis() - startedAt.longValue) / 1000.0
        }
    }
    val finish = {
        val file = recorder.stop()
        vm.recordState = RecordState.Idle
        if (file != null) {
            vm.recordedFile = file
            vm.recordedLength = vm.recordElapsed
            vm.recordedBars = Wave.fromAmplitudes(amps.toList())
        } else vm.showToast("ضبط ویس ممکن نشد", false)
    }
    val cancel = { recorder.cancel(); vm.recordState = RecordState.Idle }
    val recorded = vm.recordedFile
    when {
        recorded != null -> PubChip("ویس ${Fa.mmss(vm.recordedLength)} ✕", Pal.muted2) {
            recorded.delete()
            vm.recordedFile = null; vm.recordedLength = 0.0; vm.recordedBars = emptyList(); vm.recordElapsed = 0.0
        }
        vm.recordState == RecordState.Locked ->
            LockedRecordingPanel(Fa.mmss(vm.recordElapsed), amps.toList(), acc, onCancel = cancel, onFinish = finish)
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            HoldToRecordButton(
                enabled = micGranted,
                isRecording = recording,
                modifier = Modifier.size(48.dp),
                accent = acc,
                onNeedMic = onRequestMic,
                onStart = {
                    if (recorder.start()) {
                        amps.clear()
                        startedAt.longValue = System.currentTimeMillis()
                        vm.recordElapsed = 0.0
                        vm.recordState = RecordState.Holding
                    } else vm.showToast("میکروفن در دسترس نیست", false)
                },
                onLock = { if (recording) vm.recordState = RecordState.Locked },
                onFinish = finish,
                onCancel = cancel,
            )
            T(
                if (recording) Fa.mmss(vm.recordElapsed) else "برای ضبط ویس نگه دارید",
                vz(12.0, color = Pal.muted2), Modifier.padding(start = 10.dp),
            )
        }
    }
}

@Composable
private fun Field(label: String, value: String, numeric: Boolean, acc: Color, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        T(label, vz(11.5, FontWeight.Bold, color = Pal.muted2))
        InputBox(value, onChange, enabled = true, numeric = numeric, color = acc)
    }
}

@Composable
private fun <E> Choices(options: List<E>, selected: E, label: (E) -> String, acc: Color, onPick: (E) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            val on = o == selected
            T(
                label(o), vz(12.5, FontWeight.Bold, color = if (on) Color.White else Pal.text),
                Modifier.clip(RoundedCornerShape(12.dp)).background(if (on) acc else Pal.input)
                    .tap { onPick(o) }.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

@Composable
private fun PubChip(text: String, color: Color, onClick: () -> Unit) {
    T(
        text, vz(12.0, FontWeight.Bold, color = color),
        Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, color, RoundedCornerShape(12.dp))
            .tap(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
