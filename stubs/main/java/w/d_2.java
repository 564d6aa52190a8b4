// Stand-in: androidx.core.content.ContextCompat under the name MainActivity uses; a is its
// checkSelfPermission, handed on to the real class.
package w;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class d_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
