package sk.drareto.globalfinance.activity;

import android.os.Bundle;
import android.widget.TextView;

import sk.drareto.globalfinance.R;

/**
 * Shown while the app is switched off; displays the title and information CheckAvailable passes.
 */
public class NotAvailableAcitivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_available);

        ((TextView) findViewById(R.id.not_available_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.not_available_information)).setText(getIntent().getStringExtra("information"));
    }
}
