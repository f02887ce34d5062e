/*
 * Stand-in for AndroidX's ActivityResultCallback (AndroidX is not served here; see
 * AppCompatActivity).
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
