// Stand-in: androidx.activity.ComponentActivity under the name the activities extend. It hands
// on to the real ComponentActivity; j and k are its request-code counter and its activity-result
// registry.
package d;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.atomic.AtomicInteger;

public class l_2 extends ComponentActivity {

    /** Numbers the keys of the launchers that subclasses register. */
    public final AtomicInteger j = new AtomicInteger();
    public final Registry k = new Registry();

    /** This activity's ActivityResultRegistry; c is its register. */
    public final class Registry {
        public <I, O> ActivityResultLauncher<I> c(String key, LifecycleOwner lifecycleOwner,
                ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            return getActivityResultRegistry().register(key, lifecycleOwner, contract, callback);
        }
    }
}
