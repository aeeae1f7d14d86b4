/*
 * Extends the platform's threaded sync adapter, which calls onPerformSync on its own background
 * thread for each sync request; autoInitialize is passed straight to the framework.
 */
package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class SmartCallSyncAdapter extends AbstractThreadedSyncAdapter {
    public SmartCallSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {

    }
}
