package ch.aldeto.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard opens or closes, seen as its own
 * height shrinking or growing while its width stays the same.
 */
public class LinearLayoutExtended extends LinearLayout {
  public interface OnKeyboardStateChangedListener {
    public void onKeyboardShown();
    public void onKeyboardHidden();
  }

  private OnKeyboardStateChangedListener listener = null;

  public LinearLayoutExtended(Context context) {
    super(context);
  }

  public LinearLayoutExtended(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * One listener at a time; passing null stops the calls.
   */
  public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener l) {
    listener = l;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The first layout (old height 0) and a rotation (width changed) are no keyboard change.
    if (listener == null || oldh == 0 || w != oldw) {
      return;
    }
    // Any height change at an unchanged width counts, whatever caused it; an equal height calls
    // neither method.
    if (h < oldh) {
      listener.onKeyboardShown();
    } else if (h > oldh) {
      listener.onKeyboardHidden();
    }
  }
}
