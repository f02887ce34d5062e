/*
 * Stand-in for AndroidX's ConstraintLayout (AndroidX is not served here): with no constraints
 * given, its children are laid out as a FrameLayout lays them out.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
