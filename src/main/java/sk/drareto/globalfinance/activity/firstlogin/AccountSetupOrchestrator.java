/*
 * Drives the first-login steps as fragments in one container, in enum order. The constructor
 * builds one fragment per step up front and gives each one advance as its completion callback.
 * When a fragment finishes its step, the orchestrator swaps in the next one; after the last step,
 * the finish listeners run once. A step change takes effect only when its fragment transaction
 * commits, and only then are current and the step listeners updated.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AccountSetupOrchestrator {

    @FunctionalInterface
    public interface StepChangeListener { public void onStepChange(AccountSetupStep step); }

    public final Context ctx;
    public final FragmentManager manager;
    public final int containerId;
    /**
     * Holds one fragment per step, reused whenever a step is shown again.
     */
    public final Map<AccountSetupStep, FirstLoginStepFragment> fragmentMap;

    private final List<Runnable> onFinishListenerList = new LinkedList<>();
    private final List<StepChangeListener> stepListener = new LinkedList<>();
    private AccountSetupStep current;
    /**
     * Stops a repeated call of advance after the last step from running the finish listeners
     * twice; setStep clears it.
     */
    private boolean finished;

    public AccountSetupOrchestrator(Context ctx, FragmentManager manager, int containerId,
                                    FirstLoginApiMethods api) {
        fragmentMap = AccountSetupStep.createFragmentMap(this::advance, api);
        this.containerId = containerId;
        this.manager = manager;
        this.ctx = ctx;
        finished = false;
    }

    public void addOnFinishListener(Runnable listener) { onFinishListenerList.add(listener); }

    public void addStepChangeListener(StepChangeListener stepListener) {
        this.stepListener.add(stepListener);
    }

    public boolean hasFinished() { return finished; }

    public void setStep(AccountSetupStep step) {
        FirstLoginStepFragment target = fragmentMap.get(step);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerId, target);
        // current is set here rather than before the commit, so a step counts as shown only once
        // its fragment has replaced the previous one.
        transaction.runOnCommit(() -> {
            finished = false;
            current = step;
            for (StepChangeListener listener : stepListener) listener.onStepChange(step);
        });
        transaction.commit();
    }

    private void advance() {
        final AccountSetupStep[] steps = AccountSetupStep.values();
        // With no step shown yet, next is 0, the first step. From SETUP_ACCOUNT (ordinal 2), next
        // is 3, which equals the count of three steps and ends the flow.
        final int next = (current == null ? -1 : current.ordinal()) + 1;
        if (next == steps.length) {
            if (! finished) {
                finished = true;
                for (Runnable r : onFinishListenerList) r.run();
            }
            return;
        }
        setStep(steps[next]);
    }

}
