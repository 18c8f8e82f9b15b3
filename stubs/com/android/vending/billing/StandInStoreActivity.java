/*
 * Stand-in for Google Play's purchase screen, part of StandInStore: it finishes at once with the
 * store's answer, RESULT_CANCELED (user canceled) unless a test set the store to pay.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInStoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = StandInStore.current.buy(getIntent());
        setResult(answer.getIntExtra(IInAppBillingService.RESPONSE_CODE, 0) == 0 ? RESULT_OK : RESULT_CANCELED, answer);
        finish();
    }
}
