package sk.drareto.globalfinance.classes;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.Nullable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Launches the integrator's scan screen and parses its result.
 */
public class IntentIntegratorContract extends ActivityResultContract<IntentIntegrator, IntentResult> {

    @Override
    public Intent createIntent(Context context, IntentIntegrator integrator) {
        return integrator.createScanIntent();
    }

    @Override
    public IntentResult parseResult(int resultCode, @Nullable Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, intent);
        // A cancelled scan has no contents; it is passed on as null so the code field is kept.
        return result != null && result.getContents() != null ? result : null;
    }
}
