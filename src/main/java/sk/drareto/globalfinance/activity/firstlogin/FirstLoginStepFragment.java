/*
 * Base of every step fragment: the layout id goes to the Fragment constructor for default
 * inflation, and proceed runs the callback given at construction, which is the orchestrator's
 * advance.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import androidx.fragment.app.Fragment;

public class FirstLoginStepFragment extends Fragment {

    protected final FirstLoginApiMethods api;
    private final Runnable finishCallback;

    public FirstLoginStepFragment(int layout, Runnable finishCallback, FirstLoginApiMethods api) {
        super(layout);
        this.finishCallback = finishCallback;
        this.api = api;
    }

    public void proceed() { finishCallback.run(); }

}
