/*
 * Gives Java callers static, single-expression access to newer Android platform types. It offers
 * nullable casts from Any? to callback and finder interfaces, and direct constructor calls for
 * text layout, line breaking and scroll capture objects. The members hold no state and need no
 * call order; each result is either built fresh or is the argument passed straight back.
 */
package androidx.core.os

import android.graphics.ImageDecoder
import android.graphics.Point
import android.graphics.Rect
import android.graphics.text.LineBreakConfig
import android.os.OutcomeReceiver
import android.text.BoringLayout
import android.text.GraphemeClusterSegmentFinder
import android.text.Layout
import android.text.PrecomputedText
import android.text.SegmentFinder
import android.text.TextPaint
import android.text.TextUtils
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureTarget
import android.view.View

/**
 * Outlined casts and constructor calls for newer platform APIs.
 */
object `Profiling$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m(o: Any?): ImageDecoder.OnHeaderDecodedListener? {
    // A null argument returns null; a non-null value of another type throws ClassCastException
    // rather than returning null.
    return o as ImageDecoder.OnHeaderDecodedListener?
  }

  @JvmStatic
  fun m(): LineBreakConfig.Builder {
    return LineBreakConfig.Builder()
  }

  /**
   * Kotlin cannot overload on return type alone, so casts that share the single Any? parameter
   * take distinct names.
   */
  @JvmStatic
  fun m_2(o: Any?): OutcomeReceiver<*, *>? {
    // Star projections make this cast check only the interface, never its result and error type
    // arguments.
    return o as OutcomeReceiver<*, *>?
  }

  @JvmStatic
  fun m(
    text: CharSequence,
    paint: TextPaint,
    outerWidth: Int,
    align: Layout.Alignment,
    spacingMult: Float,
    spacingAdd: Float,
    metrics: BoringLayout.Metrics,
    includePad: Boolean,
    ellipsize: TextUtils.TruncateAt?,
    ellipsizedWidth: Int,
    useFallbackLineSpacing: Boolean,
  ): BoringLayout {
    // Arguments are forwarded unchanged and in the same order, ending with useFallbackLineSpacing.
    return BoringLayout(
      text,
      paint,
      outerWidth,
      align,
      spacingMult,
      spacingAdd,
      metrics,
      includePad,
      ellipsize,
      ellipsizedWidth,
      useFallbackLineSpacing,
    )
  }

  @JvmStatic
  fun m(text: CharSequence, paint: TextPaint): GraphemeClusterSegmentFinder {
    return GraphemeClusterSegmentFinder(text, paint)
  }

  @JvmStatic
  fun m(paint: TextPaint): PrecomputedText.Params.Builder {
    return PrecomputedText.Params.Builder(paint)
  }

  @JvmStatic
  fun m_3(o: Any?): SegmentFinder? {
    return o as SegmentFinder?
  }

  @JvmStatic
  fun m_4(o: Any?): ScrollCaptureCallback? {
    return o as ScrollCaptureCallback?
  }

  @JvmStatic
  fun m(
    view: View,
    localVisibleRect: Rect,
    positionInWindow: Point,
    scrollCaptureCallback: ScrollCaptureCallback
  ): ScrollCaptureTarget {
    return ScrollCaptureTarget(view, localVisibleRect, positionInWindow, scrollCaptureCallback)
  }

  // Intentionally empty.
  @JvmStatic
  fun m_5() {
  }
}
