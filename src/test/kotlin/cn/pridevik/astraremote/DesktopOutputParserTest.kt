/*
 * Feeds DesktopOutputParser a one-element array holding a single json-typed item and checks which
 * Json block comes back.
 */
package cn.pridevik.astraremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The desktop's tool output as the output views get it. */
class DesktopOutputParserTest {
    @Test
    fun aJsonItemThatIsNotExactlyOneValueIsShownWhole() {
        // JSONObject.quote escapes the text so it sits as a JSON string inside the item.
        val item = { text: String -> """[{"type":"json","json":${JSONObject.quote(text)}}]""" }
        assertEquals(listOf(DesktopOutputBlock.Json("done, 3 files")), DesktopOutputParser.parse(item("done, 3 files")))
        assertEquals(listOf(DesktopOutputBlock.Json("{\"a\": 1} and more")), DesktopOutputParser.parse(item("{\"a\": 1} and more")))
        // Text that is exactly one object comes back re-indented by two spaces, while the two
        // cases above are kept verbatim.
        assertEquals(listOf(DesktopOutputBlock.Json("{\n  \"a\": 1\n}")), DesktopOutputParser.parse(item("{\"a\": 1}")))
    }
}
