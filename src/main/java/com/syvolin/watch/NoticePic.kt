package com.syvolin.watch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.StaticLayout
import android.text.TextPaint

/** 手機端把通知畫成 1 bit 的圖：上面 App 名稱，下面內文自動換行。 */
object NoticePic {
    class Pic(val w: Int, val h: Int, val bytes: ByteArray)

    fun pack(app: String, body: String): Pic {
        val w = 240
        val head = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 26f; isFakeBoldText = true }
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 22f }
        val lines = StaticLayout.Builder.obtain(body, 0, body.length, text, w - 8).build()
        val h = (34 + lines.height).coerceAtMost(240)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(Color.BLACK)
        cv.drawText(app, 4f, 26f, head)
        cv.translate(4f, 34f)
        lines.draw(cv)
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        // 每列 w/8 bytes，高位元在左，1＝亮
        val bytes = ByteArray(w / 8 * h)
        for (i in px.indices) {
            if (Color.green(px[i]) >= 128) bytes[i / 8] = (bytes[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
        }
        return Pic(w, h, bytes)
    }
}
