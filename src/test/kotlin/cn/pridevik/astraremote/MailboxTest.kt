/*
 * Checks MailboxProgress.parse and MailboxCheckpoint on plain JSON, with no server. parse takes
 * the response, the cursor the page was requested from, and the page's messages, and it rejects
 * pages that break the cursor rules. A checkpoint wraps a stored record of cursor and seen ids;
 * commit writes them back and reports whether anything changed.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The mailbox page and checkpoint rules the poll rests on. */
class MailboxTest {
    private fun message(cursor: Any) = JSONObject().put("cursor", cursor)

    @Test
    fun cursorsMustRiseAsIntegersAndNextCursorNeverGoesBack() {
        val page = listOf(message(5), message(7))
        // Cursors 5 and 7 rise above the requested 4 and nextCursor 9 is past the last message, so
        // both fields pass through.
        assertEquals(MailboxProgress(9, true), MailboxProgress.parse(JSONObject().put("nextCursor", 9).put("resyncRequired", true), 4, page))
        // A repeated cursor does not rise, so the page is refused.
        assertThrows(IllegalArgumentException::class.java) { MailboxProgress.parse(JSONObject(), 4, listOf(message(5), message(5))) }
        // A cursor given as the string "6" is refused even though it reads as a number.
        assertThrows(IllegalArgumentException::class.java) { MailboxProgress.parse(JSONObject(), 4, listOf(message("6"))) }
        // nextCursor 6 is below the page's last cursor 7, so it would go back.
        assertThrows(IllegalArgumentException::class.java) { MailboxProgress.parse(JSONObject().put("nextCursor", 6), 4, page) }
        // An empty page never asks for a resync.
        assertFalse(MailboxProgress.parse(JSONObject().put("resyncRequired", true), 4, emptyList()).resyncRequired)
    }

    @Test
    fun theCheckpointAdvancesOnlyForwardAndRemembersWhatWasSeen() {
        val record = JSONObject().put("cursor", 3).put("seen", JSONArray(listOf("a")))
        val checkpoint = MailboxCheckpoint(record)
        assertTrue(checkpoint.hasSeen("a"))
        // Nothing has been accepted yet, so commit reports no change.
        assertFalse(checkpoint.commit(record))
        // Cursor 3 is not above the checkpoint's 3, so accepting it throws; 4 is accepted next.
        assertThrows(IllegalArgumentException::class.java) { checkpoint.accepted(3, "b") }
        checkpoint.accepted(4, "b")
        checkpoint.completedPage(6)
        // completedPage(6) moved the cursor past the accepted 4, and commit now writes 6 and
        // appends b to the seen list.
        assertTrue(checkpoint.commit(record))
        assertEquals(6, record.getLong("cursor"))
        assertEquals(listOf("a", "b"), (0 until record.getJSONArray("seen").length()).map { record.getJSONArray("seen").getString(it) })
    }
}
