/*
 * Wraps another Adapter and shows either all of its rows or only those that a QueryMatcher accepts
 * for the current query. SearchFilter scans the delegate on a worker thread and builds a list of
 * matching delegate positions, wrapped in a FilteredAdapterView. Publishing that view routes every
 * adapter call through it, while a null or empty query drops it so the delegate shows unchanged. A
 * DataSetObserver re-runs the last query whenever the delegate changes. The TextWatcher from
 * getSearchFieldWatcher feeds typed text into the filter.
 */
package sk.drareto.commons.lists;

import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BaseAdapter implementation that performs filtering of data semi-automatically.
 * The only thing which needs to be done is proper implementation of QueryMatcher interface.
 * The filtering is activated by calling SearchFilter.filter() method.
 */
@Deprecated
public class SearchFilteredAdapter extends BaseAdapter {
    /**
     * Called with the query as a String and with each item from the delegate; true keeps that
     * item's position.
     */
    public interface QueryMatcher {
        boolean matches(String query, Object item);
    }

    public class SearchFilter extends Filter {
        private QueryMatcher matcher;

        public SearchFilter(QueryMatcher matcher) {
            this.matcher = matcher;
        }

        public QueryMatcher getMatcher() {
            return matcher;
        }

        public void setMatcher(QueryMatcher matcher) {
            this.matcher = matcher;
        }

        /**
         * Each call makes a new watcher that filters on every text change; getSearchFieldWatcher
         * creates one on first use and reuses it.
         */
        public TextWatcher createTextWatcher() {
            return new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence query, int start, int before, int count) {
                    filter(query);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            };
        }

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();
            // For a null or empty query nothing is scanned and the results stay empty;
            // publishResults then shows the whole delegate.
            if (query != null && query.length() > 0) {
                // Collects matching delegate positions in ascending order. For example, items [a,
                // b, ab] with query "a" under the default matcher give [0, 2].
                List<Integer> filteredMask = new ArrayList<>(delegate.getCount());
                final String queryString = query.toString();
                for (int i = 0; i < delegate.getCount(); i++) {
                    Object item = delegate.getItem(i);
                    if (matcher.matches(queryString, item)) {
                        filteredMask.add(i);
                    }
                }

                results.count = filteredMask.size();
                // The query is stored with the mask so the data-set observer can run it again
                // later.
                results.values = new FilteredAdapterView(query, filteredMask);
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence query, FilterResults results) {
            if (query == null || query.length() <= 0) {
                filtered = null;
            } else {
                filtered = (FilteredAdapterView) results.values;
            }

            // Row count and order may have changed, so this adapter's own observers are told to
            // refresh.
            notifyDataSetChanged();
        }
    }

    /**
     * View position i maps to delegate position filtered.get(i). With mask [0, 2], position 1
     * shows delegate row 2 and getCount is 2.
     */
    protected class FilteredAdapterView extends BaseAdapter {
        public final CharSequence query;
        public final List<Integer> filtered;

        public FilteredAdapterView(CharSequence query, List<Integer> filtered) {
            this.query = query;
            this.filtered = filtered;
        }

        public CharSequence getQuery() {
            return query;
        }

        public int mapPosition(int position) {
            return filtered.get(position);
        }

        @Override
        public int getCount() {
            return filtered.size();
        }

        @Override
        public Object getItem(int position) {
            final int p = mapPosition(position);
            return delegate.getItem(p);
        }

        @Override
        public long getItemId(int position) {
            // The id is the delegate position, not the delegate's own item id.
            return mapPosition(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return delegate.getView(mapPosition(position), convertView, parent);
        }
    }

    protected final SearchFilter filter;

    private final Adapter delegate;
    private TextWatcher watcher;
    /**
     * Null while no query is active; calls then go straight to the delegate.
     */
    private FilteredAdapterView filtered;

    public SearchFilteredAdapter(Adapter delegate, QueryMatcher matcher) {
        this.filter = new SearchFilter(matcher);
        this.delegate = delegate;
        this.filtered = null;
        // When the delegate changes, the last query is run again so the mask points at current
        // positions. Until that run publishes, an empty mask for the same query is shown, as the
        // old one may point past the delegate's end.
        this.delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (filtered != null) {
                    final CharSequence q = filtered.getQuery();
                    filtered = new FilteredAdapterView(q, new ArrayList<>());
                    notifyDataSetChanged();
                    filter.filter(q);
                } else {
                    notifyDataSetChanged();
                }
            }
        });
    }

    public SearchFilteredAdapter(Adapter delegate) {
        // Default matcher: a case-insensitive substring test on the item's toString. Both sides
        // are lower-cased with Locale.ROOT, so the result does not depend on the device language.
        // Null items never match.
        this(delegate, new QueryMatcher() {
            @Override
            public boolean matches(String query, Object item) {
                if (item == null) {
                    return false;
                }
                final String i = item.toString().toLowerCase(Locale.ROOT);
                return i.contains(query.toLowerCase(Locale.ROOT));
            }
        });
    }

    public Adapter getDelegate() {
        return delegate;
    }

    public SearchFilter getFilter() {
        return filter;
    }

    public Adapter getFilteredAdapter() {
        final Adapter filtered = this.filtered;
        // Read once so the null check and the return see the same view.
        return filtered == null ? getDelegate() : filtered;
    }

    public TextWatcher getSearchFieldWatcher() {
        if (watcher == null) {
            watcher = filter.createTextWatcher();
        }
        return watcher;
    }

    @Override
    public int getCount() {
        // This and the three overrides below go through getFilteredAdapter, so their positions are
        // filtered positions while a query is active.
        return getFilteredAdapter().getCount();
    }

    @Override
    public Object getItem(int i) {
        return getFilteredAdapter().getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return getFilteredAdapter().getItemId(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getFilteredAdapter().getView(i, view, viewGroup);
    }
}
