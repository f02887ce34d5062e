/*
 * Stand-in for AndroidX's ActivityResultLauncher (AndroidX is not served here; see
 * AppCompatActivity).
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
