/*
 * Drives the reporting screens under Robolectric against a test backend: reporting a battle from a
 * topic list and from the battle's own page, then listing, opening and deleting the reporter's
 * reports. Each test gets a fresh owner, battle and reporter from setUp, named with a suffix from
 * a shared counter. The UI is driven through real views and dialogs. Outcomes are checked both on
 * screen and by reading the backend directly through myReports. Lists are laid out by hand before
 * rows are looked up, and each asynchronous step is awaited with idleUntil.
 */
package com.alrafen.sociabatt.reports

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.BattlesByTopicActivity
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.alrafen.sociabatt.view.ReportedItemsActivity
import com.alrafen.sociabatt.view.SingleReportItemActivity
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Reporting a battle, my reported items, one report. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * User id of the reporter, returned by registerAndSignIn and sent as uid on every backend read
     * of reports.
     */
    private lateinit var me: String
    private lateinit var battle: String
    /**
     * This test's suffix, put into user names, the battle title and the first statement so that
     * assertions pick out this test's data.
     */
    private var n = 0

    @Before
    fun setUp() {
        // Started before any registration or post, since each of these goes to the backend.
        AppTestSupport.startBackend()
        n = counter++
        val owner = AppTestSupport.registerAndSignIn("reportowner$n")
        // The owner creates a public statement battle whose first statement, "cats $n", is what
        // reportFromTheList checks row 0 against.
        battle = post("battles", mapOf("post_type" to "new_create_battle", "uid" to owner, "unique_id" to "", "battleTitle" to "Cats or dogs $n",
            "topic" to "Music", "permission" to "Public", "lifeTime" to "24", "userChoice" to "1", "battle_type" to "statement",
            "firstStatement" to "cats $n", "secondStatement" to "dogs")).getString("battle_id")
        // The reporter registers and signs in after the owner, so the last sign-in made in setUp
        // is the reporter's.
        me = AppTestSupport.registerAndSignIn("reporter$n")
    }

    /**
     * Reads page 0 of the reporter's reports straight from the backend; the tests treat element 0
     * as the report made most recently.
     */
    private fun myReports(): JSONArray =
        post("reports", mapOf("post_type" to "read_reported_items", "uid" to me, "page" to "0")).getJSONArray("reports")

    /**
     * Gives the list an exact 1080 by 6000 pixel size and lays it out, so that rows are bound and
     * findViewHolderForAdapterPosition can return them.
     */
    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return list
    }

    private fun pickItem(dialog: MaterialDialog, index: Int) {
        // Selects an entry the way a tap on the dialog's list would, by calling its item callback
        // directly; the View is a throwaway, and the text comes from the dialog's own items.
        dialog.onItemSelected(dialog, View(app), index, dialog.items!![index], false)
    }

    private fun topicList(): RecyclerView {
        val screen = Robolectric.buildActivity(BattlesByTopicActivity::class.java,
            Intent(app, BattlesByTopicActivity::class.java).putExtra("topic_id", "2")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.battle_by_topic_view)
        // Waits for at least one row, since the topic's battles load asynchronously.
        idleUntil(what = "topic battles") { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    /** Opens the options sheet of the battle's row in the topic list and taps "report". */
    private fun reportFromTheList(list: RecyclerView = topicList()): MaterialDialog {
        // Assumes the first row is this test's battle and checks that through its first statement
        // before opening its options.
        val row = laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("cats $n", row.findViewById<TextView>(R.id.single_battle_first_statement).text.toString())
        row.findViewById<View>(R.id.battles_setting).performClick()
        // The options sheet is the latest dialog; its report entry brings up the reason list,
        // which is returned.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.linearLayoutReportBattle).performClick()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun reportABattleWithAReasonOrWithTheNameOfThePerson() {
        // The second reason asks who is impersonated before the report goes.
        val list = topicList()
        pickItem(reportFromTheList(list), 1)
        val input = ShadowDialog.getLatestDialog() as MaterialDialog
        input.inputEditText!!.setText("Somebody Famous")
        input.getActionButton(DialogAction.POSITIVE).performClick()
        // Waits on the success toast because the report is sent asynchronously; without the wait,
        // the backend read below could run before the report exists.
        idleUntil(what = "reported") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_success_reported) }
        assertEquals("Somebody Famous", myReports().getJSONObject(0).getString("report_comment"))

        // A later report from the same list carries no name.
        ShadowToast.reset()
        // The toast record was reset just above, so the wait below can only pass on this report's
        // toast; reason 0 sends with no name prompt.
        pickItem(reportFromTheList(list), 0)
        idleUntil(what = "second report") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_success_reported) }
        val second = myReports().getJSONObject(0)
        assertEquals("battle", second.getString("report_type"))
        // The reason is stored as the text of entry 0 of report_array, not as its index.
        assertEquals(app.resources.getStringArray(R.array.report_array)[0], second.getString("report_reason"))
        assertEquals("", second.getString("report_comment"))
    }

    @Test
    fun reportABattleFromItsPage() {
        val page = Robolectric.buildActivity(NewSingleBattleActivity::class.java,
            Intent(app, NewSingleBattleActivity::class.java).putExtra("battle_id", battle)).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.single_battle_view)
        idleUntil(what = "battle page") { (list.adapter?.itemCount ?: 0) > 0 }
        // On the battle's own page, the options button opens a popup menu rather than the sheet
        // used in the topic list.
        laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.battles_setting).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener through its shadow with the report item, as a menu tap
        // would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.battle_report))
        val reasons = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Taps reason position 1 of the AlertDialog; here the report goes out with no further
        // prompt.
        reasons.listView.performItemClick(null, 1, 1)
        idleUntil(what = "reported") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_success_reported) }
        assertEquals("Cats or dogs $n", myReports().getJSONObject(0).getString("report_title"))
        assertEquals("Offensive content", myReports().getJSONObject(0).getString("report_reason"))
    }

    /**
     * Sends a down and an up event 50 ms apart at a point 10 pixels inside the row's top-left
     * corner, so the tap reaches the list through its touch handling, not through a click on the
     * row view.
     */
    private fun tapRow(list: RecyclerView, position: Int) {
        val row = laidOut(list).findViewHolderForAdapterPosition(position)!!.itemView
        val x = row.left + 10f
        val y = row.top + 10f
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun myReportsListOpensOneWithItsDetailsAndDeletesIt() {
        // Creates the report directly on the backend, so the list starts with exactly one item.
        post("reports", mapOf("post_type" to "save_report", "uid" to me, "reported_id" to battle, "reason_id" to "0",
            "item_type" to "battle", "comments" to "", "reason_text" to "Spam"))
        val reports = Robolectric.buildActivity(ReportedItemsActivity::class.java).setup().get()
        val list = reports.findViewById<RecyclerView>(R.id.reported_item_view)
        idleUntil(what = "reported items") { list.adapter?.itemCount == 1 }
        // The case number is assigned by the backend and read back to build the expected row text.
        val caseNumber = myReports().getJSONObject(0).getString("case_number")
        assertEquals(app.getString(R.string.lc_case_number, caseNumber),
            laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.report_case).text.toString())

        tapRow(list, 0)
        // The row starts the details screen for a result, with request code 1.
        val open = shadowOf(reports).nextStartedActivityForResult
        assertEquals(1, open.requestCode)
        val single = Robolectric.buildActivity(SingleReportItemActivity::class.java, open.intent).setup().get()
        idleUntil(what = "report details") { single.findViewById<TextView>(R.id.item_number).text.toString().contains(caseNumber) }
        // With no reply yet, the reply view is hidden and the status reads open.
        assertEquals(View.GONE, single.findViewById<View>(R.id.report_reply).visibility)
        assertEquals(app.getString(R.string.lbl_report_open), single.findViewById<TextView>(R.id.item_status).text.toString())
        // "Delete report" keeps its bordered background, not the theme's red tint, and its label reads on it.
        val delete = single.findViewById<MaterialButton>(R.id.btn_delete_report)
        assertNull(delete.backgroundTintList)
        // Requires a contrast ratio of at least 4.5 between the label colour and the fill of the
        // background drawable; the cast fails if that background is not a GradientDrawable.
        assertTrue(ColorUtils.calculateContrast(delete.currentTextColor, (delete.background as GradientDrawable).color!!.defaultColor) >= 4.5)

        // Once support has answered, the reply shows with the reviewed status.
        AppTestSupport.server.replyToReport(myReports().getJSONObject(0).getString("report_id").toInt(), "We removed the battle")
        // A second details screen is opened with the same intent, so it loads the report after the
        // reply; the first one keeps its earlier content and is used for deleting below.
        val answered = Robolectric.buildActivity(SingleReportItemActivity::class.java, open.intent).setup().get()
        idleUntil(what = "admin reply") { answered.findViewById<TextView>(R.id.report_reply).text.toString() == "We removed the battle" }
        assertEquals(View.VISIBLE, answered.findViewById<View>(R.id.reply_title).visibility)
        assertEquals(app.getString(R.string.lbl_report_reviewed), answered.findViewById<TextView>(R.id.item_status).text.toString())

        single.findViewById<View>(R.id.btn_delete_report).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The screen finishes once the delete is done, which is the signal the wait relies on.
        idleUntil(what = "report deleted") { single.isFinishing }
        assertEquals(app.getString(R.string.msg_report_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(0, post("reports", mapOf("post_type" to "read_reported_items", "uid" to me, "page" to "0")).getJSONArray("reports").length())
        val result = shadowOf(single)
        // Hands the details screen's result back to the list as Android would on return, after
        // which the list must have dropped the deleted row.
        shadowOf(reports).receiveResult(open.intent, result.resultCode, result.resultIntent)
        assertEquals(0, list.adapter!!.itemCount)
    }

    companion object {
        /**
         * Shared by every test in the class and never reset, so each test's names differ from
         * those of the tests run before it.
         */
        private var counter = 0
    }
}
