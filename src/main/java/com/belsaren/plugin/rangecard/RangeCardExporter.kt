/*
 * Turns a range card model into file bytes. For PDF, pages of fixed A4 landscape point size are
 * started in turn, and each page asks the renderer to continue from the entry index the previous
 * page returned. For PNG, one bitmap is drawn at 200 DPI width. If an OutOfMemoryError is thrown,
 * it is drawn again at 150 DPI and the result is flagged as reduced.
 */
package com.belsaren.plugin.rangecard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.max

/**
 * Renders a [RangeCardModel] to PDF (vector) or PNG (150/200 DPI).
 *
 * PDF pages are drawn one after another through [RangeCardRenderer.draw]:
 * each call returns the index of the first entry that did not fit, and the
 * next page continues from there.
 */
object RangeCardExporter {

    private const val PDF_WIDTH_PT = 842 // A4 landscape
    private const val PDF_HEIGHT_PT = 595
    private const val PNG_WIDTH_200 = 2339 // A4 landscape @ 200 DPI
    private const val PNG_WIDTH_150 = 1754 // A4 landscape @ 150 DPI

    fun export(model: RangeCardModel, format: RangeCardFormat): ExportResult = when (format) {
        RangeCardFormat.PDF -> exportPdf(model)
        RangeCardFormat.PNG -> exportPng(model)
    }

    private fun exportPdf(model: RangeCardModel): ExportResult {
        val document = PdfDocument()
        try {
            var pageNumber = 1
            var startEntry = 0
            // The do-while draws the first page even when there are no entries, so the header and
            // plot always appear.
            do {
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(PDF_WIDTH_PT, PDF_HEIGHT_PT, pageNumber).create()
                )
                val nextStart = try {
                    RangeCardRenderer.draw(
                        canvas = page.canvas,
                        model = model,
                        width = PDF_WIDTH_PT.toFloat(),
                        height = PDF_HEIGHT_PT.toFloat(),
                        isFirstPage = pageNumber == 1,
                        firstEntryIndex = startEntry
                    )
                } finally {
                    // Finishing the page in finally closes it even when drawing throws, so the
                    // document can still be closed.
                    document.finishPage(page)
                }
                // A page that advanced no entries would repeat forever, so the loop stops there
                // instead.
                if (nextStart == startEntry) {
                    break
                }
                pageNumber++
                startEntry = nextStart
            } while (startEntry < model.entries.size)

            val out = ByteArrayOutputStream()
            document.writeTo(out)
            return ExportResult(out.toByteArray(), "pdf", "application/pdf", false)
        } finally {
            // Closing in finally releases the document whether writing succeeded or threw.
            document.close()
        }
    }

    private fun exportPng(model: RangeCardModel): ExportResult {
        return try {
            renderPng(model, PNG_WIDTH_200, reducedDpi = false)
        } catch (e: OutOfMemoryError) {
            // The smaller width cuts pixel count by roughly 44 percent; the larger bitmap is
            // recycled in renderPng's finally if it was allocated.
            renderPng(model, PNG_WIDTH_150, reducedDpi = true)
        }
    }

    private fun renderPng(model: RangeCardModel, width: Int, reducedDpi: Boolean): ExportResult {
        // Drawing stays in PDF points and the canvas scales to pixels: 2339/842 is about 2.78 and
        // 1754/842 is about 2.08.
        val scale = width / PDF_WIDTH_PT.toFloat()
        // A PNG carries a single page: the plot keeps its A4 height while the
        // card grows taller than A4 when the content needs it.
        val fit = RangeCardRenderer.plotHeight(PDF_WIDTH_PT.toFloat(), PDF_HEIGHT_PT.toFloat())
        val height = max(
            PDF_HEIGHT_PT.toFloat(),
            RangeCardRenderer.contentHeight(model, PDF_WIDTH_PT.toFloat(), PDF_HEIGHT_PT.toFloat())
        )
        // At A4 height, 595 × 2339/842 ≈ 1652.9, rounded up to 1653 pixels.
        val bitmap = Bitmap.createBitmap(
            width,
            ceil((height * scale).toDouble()).toInt(),
            Bitmap.Config.ARGB_8888
        )
        try {
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            RangeCardRenderer.draw(
                canvas = canvas,
                model = model,
                width = PDF_WIDTH_PT.toFloat(),
                height = height,
                isFirstPage = true,
                firstEntryIndex = 0,
                plotHeightOverride = fit
            )
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            return ExportResult(out.toByteArray(), "png", "image/png", reducedDpi)
        } finally {
            // The compressed bytes are already copied out, so the pixel memory can be freed right
            // away.
            bitmap.recycle()
        }
    }
}
