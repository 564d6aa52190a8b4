// Stand-in: the contract ActivityResultContracts.RequestPermission (a permission in, granted or
// not out) under the name MainActivity uses. It hands on to the real, final class.
package b;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

public class c_2 extends ActivityResultContract<String, Boolean> {

    private final ActivityResultContracts.RequestPermission contract =
            new ActivityResultContracts.RequestPermission();

    public c_2(int unused) {
    }

    @Override
    public Intent createIntent(Context context, String input) {
        return contract.createIntent(context, input);
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        return contract.parseResult(resultCode, intent);
    }

    @Override
    public SynchronousResult<Boolean> getSynchronousResult(Context context, String input) {
        return contract.getSynchronousResult(context, input);
    }
}
