package com.lanvinix.marketpulse.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanvinix.marketpulse.net.daraXlsx
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.verticalList
import com.lanvinix.marketpulse.util.Fa
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "My holdings" (J10 J11 J12) through MainActivity against the stand-in, without a plan: rows
 * added, edited, partly sold and deleted with the summary following, a Dara file imported, and a
 * capital increase previewed and applied.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MyHoldingsJobsTest {
    @get:Rule val app = JobApp()
    private val compose get() = app.compose
    private fun holdings() = app.user().holdings

    /** A new user logs in and opens "my holdings". */
    private fun openMine() {
        app.login()
        app.click("پورتفو")
        app.waitFor("خرید من")
        compose.onAllNodesWithText("خرید من").onFirst().performClick()
        app.waitFor("افزودن سهم")
    }

    // The editor's seven fields: symbol, quantity, price, buy day/month/year, note.
    private fun symbolField() = app.lastField(6)
    private fun qtyField() = app.lastField(5)
    private fun priceField() = app.lastField(4)

    private fun openEditor(symbol: String, qty: String, price: String) {
        compose.onAllNodesWithText("افزودن سهم").onFirst().performClick()
        app.waitFor("این سهم فقط در پورتفوی خودتان ثبت می\u200cشود.")
        if (symbol.isNotEmpty()) symbolField().performTextInput(symbol)
        qtyField().performTextInput(qty)
        priceField().performTextInput(price)
    }

    private fun add(symbol: String, qty: String, price: String) {
        val n = holdings().size
        openEditor(symbol, qty, price)
        app.click("ثبت")
        app.until { holdings().size == n + 1 && !app.shows("این سهم فقط در پورتفوی") }
    }

    /** The icon-only delete button beside card [i]'s edit button. */
    private fun deleteButton(i: Int): SemanticsNodeInteraction {
        val edit = compose.onAllNodesWithText("ویرایش")[i].fetchSemanticsNode().boundsInRoot
        return compose.onNode(SemanticsMatcher("delete beside edit $i") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && it.boundsInRoot.top == edit.top
        })
    }

    /** The list and the summary show what the stand-in holds now. */
    private fun summaryFollows() {
        val all = holdings().toList()
        val open = all.filter { !it.closed }
        app.until { app.vm.myHoldings.map { it.id to it.quantity } == all.map { it.id to it.quantity } }
        assertEquals(open.size to all.size - open.size, app.vm.myHoldingsSummary.let { it.openCount to it.closedCount })
        assertEquals(open.sumOf { it.quantity * it.buyPrice / 10 }, app.vm.myHoldingsSummary.costOpenToman, 0.5)
        app.waitFor(Fa.money(app.vm.myHoldingsSummary.costOpenToman))
        app.waitFor("${open.size} باز")
    }

    @Test
    fun holdingsAreAddedEditedSoldAndDeletedAndTheSummaryFollows() {
        openMine()
        // An empty symbol, then a zero quantity: the editor names what is missing and saves nothing.
        openEditor("", "100", "50000")
        app.waitFor("برای فعال شدن دکمه: نماد را بنویسید")
        symbolField().performTextInput("فولاد")
        qtyField().performTextClearance()
        qtyField().performTextInput("0")
        app.waitFor("برای فعال شدن دکمه: تعداد سهم را بنویسید")
        app.click("ثبت")
        compose.waitForIdle()
        assertTrue(holdings().isEmpty())
        qtyField().performTextClearance()
        qtyField().performTextInput("100")
        app.click("ثبت")
        app.until { holdings().size == 1 && !app.shows("این سهم فقط در پورتفوی") }
        add("شپنا", "200", "70000")
        summaryFollows()

        // Edit the first card: 300 shares of فولاد.
        compose.onAllNodesWithText("ویرایش")[0].performClick()
        app.waitFor("ویرایش سهم")
        qtyField().performTextClearance()
        qtyField().performTextInput("300")
        app.click("ذخیره")
        app.until { holdings().first { it.symbol == "فولاد" }.quantity == 300.0 && !app.shows("ویرایش سهم") }
        summaryFollows()

        // Sell 50 of the 200 شپنا (the second card): the sold part becomes its own closed row.
        compose.onAllNodesWithText("فروش")[1].performClick()
        app.waitFor("ثبت فروش شپنا")
        // The sell sheet's five fields: quantity, price, day/month/year.
        app.lastField(4).performTextClearance()
        app.lastField(4).performTextInput("50")
        app.lastField(3).performTextInput("80000")
        app.click("ثبت فروش پله\u200cای")
        app.until { holdings().size == 3 }
        assertEquals(listOf(150.0 to false, 50.0 to true), holdings().filter { it.symbol == "شپنا" }.map { it.quantity to it.closed })
        summaryFollows()
        app.waitFor("1 فروخته")
        // Bought at 70000, sold at 80000: a gain of 14.3% at most, after fees, shown on the sold row.
        val sold = app.vm.myHoldings.single { it.closed }.plPercent!!
        assertTrue("$sold", sold in 0.12..0.143)
        // The holdings' own list; back to its top after.
        val list = compose.onAllNodes(verticalList).onLast()
        list.performScrollToNode(hasText(Fa.pcSite(sold)))
        app.waitFor(Fa.pcSite(sold))
        list.performScrollToIndex(0)

        // Delete فولاد (the first card) after the confirmation.
        deleteButton(0).performClick()
        app.waitFor("حذف «فولاد»؟")
        app.click("حذف")
        app.until { holdings().none { it.symbol == "فولاد" } }
        summaryFollows()

        // At the holdings limit a new row is refused with the stand-in's word.
        app.server.maxHoldings = 2
        openEditor("خودرو", "10", "20000")
        app.click("ثبت")
        app.waitFor("«خرید من» حداکثر 2 ردیف دارد")
        assertEquals(2, holdings().size)
    }

    @Test
    fun aDaraFileIsReviewedAndItsRowsSaved() {
        openMine()
        compose.onAllNodesWithText("افزودن از اکسل سامانه دارا").onFirst().performClick()
        app.waitFor("انتخاب فایل اکسل")
        val file = File(compose.activity.cacheDir, "dara.xlsx").apply {
            writeBytes(daraXlsx(listOf(listOf("نماد", "نام شرکت", "تعداد سهم"), listOf("فولاد", "فولاد مبارکه", "1,000"), listOf("وبملتت", "بانک ملت", "5"))))
        }
        app.click("انتخاب فایل اکسل")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The misspelt symbol is not on the board; its suggestion is taken.
        app.waitFor("این نماد در بازار پیدا نشد")
        app.click("وبملت")
        app.waitFor("✓ وبملت")
        // Both rows now ask for their breakeven price.
        app.lastField(1).performTextInput("60000")
        app.lastField(0).performTextInput("35000")
        app.click("ثبت 2 نماد در «خرید من»")
        app.until { holdings().size == 2 && !app.shows("انتخاب فایل") }
        assertEquals(listOf(Triple("فولاد", 1000.0, 60000.0), Triple("وبملت", 5.0, 35000.0)), holdings().map { Triple(it.symbol, it.quantity, it.buyPrice) })
        app.waitFor("وبملت")
        app.until { app.vm.myHoldingsSummary.openCount == 2 }
    }

    @Test
    fun aCapitalIncreaseIsPreviewedAndApplied() {
        openMine()
        // The stand-in's خساپا reopened lower after a 50% raise; a row bought before it (no date) asks.
        add("خساپا", "1000", "30000")
        app.waitFor("نماد خساپا با قیمت جدید باز شد")
        app.waitFor("حدس ما: افزایش سرمایه 50 درصد از نوع سهم جایزه")
        // The new quantity comes suggested.
        app.click("ببین چه می\u200cشود")
        app.waitFor("اگر تایید کنید، این می‌شود")
        app.waitFor("تعداد سهم: 1000 به 1500")
        app.click("درست است، اعمال کن")
        app.until { holdings().single().quantity == 1500.0 }
        assertEquals(20000.0, holdings().single().buyPrice, 0.01)
        app.waitFor("عددها اصلاح شد")
        assertEquals(0, app.vm.myHoldingEventPendingCount)
    }
}
