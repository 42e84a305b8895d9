// Writes a QR code as a PNG (zxing's encoder, black modules on white), as a desktop shows its
// pairing code on screen; the phone's gallery job reads it back.
package cn.pridevik.astraremote.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object QrImage {
    fun write(text: String, file: File, size: Int = 600): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        ImageIO.write(image, "png", file)
        return file
    }
}
