/*
 * Checks that PanaposQr.parse reads the same PanaposTarget from bare JSON, from a pair query
 * parameter and from a pair fragment, with host and token trimmed, and returns null otherwise.
 */
package com.galtebex.lectopa

import com.galtebex.lectopa.panapos.PanaposQr
import com.galtebex.lectopa.panapos.PanaposTarget
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PanaposQrTest {
    private val json = """{"host":"caja.local","port":7443,"token":"abc","secure":true}"""
    private val target = PanaposTarget("caja.local", 7443, "abc")

    @Test fun jsonQueryAndFragmentGiveTheSameTarget() {
        val enc = URLEncoder.encode(json, "UTF-8")
        // Surrounding whitespace, here a newline and a trailing space, is ignored.
        assertEquals(target, PanaposQr.parse("\n$json "))
        assertEquals(target, PanaposQr.parse("https://panapos.example/pair?x=1&pair=$enc"))
        assertEquals(target, PanaposQr.parse("panapos://pair#pair=$enc"))
        assertEquals(
            PanaposTarget("caja", 443, "t"),
            PanaposQr.parse("""{"host":" caja ","port":443,"token":" t ","secure":true}"""),
        )
    }

    /**
     * Each case is rejected: secure false, blank host or token, port 70000, missing fields, no
     * pair parameter, a broken percent escape, and a plain EAN barcode.
     */
    @Test fun notSecureBlankOrMalformedIsNotAPanaposQr() {
        for (raw in listOf(
            json.replace("true", "false"),
            json.replace("caja.local", " "),
            json.replace("\"abc\"", "\"\""),
            json.replace("7443", "70000"),
            """{"host":"caja.local"}""",
            "https://panapos.example/pair?mode=1",
            "https://panapos.example/pair?pair=%zz",
            "7501031311309",
        )) {
            assertNull(raw, PanaposQr.parse(raw))
        }
    }
}
