/*
 * Draws an ImageView's image clipped to a shape with smooth corners or to a circle, by filling
 * that shape with a paint whose BitmapShader holds the image. Every image setter turns the new
 * drawable into bitmap and calls updateShader, which scales the bitmap to cover the view and
 * centres it. onSizeChanged calls updateShader again, because it does nothing while the view has
 * no size. onDraw then fills either the corner path or a circle with that paint and never calls
 * the ImageView drawing, and setScaleType is ignored.
 */
package com.quavarix.mianji.view.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView

import com.quavarix.mianji.R

import kotlin.math.min

/**
 * 实现圆角或者圆形图片，效果平滑
 */
class SmoothCornersImageView : ImageView {
    /** 四个角的圆角弧度  */
    var topLeftRadius = 0.0f
    var topRightRadius = 0.0f
    var bottomLeftRadius = 0.0f
    var bottomRightRadius = 0.0f

    /** 原图  */
    var bitmap: Bitmap? = null

    /** 圆角与矩形画笔  */
    var paint: Paint

    /** 是否绘制圆形  */
    var circle: Boolean = false
    /** 圆形的边框宽度，只对circle有效  */
    var borderWidth: Float = 0.toFloat()

    /** Shader的变换矩阵，我们这里主要用于放大或者缩小  */
    var bitmapMatrix: Matrix

    /** 通过弧度来画圆角  */
    var path: Path

    /**
     * A fraction of a corner radius that places each curve's control point near the corner: a
     * radius of 100 puts it 2.929 px in from both edges.
     */
    val radiusConstant = 0.02929f

    /**
     * Each constructor creates paint, path and bitmapMatrix before loadAttributes; without
     * attributes all radii stay 0 and the corners are square.
     */
    constructor(context: Context?) : super(context) {
        paint = Paint()
        path = Path()
        bitmapMatrix = Matrix()

        loadAttributes(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        paint = Paint()
        path = Path()
        bitmapMatrix = Matrix()

        val a = context?.obtainStyledAttributes(attrs, R.styleable.SmoothCornersImageView)
        loadAttributes(a)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        paint = Paint()
        path = Path()
        bitmapMatrix = Matrix()

        val a = context?.obtainStyledAttributes(attrs, R.styleable.SmoothCornersImageView, defStyle, 0)
        loadAttributes(a)
    }

    /**
     * 加载属性
     */
    fun loadAttributes(a: TypedArray?) {
        // A nonzero radius attribute sets all four corners, and the per-corner attributes are then
        // not read; otherwise each corner defaults to 0. The array is recycled here, so callers
        // must not use it afterwards.
        if (a != null) {
            circle = a.getBoolean(R.styleable.SmoothCornersImageView_circle, false)
            borderWidth = a.getDimension(R.styleable.SmoothCornersImageView_borderWidth, 0F)
            val radius = a.getDimension(R.styleable.SmoothCornersImageView_radius, 0f)
            if (radius != 0f) {
                topLeftRadius = radius
                topRightRadius = radius
                bottomLeftRadius = radius
                bottomRightRadius = radius
            } else {
                topLeftRadius = a.getDimension(R.styleable.SmoothCornersImageView_topLeftRadius, 0f)
                topRightRadius = a.getDimension(R.styleable.SmoothCornersImageView_topRightRadius, 0f)
                bottomLeftRadius = a.getDimension(R.styleable.SmoothCornersImageView_bottomLeftRadius, 0f)
                bottomRightRadius = a.getDimension(R.styleable.SmoothCornersImageView_bottomRightRadius, 0f)
            }
            a.recycle()
        }
    }

    /**
     * Nothing is drawn while the view has no drawable, and either draw method draws nothing while
     * bitmap is null.
     */
    override fun onDraw(canvas: Canvas?) {
        if (drawable != null) {
            if (circle) {
                drawCircleImage(canvas)
            } else {
                drawRoundedCorners(canvas)
            }
        }
    }

    /**
     * 画圆角图片
     */
    fun drawRoundedCorners(canvas: Canvas?) {
        if (bitmap != null) {

            val viewWidth = width.toFloat()
            val viewHeight = height.toFloat()

            path.reset()
            // The path runs counter-clockwise on screen from the top edge: down the left side,
            // along the bottom, up the right side, and close() draws the top edge back. Each
            // corner is a quadratic curve between the points one radius in along both edges:
            // topLeftRadius 100 curves from (100, 0) through the control point (2.929, 2.929) to
            // (0, 100).
            path.moveTo(topLeftRadius, 0f)
            path.quadTo(topLeftRadius * radiusConstant, topLeftRadius * radiusConstant, 0f, topLeftRadius)
            path.lineTo(0f, viewHeight - bottomLeftRadius)
            path.quadTo(bottomLeftRadius * radiusConstant, viewHeight - bottomLeftRadius * radiusConstant, bottomLeftRadius, viewHeight)
            path.lineTo(viewWidth - bottomRightRadius, viewHeight)
            path.quadTo(viewWidth - bottomRightRadius * radiusConstant, viewHeight - bottomRightRadius * radiusConstant, viewWidth, viewHeight - bottomRightRadius)
            path.lineTo(viewWidth, topRightRadius)
            path.quadTo(viewWidth - topRightRadius * radiusConstant, topRightRadius * radiusConstant, viewWidth - topRightRadius, 0f)
            path.close()

            canvas?.drawPath(path, paint)
        }
    }

    /**
     * 画圆形图片
     */
    fun drawCircleImage(canvas: Canvas?) {
        if (bitmap != null) {
            val viewWidth = width.toFloat()
            val viewHeight = height.toFloat()
            // The radius is half the shorter side, centred in the view: a 200x300 view gives
            // radius 100 at (100, 150).
            val r = min(viewWidth, viewHeight) / 2

            canvas?.drawCircle(viewWidth / 2, viewHeight / 2, r, paint)

            //如果要画边框
            if (borderWidth > 0) {
                val borderPaint = Paint()
                borderPaint.isAntiAlias = true
                borderPaint.color = Color.WHITE
                borderPaint.style = Paint.Style.STROKE
                borderPaint.strokeWidth = borderWidth
                // A stroke straddles its circle, so drawing it at r - borderWidth / 2 keeps it
                // inside the image circle: borderWidth 8 with r 100 strokes radius 96, covering 92
                // to 100.
                canvas?.drawCircle(viewWidth / 2, viewHeight / 2, r - borderWidth / 2, borderPaint)
            }
        }
    }

    override fun setScaleType(scaleType: ScaleType?) {
        //啥也不干，暂时不支持修改，默认采用xy方向放大的居中的
    }

    /**
     * Each setter calls super first, so drawable is the new one, then rebuilds bitmap and the
     * shader and redraws; setImageBitmap keeps bm as given instead of converting it.
     */
    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)

        bitmap = bm
        updateShader()

        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)

        bitmap = toBitmap(drawable)
        updateShader()

        invalidate()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)

        bitmap = toBitmap(drawable)
        updateShader()

        invalidate()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)

        bitmap = toBitmap(drawable)
        updateShader()
        invalidate()
    }

    /**
     * A BitmapDrawable hands back its own bitmap, and other drawables are drawn into a new
     * ARGB_8888 bitmap of their intrinsic size. Running out of memory yields null, and
     * updateShader then leaves the paint's previous shader in place.
     */
    private fun toBitmap(drawable: Drawable?): Bitmap? {
        var bm: Bitmap? = null
        if (drawable == null) {
            return  null
        } else if (drawable is BitmapDrawable) {
            bm = drawable.bitmap
        } else {
            try {
                bm = if (drawable is ColorDrawable || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                    // ColorDrawable, or any drawable without an intrinsic size, gets a 1x1 bitmap
                    // that holds the colour, and the CLAMP shader spreads it over the view.
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                } else {
                    Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                }
                val canvas = Canvas(bm)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            } catch (e: OutOfMemoryError) {
                bm = null
            }
        }
        return bm
    }

    /**
     * 更新Shader
     */
    fun updateShader() {

        // Before layout the size is 0, so no shader is built yet; onSizeChanged repeats the call
        // once the size is known.
        if (width == 0 || height == 0) return

        val bitmap = bitmap ?: return

        val scale: Float
        //获取缩放比例（图片是按照xy等比例缩放或者放大的）
        if (width.toFloat() / height > bitmap.width.toFloat() / bitmap.height) {
            scale = width.toFloat() / bitmap.width
        } else {
            scale = height.toFloat() / bitmap.height
        }

        //使图片居中
        val dx = (width - bitmap.width * scale) / 2
        val dy = (height - bitmap.height * scale) / 2

        //变换矩阵
        bitmapMatrix.reset()
        // Scaling comes before translation, so dx and dy are in view pixels.
        bitmapMatrix.postScale(scale, scale)
        bitmapMatrix.postTranslate(dx, dy)

        //Shader模式是CLAMP
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(bitmapMatrix)

        //画笔的Shader是我们新建的这个Shader
        paint.shader = shader
    }

    /**
     * Rebuilds the shader for the new size, since the scale and offsets depend on it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }
}
