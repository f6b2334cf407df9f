package com.norlenex.nubo.feature.nointernet;

import com.norlenex.nubo.R;

/**
 * Screen 5: the cloud answered the splash with an error that is not the account's (non-fatal).
 */
public class ServerErrorActivity extends NoInternetActivity {

    @Override
    protected int getMessage() {
        return R.string.ServerError;
    }
}
