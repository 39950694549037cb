/*
 * UI tests for the native armory and mod-codes tabs against ApiStandIn, which counts the requests
 * for each path, can make them fail and holds back the answer whose query matches holdBack until
 * it is cleared. The tests cover paging and pull-to-refresh, search and chip filters, retry after
 * an error, detail sheets, copying codes and the armory opened over the web tab by router.open.
 * Several tests hold back an answer, change the filter, then release it, to show that a late
 * answer never replaces the list of the newer filter. Nodes are found by their text, so the texts
 * expected are those in ApiStandIn's data.
 */
package com.renmetor.bczh.deltaforce

import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import com.renmetor.bczh.AppTest
import com.renmetor.bczh.bootstrap.AppBootstrap
import com.renmetor.bczh.bootstrap.TabBarConfigCache
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiStandIn

/**
 * Fixed screen dimensions keep what is on screen the same on each run, so the scrolls and texts
 * the tests rely on are stable.
 */
@Config(qualifiers = "w411dp-h891dp")
class NativeTabsTest : AppTest() {
    /**
     * The API path whose request count shows how many weapon pages were fetched.
     */
    private val weapons = "/api/delta-force/weapons"

    /**
     * The scrollable list that shows weapon rows, found through a row's damage label.
     */
    private fun armoryList() =
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(withText("伤害 ", substring = true)))

    /**
     * Matches a text field by the text it shows: its placeholder while empty, then the typed
     * query.
     */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and withText(text))

    /** A filter chip or a bottom-bar item. */
    private fun chip(label: String) = compose.onNode(withText(label) and isSelectable())

    /**
     * A check that does not fail when the node is absent, for use inside waitFor.
     */
    private fun chipExists(label: String) =
        compose.onAllNodes(withText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for the item first, since the bar may be composed after launch.
     */
    private fun selectTab(label: String) {
        waitFor { chipExists(label) }
        chip(label).performClick()
        compose.waitForIdle()
    }

    /**
     * Counts in the unmerged tree so that texts merged into one node are each counted.
     */
    private fun count(text: String) =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Lets the answer the stand-in holds back go, and gives the app time to receive it. */
    private fun releaseHeldAnswer(path: String) {
        // Records how many answers were served, clears the hold and waits until the held answer is
        // served; the sleep leaves time for it to reach the UI.
        val served = ApiStandIn.requests(path)
        ApiStandIn.holdBack = null
        waitFor { ApiStandIn.requests(path) > served }
        Thread.sleep(300)
    }

    /**
     * The text of the clipboard's first item, or null when the clipboard is empty.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text

    @Test
    fun armoryListLoadsTheNextPageAtItsEndAndReloadsOnPull() {
        launch()
        waitForText("伤害 36")
        // The first page needs a single request.
        assertEquals(1, ApiStandIn.requests(weapons))
        // Reaching index 19, the last of a 20-item page, starts loading page 2.
        armoryList().performScrollToIndex(19) // the last weapon of page 1
        waitFor { ApiStandIn.requests(weapons) == 2 }
        // A weapon from page 2 can be scrolled to, so that page was appended.
        armoryList().performScrollToNode(withText("铁壁 B8"))
        armoryList().performScrollToIndex(0)
        // Pulling down at the top reloads the list with a third request.
        armoryList().performTouchInput { swipeDown() }
        waitFor { ApiStandIn.requests(weapons) == 3 }
        // A next page still loading when a chip is tapped does not join that chip's list.
        val model = ViewModelProvider(activity())[WeaponsListViewModel::class.java]
        // Holds back the page-2 answer so that it is still loading when the chip is tapped.
        ApiStandIn.holdBack = "page=2&page_size=20"
        armoryList().performScrollToIndex(19)
        waitFor { model.uiState.value.loadingMore }
        chip("手枪").performClick()
        waitForText("信使 P7")
        releaseHeldAnswer(weapons)
        compose.waitForIdle()
        // Every item is a pistol, so the late page-2 answer was dropped.
        assertTrue(model.uiState.value.items.all { it.type == "手枪" })
    }

    @Test
    fun armorySearchAndTypeChipsFilterTheList() {
        launch()
        waitForText("伤害 28")
        // Typing a name narrows the list to matching weapons.
        field("搜索枪械名称").performTextInput("雷鸣")
        waitFor { !hasText("伤害 28") }
        assertTrue(hasText("雷鸣 AR-2"))
        chip("手枪").performClick()
        // The name and the chip combine, and no weapon matches both.
        waitForText("没有匹配的枪械")
        // Clearing the search leaves only the chip's filter.
        field("雷鸣").performTextClearance()
        waitForText("信使 P7")
        assertFalse(hasText("伤害 36"))
        // An older answer that comes late does not replace the list of the chip tapped since.
        ApiStandIn.holdBack = "name=信使&type=手枪"
        field("搜索枪械名称").performTextInput("信使")
        chip("步枪").performClick()
        waitForText("没有匹配的枪械")
        releaseHeldAnswer(weapons)
        assertFalse(hasText("信使 P7"))
    }

    @Test
    fun armoryErrorShowsRetryThatReloads() {
        // An earlier launch cached the tab-bar config, so the shell starts while the API fails.
        val body = File(ApiStandIn.DATA_DIR, "tab-bar-config.json").readText()
        // Saves the tab-bar config from ApiStandIn's data, so the shell can start while every API
        // request fails.
        TabBarConfigCache.save(app, AppBootstrap.TAB_BAR_APP_ID, AppBootstrap.TAB_BAR_ENV, body)
        ApiStandIn.failing = true
        launch()
        waitForText("重试")
        // The error shows the failed HTTP status.
        assertTrue(hasText("HTTP 500"))
        // The API is restored before retrying, so the retry can succeed.
        ApiStandIn.failing = false
        // The mod-codes tab, composed beside it, failed too; the armory's retry comes first.
        compose.onAllNodesWithText("重试")[0].performClick()
        waitForText("伤害 36")
    }

    @Test
    fun tappingAWeaponOpensItsDetailSheet() {
        launch()
        waitForText("伤害 28")
        // Only the clickable row with this text opens the sheet.
        compose.onNode(withText("伤害 28") and hasClickAction()).performClick()
        waitForText("核心数据")
        // The sheet shows core stats, damage falloff by distance and attachment slots.
        assertTrue(hasText("9x19mm") && hasText("1.80x") && hasText("900"))
        assertTrue(hasText("距离衰减") && hasText("40 米") && hasText("85% 伤害") && hasText("57% 伤害"))
        assertTrue(hasText("配件槽位") && hasText("枪口  ·  枪管"))
    }

    @Test
    fun modcodesListFiltersBySearchAndType() {
        launch()
        selectTab("改枪码")
        waitForText("AR1-7K2Q-9XPL-43MV")
        // Searching by weapon name keeps only its codes.
        field("搜索武器名称").performTextInput("疾风")
        waitFor { !hasText("AR1-7K2Q-9XPL-43MV") }
        assertTrue(hasText("JFV1-2M8D-QQ4T-81ZA") && hasText("JFV2-4R7Y-MX1G-55HD"))
        // The chip narrows those codes further by code type.
        chip("主播码").performClick()
        waitFor { !hasText("JFV1-2M8D-QQ4T-81ZA") }
        assertTrue(hasText("JFV2-4R7Y-MX1G-55HD"))
        field("疾风").performTextClearance()
        waitForText("YYD7-5H3W-KP2R-07LC")
        assertFalse(hasText("AR1-7K2Q-9XPL-43MV"))
        // Holds back the streamer answer for this weapon, then moves to another chip before
        // releasing it; the streamer code must not come back.
        ApiStandIn.holdBack = "modcode_type=streamer&weapon_name=疾风"
        field("搜索武器名称").performTextInput("疾风")
        chip("武器码").performClick()
        waitForText("JFV1-2M8D-QQ4T-81ZA")
        releaseHeldAnswer("/api/delta-force/modcodes")
        assertFalse(hasText("JFV2-4R7Y-MX1G-55HD"))
    }

    @Test
    fun modcodeCopiesFromItsCardAndFromItsDetailSheet() {
        launch()
        selectTab("改枪码")
        waitForText("AR1-7K2Q-9XPL-43MV")
        // The first card's copy button puts its code on the clipboard and shows a toast.
        compose.onAllNodesWithContentDescription("复制")[0].performClick()
        assertEquals("AR1-7K2Q-9XPL-43MV", clipboard().toString())
        assertEquals("已复制改枪码", ShadowToast.getTextOfLatestToast())
        // Tapping a card opens its sheet, whose own button copies the same code.
        compose.onNode(withText("JFV1-2M8D-QQ4T-81ZA") and hasClickAction()).performClick()
        waitForText("武器改枪码")
        compose.onNodeWithText("复制改枪码").performClick()
        assertEquals("JFV1-2M8D-QQ4T-81ZA", clipboard().toString())
    }

    @Test
    fun routerOpenShowsTheArmoryOverTheWebTabUntilBack() {
        launch()
        waitForText("伤害 36")
        // router.open is called from the web tab's page.
        selectTab("我的")
        call(webViews()[0], "router.open", JSONObject().put("screen", "armory"))
        // A second armory screen under its own top bar, over the tab bar that hides.
        waitFor { count("搜索枪械名称") == 2 }
        assertEquals(3, count("军械库"))
        // While the overlay is shown, the tab bar is hidden.
        assertFalse(chipExists("我的"))
        // Back removes the overlay and brings the tab bar back.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor { count("搜索枪械名称") == 1 }
        assertTrue(chipExists("我的"))
    }
}
