/*
 * Drives MainActivity's bookmark list through its views and dialogs under Robolectric, then checks
 * both the t_bio rows that rawQuery returns and the names the list adapter holds. Every test
 * builds a fresh activity in start. The helpers click and then drain the main looper, so dialogs
 * and list refreshes have happened before the asserts. The tests take the two starting rows, 1
 * Google and 2 YouTube, as given when they check numbering, duplicate names and which row may be
 * deleted.
 */
package jp.gr.java_conf.chronocambrowser

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4-7 of shared/JOBS.md: the bookmark list, add, edit and delete, with their rules. */
@RunWith(RobolectricTestRunner::class)
class BookmarkTest {
    private lateinit var a: MainActivity

    @Before
    fun start() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Robolectric's default paused looper holds posted work, and this runs all of it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(v: View) { v.performClick(); idle() }
    /**
     * The activity's own layout is one child of the content frame, so this counts only the
     * overlays attached on top of it; 0 means the list has closed.
     */
    private fun overlays() = a.findViewById<ViewGroup>(android.R.id.content).childCount - 1
    private fun webView() = a.findViewById<ScrollView>(R.id.scroll2).getChildAt(0) as WebView
    /**
     * Reads the rows in number order as "number name address" strings. The sequence ends when the
     * cursor has no next row, and use closes the cursor.
     */
    private fun rows(): List<String> = a.db.rawQuery("SELECT number, name, address FROM t_bio ORDER BY number", null)
            .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${c.getString(2)}" else null }.toList() }
    /**
     * Reads the names from the adapter rather than the table, to prove the shown list follows the
     * stored rows.
     */
    private fun shownNames(): List<String?> = a.findViewById<ListView>(R.id.listProject).adapter
            .let { ad -> (0 until ad.count).map { (ad.getItem(it) as MainActivity.ItemBean).name } }
    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun openList(): ListView {
        // listProject is looked up after the click, from the overlay that textView4 opens.
        click(a.findViewById(R.id.textView4))
        return a.findViewById(R.id.listProject)
    }

    /** Fills the name/address dialog and presses OK; returns the dialog. */
    private fun submit(name: String, address: String? = null, dialog: AlertDialog = latest()): AlertDialog {
        dialog.findViewById<EditText>(R.id.bio_newname).setText(name)
        // A null address keeps whatever the dialog prefilled, and the add and edit tests rely on
        // that.
        if (address != null) dialog.findViewById<EditText>(R.id.bio_newAddress).setText(address)
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        return dialog
    }

    private fun openAddDialog() {
        openList()
        // textView8, inside the open list, brings up the add dialog.
        click(a.findViewById(R.id.textView8))
    }

    /** Long-presses row [row] of the list and picks menu item [item] (0 edit, 1 delete). */
    private fun longPress(row: Int, item: Int) {
        val list = openList()
        // The listener is called directly, with no row view, and the position doubles as the id.
        list.onItemLongClickListener.onItemLongClick(list, null, row, row.toLong())
        idle()
        // The long press shows a list dialog, and clickOnItem picks its entry by index.
        shadowOf(latest()).clickOnItem(item)
        idle()
    }

    /** The message (or, for fileExs, the title) of the refusal shown last. */
    private fun refusal(): String = shadowOf(latest()).let { (it.message?.ifEmpty { null } ?: it.title).toString() }

    @Test
    fun listShowsRowsAndTapLoadsAddress() {
        val list = openList()
        assertEquals(listOf("Google", "YouTube"), shownNames())
        // Building row 1's view shows the address text that the row displays.
        val row = list.adapter.getView(1, null, list)
        assertEquals("https://www.youtube.com/", row.findViewById<TextView>(R.id.projectAddressText).text)
        // The control panel stays hidden while the list overlay is open.
        assertEquals(View.INVISIBLE, a.controlPanel.visibility)

        // Tapping row 1 loads that row's address into the page and removes the overlay.
        shadowOf(list).performItemClick(1)
        assertEquals("https://www.youtube.com/", shadowOf(webView()).lastLoadedUrl)
        assertEquals(0, overlays())

        openList()
        // textView7 closes the list without loading anything.
        click(a.findViewById(R.id.textView7))
        assertEquals(0, overlays())
    }

    @Test
    fun addStoresNextNumberAndClosesList() {
        openAddDialog()
        // The add dialog starts with the page's current address, here the start page.
        assertEquals("https://www.google.com/", latest().findViewById<EditText>(R.id.bio_newAddress).text.toString())
        val dialog = submit("Example", "https://example.org/")
        assertTrue(!dialog.isShowing)
        // The new row takes 3, one past the largest number, 2; adding also closes the list.
        assertEquals("3 Example https://example.org/", rows().last())
        assertEquals(0, overlays())
    }

    @Test
    fun addRefusesBadNames() {
        openAddDialog()
        val dialog = latest()
        // Each case is refused with its own string: an empty name, a 31-character name, and a name
        // already in the table. The dialog stays open each time, so the same dialog is filled
        // again.
        for ((name, message) in listOf("" to R.string.fileAsk, "x".repeat(31) to R.string.fileLen,
                "Google" to R.string.fileExs)) {
            submit(name, dialog = dialog)
            assertEquals(a.getString(message), refusal())
            assertTrue(dialog.isShowing)
        }
        assertEquals(2, rows().size)
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(!dialog.isShowing)
        // Cancel closes only the dialog, and the list overlay stays attached.
        assertEquals(1, overlays())
    }

    @Test
    fun addFollowsLargestNumberAndCutsLongTitle() {
        // The five values fill number, name, address and two further columns, both set to "0".
        a.db.execSQL("INSERT INTO t_bio VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(10, "Ten", "https://ten.example/", "0", "0"))
        val long = "https://example.org/a-page-with-a-long-title"
        // The pushed entry becomes the current page that the add dialog reads from.
        shadowOf(webView()).pushEntryToHistory(long)
        openAddDialog()
        // The prefilled name keeps only the first 29 of this 44-character string.
        assertEquals(long.substring(0, 29), latest().findViewById<EditText>(R.id.bio_newname).text.toString())
        submit("Eleven")
        // 11 follows the largest number, 10, not the row count of 3. The full URL is stored, not a
        // cut one.
        assertEquals("11 Eleven $long", rows().last())
    }

    @Test
    fun longAddressIsShortenedInList() {
        // 20 + 25 = 45 characters; the list shows the first 30 followed by "..".
        val address = "https://example.org/" + "p".repeat(25)
        a.db.execSQL("INSERT INTO t_bio VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(3, "Long", address, "0", "0"))
        val list = openList()
        // Item 2 is the row inserted as number 3, third in number order.
        val item = list.adapter.getItem(2) as MainActivity.ItemBean
        assertEquals(address.substring(0, 30) + "..", item.address)
    }

    @Test
    fun editRenamesRowAndRefreshesList() {
        longPress(1, 0)
        submit("Videos")
        assertEquals("2 Videos https://www.youtube.com/", rows()[1])
        assertEquals(listOf("Google", "Videos"), shownNames())
        // Unlike adding, editing leaves the list overlay open.
        assertEquals(1, overlays())
        // Keeping the name and changing only the address saves the address.
        longPress(1, 0)
        submit("Videos", "https://m.youtube.com/")
        assertEquals("2 Videos https://m.youtube.com/", rows()[1])
    }

    @Test
    fun editRefusesBadInput() {
        longPress(1, 0)
        val dialog = latest()
        // An empty name or an empty address gives fileAsk, and 31 characters give fileLen.
        // "Google" belongs to another row, so it gives fileExs, while keeping a row's own name
        // passes.
        for ((input, message) in listOf(("" to "x") to R.string.fileAsk, ("x".repeat(31) to "x") to R.string.fileLen,
                ("Google" to "") to R.string.fileAsk, ("Google" to "x") to R.string.fileExs)) {
            submit(input.first, input.second, dialog)
            assertEquals(a.getString(message), refusal())
            assertTrue(dialog.isShowing)
        }
        assertEquals("2 YouTube https://www.youtube.com/", rows()[1])
    }

    @Test
    fun deleteRemovesRowAfterOk() {
        longPress(1, 1)
        // Delete asks first, with deleteAsk as the title; the neutral button confirms.
        assertEquals(a.getString(R.string.deleteAsk), shadowOf(latest()).title.toString())
        click(latest().getButton(DialogInterface.BUTTON_NEUTRAL))
        assertEquals(listOf("1 Google https://www.google.com/"), rows())
        assertEquals(listOf("Google"), shownNames())
    }

    @Test
    fun deleteRefusesFirstRowAndCancelKeepsRow() {
        longPress(0, 1)
        // Row 0 is never deleted: a deletePub toast appears instead of the question.
        assertEquals(a.getString(R.string.deletePub), ShadowToast.getTextOfLatestToast())

        longPress(1, 1)
        // The negative button cancels, and both rows remain.
        click(latest().getButton(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(2, rows().size)
    }
}
