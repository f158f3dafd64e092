// Stand-in for the VusikView library, which no registry here serves: a view over which the given
// images fall from top to bottom and start again at the top.
package dyanamitechetan.vusikview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import kotlin.random.Random

class VusikView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var images = emptyList<Bitmap>()
    // Positions as fractions of the view's width and height
    private val notes = ArrayList<PointF>()
    private var falling = false

    fun setImages(images: IntArray): VusikView {
        this.images = images.map { BitmapFactory.decodeResource(resources, it) }
        return this
    }

    fun start() {
        notes.clear()
        repeat(20) { notes.add(PointF(Random.nextFloat(), Random.nextFloat())) }
        invalidate()
    }

    fun startNotesFall() {
        falling = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (images.isEmpty()) return
        notes.forEachIndexed { i, note ->
            canvas.drawBitmap(images[i % images.size], note.x * width, note.y * height, null)
            if (falling) note.y = (note.y + 0.004f * (1 + i % 3)) % 1f
        }
        if (falling) postInvalidateDelayed(40)
    }
}
