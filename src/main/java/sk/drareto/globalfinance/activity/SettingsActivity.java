/*
 * Settings screen with a switch for biometric login. Its state lives in the private "biometry"
 * preferences under "enabled". Turning the switch on launches BiometrySetupActivity and leaves
 * storing the setting to that screen. Turning it off clears the flag and removes the stored
 * "token". The switch can be toggled only when the device supports weak biometric authentication.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;

import sk.drareto.globalfinance.R;

public class SettingsActivity extends AppCompatActivity {
    private SwitchCompat biometrySwitch;
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to run
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> biometrySetupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onBiometrySetupFinished
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        this.biometrySwitch = findViewById(R.id.a_settings_security_biometry_switch);
        TextView title = findViewById(R.id.ab_title);
        View backButton = findViewById(R.id.nav_back);

        BiometricManager manager = BiometricManager.from(this);

        int canAuth = manager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
        );

        boolean isBiometryEnabled = getSharedPreferences("biometry", MODE_PRIVATE)
                .getBoolean("enabled", false);

        title.setText(R.string.settings_title);
        // The saved state is applied before the listener is attached, so restoring it does not
        // launch setup.
        this.biometrySwitch.setChecked(isBiometryEnabled);
        // When biometrics are unavailable, the switch still shows the stored value but cannot be
        // changed.
        this.biometrySwitch.setEnabled(canAuth == BiometricManager.BIOMETRIC_SUCCESS);
        this.biometrySwitch.setOnCheckedChangeListener(this::onBiometryStateChange);
        backButton.setOnClickListener((v) -> onBackPressed());
    }

    private void onBiometryStateChange(
            CompoundButton ignored,
            boolean isBiometryEnabled
    ) {
        // Enabling writes no preferences here; the setup screen's outcome decides what happens
        // next.
        if(isBiometryEnabled) {
            this.biometrySetupLauncher.launch(
                    new Intent(this, BiometrySetupActivity.class)
            );

            return;
        }

        // Disable path: "enabled" is set to false and the stored token is removed in one apply.
        SharedPreferences.Editor editor = getSharedPreferences("biometry", MODE_PRIVATE).edit();

        editor.putBoolean("enabled", false);
        editor.remove("token");
        editor.apply();
    }

    private void onBiometrySetupFinished(ActivityResult result) {
        // Only a cancelled setup reverts the switch. setChecked(false) fires the listener again
        // with false, which runs the disable path and clears the preferences.
        if(result.getResultCode() == RESULT_CANCELED) {
            this.biometrySwitch.setChecked(false);
        }
    }
}
