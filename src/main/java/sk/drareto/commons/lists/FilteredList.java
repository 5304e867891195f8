/*
 * Keeps a private copy of a source list plus a filtered view of it for Android's Filter machinery.
 * setData copies items into the source and drops the view. The Filter from getFilter runs the
 * matcher over the source on a worker thread and, on publish, stores the matches as the view.
 * getItems returns that view, or the whole source when none has been published since the last
 * setData or invalidate.
 */
package sk.drareto.commons.lists;

import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class FilteredList<TYPE> implements Filterable {
    @FunctionalInterface
    public interface QueryMatcher<TYPE> {
        /**
         * Accepts every value whatever the query. Because Object is a supertype of every TYPE, it
         * fits any filter.
         */
        QueryMatcher<Object> MATCH_ALL = (q, v) -> true;

        boolean matches(CharSequence query, TYPE value);
    }

    public class FilteredListFilter extends Filter {
        private QueryMatcher<? super TYPE> matcher;

        public FilteredListFilter(QueryMatcher<? super TYPE> matcher) {
            this.matcher = matcher;
        }

        public FilteredListFilter() {
            this(QueryMatcher.MATCH_ALL);
        }

        public void setMatcher(QueryMatcher<? super TYPE> matcher) {
            this.matcher = matcher;
        }

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            // Each run builds a new list, so this class never changes a list after it has been
            // published. The source is read under its lock, as setData may refill it meanwhile on
            // the UI thread.
            final List<TYPE> results = new ArrayList<>(source.size());
            synchronized (source) {
                for (final TYPE value : source) {
                    if (matcher.matches(query, value)) {
                        results.add(value);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.count = results.size();
            filterResults.values = results;
            return filterResults;
        }

        @Override
        protected void publishResults(final CharSequence query, final FilterResults filterResults) {
            // values is always the list built in performFiltering, so the cast matches.
            FilteredList.this.filtered = (List<TYPE>) filterResults.values;
        }
    }

    private final FilteredListFilter filter;
    /**
     * Serves as both the data and the lock shared with performFiltering. It is the same object for
     * the list's whole life.
     */
    private final ArrayList<TYPE> source = new ArrayList<>(0);
    /**
     * Null means no filter result is current.
     */
    private List<TYPE> filtered;

    public FilteredList(QueryMatcher<? super TYPE> matcher) {
        this.filter = new FilteredListFilter(matcher);
        this.filtered = null;
    }

    public FilteredList() {
        this.filter = new FilteredListFilter();
        this.filtered = null;
    }

    @Override
    public FilteredListFilter getFilter() {
        return filter;
    }

    public void setData(List<TYPE> data) {
        synchronized (source) {
            source.clear();
            source.ensureCapacity(data.size());
            source.addAll(data);
        }
        // A result built from the old data is dropped, so all new items show until the next
        // filtering publishes.
        invalidate();
    }

    public void invalidate() {
        this.filtered = null;
    }

    public List<TYPE> getItems() {
        // Read once so the null check and the return see the same value.
        final List<TYPE> filtered = this.filtered;
        return filtered == null ? source : filtered;
    }
}
