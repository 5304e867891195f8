/*
 * Lists the first-login steps in the order the flow runs them, since the orchestrator advances by
 * ordinal, and ties each step to a fragment constructor and a string key. createFragmentMap builds
 * one fresh fragment per step, all sharing the same callback and API client.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import java.util.EnumMap;
import java.util.Map;
import java.util.NoSuchElementException;

public enum AccountSetupStep {

    CONFIRM_CODE(SMSCodeFragment::new, "confirm_SMS_code"),
    CONDITIONS(ConditionsFragment::new, "accept_condition"),
    SETUP_ACCOUNT(PwdChangeFragment::new,"change_credentials");

    public static AccountSetupStep byKey(String key) throws NoSuchElementException {
        // Linear search over all steps; a null or unknown key matches none and throws.
        for (AccountSetupStep step : values()) if (step.key.equals(key)) return step;
        throw new NoSuchElementException("ProgressStep undefined for key " + key);
    }

    public static Map<AccountSetupStep, FirstLoginStepFragment> createFragmentMap(Runnable finishCallback,
                                                                                  FirstLoginApiMethods api) {
        // An EnumMap gets an entry for every constant here, so lookups by a non-null step never
        // miss.
        final Map<AccountSetupStep, FirstLoginStepFragment> ret = new EnumMap<>(AccountSetupStep.class);
        for (AccountSetupStep step : AccountSetupStep.values())
            ret.put(step, step.createNewFragment(finishCallback, api));
        return ret;
    }

    @FunctionalInterface
    public interface ProgressStepFragmentFactory {
        FirstLoginStepFragment createFragment(Runnable finishCallback, FirstLoginApiMethods api);
    }

    private final ProgressStepFragmentFactory factory;
    private String key;

    AccountSetupStep(ProgressStepFragmentFactory factory, String key) {
        this.factory = factory;
        this.key = key;
    }

    public FirstLoginStepFragment createNewFragment(Runnable finishCallback,
                                                    FirstLoginApiMethods api) {
        return factory.createFragment(finishCallback, api);
    }

}
