/*
 * Hosts the first-login flow. It reads the temporary API token and the starting step from the
 * launching intent, builds an API client that sends that token in its own header, and hands the
 * fragment container to an orchestrator. Step changes update the toolbar title; when the last step
 * completes, the main tab screen opens and this activity closes. The back control only closes the
 * activity, abandoning the flow.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.api.ServiceGenerator;

public class FirstLoginActivity extends AppCompatActivity {

    /**
     * Adds to the default overrides: sends the temporary token under its own header and blanks the
     * normal Authorization header.
     */
    public static class TempAuthHeaderProvider extends ServiceGenerator.DefaultHeaderOverrideProvider {
        public static final String HDR_KEY_TEMP_AUTH = "tempauthorization";
        @Override
        public Map<String, String> createHeaderOverrides(Context context, String tempToken) {
            Map<String, String> headerOverrides = super.createHeaderOverrides(context, tempToken);
            headerOverrides.put("Authorization", "");
            headerOverrides.put(HDR_KEY_TEMP_AUTH, tempToken);
            return headerOverrides;
        }
    }

    public static final String INTENT_EXTRA_STEP =
            "sk.drareto.globalfinance.FirstLoginActivity.step";

    public static final String INTENT_EXTRA_APITOKEN =
            "sk.drareto.globalfinance.FirstLoginActivity.api_token";

    /**
     * Shared by all instances; each onCreate builds its own client from it with the token from the
     * intent.
     */
    private static final ServiceGenerator TMPAUTH_GEN =
            new ServiceGenerator(Consts.API_URL, new TempAuthHeaderProvider());
    /**
     * Holds a title for every step, so onStepChange always finds one.
     */
    private static final Map<AccountSetupStep, Integer> TITLE_MAP =
            ImmutableMap.<AccountSetupStep, Integer>builder()
            .put(AccountSetupStep.CONFIRM_CODE, R.string.firstlogin_step_smscode)
            .put(AccountSetupStep.CONDITIONS, R.string.firstlogin_step_conditions)
            .put(AccountSetupStep.SETUP_ACCOUNT, R.string.firstlogin_step_pwdinit).build();

    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The step fragments hold this flow's API client and callback, so the system must not restore
        // them: the flow below starts anew from the intent.
        super.onCreate(null);
        setContentView(R.layout.activity_firstlogin);
        title = findViewById(R.id.ab_title);
        findViewById(R.id.nav_back).setOnClickListener(this::onBackPressed);
        Intent intent = getIntent();
        // Both extras are required; a launch missing either one fails at once rather than starting
        // without a token or step.
        if (! intent.hasExtra(INTENT_EXTRA_APITOKEN) || ! intent.hasExtra(INTENT_EXTRA_STEP))
            throw new IllegalArgumentException("Required intent data missing!");
        final String initialToken = intent.getStringExtra(INTENT_EXTRA_APITOKEN);
        // The step arrives as a serialized enum constant.
        final AccountSetupStep start = (AccountSetupStep) intent.getSerializableExtra(INTENT_EXTRA_STEP);
        final FirstLoginApiMethods api = TMPAUTH_GEN.createClient(this, initialToken)
                .create(FirstLoginApiMethods.class);
        FragmentManager manager = getSupportFragmentManager();
        AccountSetupOrchestrator orchestrator = new AccountSetupOrchestrator(this, manager,
                R.id.a_firstlogin_fragment_container, api);
        orchestrator.addStepChangeListener(this::onStepChange);
        orchestrator.addOnFinishListener(this::onProcessFinished);
        // Setting the start step commits the first fragment; the title is set once that commit
        // runs the step listener.
        orchestrator.setStep(start);
    }

    private void onProcessFinished() {
        // finish closes this screen so that going back doesn't return to the completed flow.
        startActivity(new Intent(this, DefaultTabActivity.class));
        finish();
    }

    private void onBackPressed(View v) { finish(); }

    private void onStepChange(AccountSetupStep newStep) {
        // The Integer resource id is unboxed, so the resource-id overload of setText is called.
        title.setText(TITLE_MAP.get(newStep));
    }

}
