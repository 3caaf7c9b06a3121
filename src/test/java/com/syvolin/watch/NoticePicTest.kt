package com.syvolin.watch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticePicTest {
    @Test
    fun packsTheWrappedTextOneBitAPixelUpToTheCap() {
        val short = NoticePic.pack("App", "hi")
        assertEquals(240, short.w)
        assertTrue(short.h in 1..240)
        assertEquals(short.w / 8 * short.h, short.bytes.size)
        // Lit text on a dark ground, and the 4 px left margin lands in each row's high bits.
        assertTrue(short.bytes.any { it != 0.toByte() } && short.bytes.count { it == 0.toByte() } > short.bytes.size / 2)
        assertTrue(short.bytes.indices.step(30).all { short.bytes[it].toInt() and 0xF0 == 0 })
        assertTrue(NoticePic.pack("App", "hi ".repeat(30)).h > short.h)
        assertEquals(240, NoticePic.pack("App", "字".repeat(500)).h)
    }
}
