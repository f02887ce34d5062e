/*
 * Stand-in for AndroidX's ActivityResultContracts (AndroidX is not served here): the one contract
 * used, a runtime permission request, which AppCompatActivity carries out.
 */
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    public static final class RequestPermission {
    }
}
