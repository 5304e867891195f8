/*
 * Starts filtering of a Filterable target as the watched text changes, with at most one run in
 * flight. A change that arrives while the semaphore's single permit is held is ignored. The permit
 * returns in the completion callback, after the optional listener gets the result count.
 */
package sk.drareto.commons.lists;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.concurrent.Semaphore;

public class FilteringTextWatcher implements TextWatcher {
    private final Semaphore semaphore = new Semaphore(1);
    public final Filterable target;
    private Filter.FilterListener listener;

    public FilteringTextWatcher(Filterable target) {
        this.target = target;
        this.listener = null;
    }

    public void setFilterListener(Filter.FilterListener listener) {
        this.listener = listener;
    }

    private void onFilter(int resultsCount) {
        // Local copy, so a listener swapped during the call is read only once.
        final Filter.FilterListener listener = this.listener;
        if (listener != null) {
            listener.onFilterComplete(resultsCount);
        }
        semaphore.release();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // only one filtering run at a time; the permit is released when it completes
        if (semaphore.tryAcquire()) {
            target.getFilter().filter(text, this::onFilter);
        }
    }

    @Override
    public void afterTextChanged(Editable text) {

    }
}
