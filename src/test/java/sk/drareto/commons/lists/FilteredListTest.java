/*
 * Tests FilteredList, FilteringTextWatcher and SearchFilteredAdapter under Robolectric, where a
 * Filter's work and its results run at once on the calling thread. The checks cover copying the
 * data, filtering by a query, mapping adapter positions back to the wrapped adapter, and setData
 * waiting for a filter run already in progress.
 */
package sk.drareto.commons.lists;

import static org.junit.Assert.*;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilteredListTest {
    @Test
    public void filtersACopyThroughTheWatcher() throws Exception {
        // The matcher gets the query first and the value second; here a value matches when it
        // contains the query.
        FilteredList<String> list = new FilteredList<>((q, v) -> v.contains(q));
        List<String> data = new ArrayList<>(Arrays.asList("apple", "banana", "cherry"));
        list.setData(data);
        // Clearing the caller's list afterwards leaves the items intact, which shows that setData
        // copied it.
        data.clear();
        assertEquals(Arrays.asList("apple", "banana", "cherry"), list.getItems());

        FilteringTextWatcher watcher = new FilteringTextWatcher(list);
        List<Integer> counts = new ArrayList<>();
        // Robolectric's Filter runs at once; a change arriving while the listener runs is dropped
        watcher.setFilterListener(n -> {
            counts.add(n);
            watcher.onTextChanged("a", 0, 0, 1);
        });
        watcher.onTextChanged("an", 0, 0, 2);
        // Had the nested change to a run, counts would also hold 2, for apple and banana.
        assertEquals(Arrays.asList(1), counts);
        assertEquals(Arrays.asList("banana"), list.getItems());
        watcher.setFilterListener(counts::add);
        watcher.onTextChanged("e", 0, 0, 1);
        // e matches apple and cherry, so the listener gets 2 and the list holds both.
        assertEquals(Arrays.asList(1, 2), counts);
        assertEquals(Arrays.asList("apple", "cherry"), list.getItems());

        list.setData(Arrays.asList("kiwi"));
        // New data is shown in full, without the last query e, which kiwi would not match.
        assertEquals(Arrays.asList("kiwi"), list.getItems());
    }

    @Test
    public void searchAdapterMapsPositionsAndRefilters() throws Exception {
        ArrayAdapter<String> delegate = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0,
                new ArrayList<>(Arrays.asList("Alpha", "beta", "Gamma", "ALPHABET")));
        SearchFilteredAdapter adapter = new SearchFilteredAdapter(delegate);
        adapter.getSearchFieldWatcher().onTextChanged("alp", 0, 0, 3);
        // Matching here ignores case, so alp finds Alpha and ALPHABET.
        assertEquals(2, adapter.getCount());
        assertEquals("ALPHABET", adapter.getItem(1));
        // Item ids are positions in the delegate, where ALPHABET sits at index 3.
        assertEquals(3, adapter.getItemId(1));

        // Inserting into the delegate refilters: alpine joins the matches and ALPHABET moves to
        // delegate index 4.
        delegate.insert("alpine", 0);
        assertEquals(3, adapter.getCount());
        assertEquals("ALPHABET", adapter.getItem(2));
        assertEquals(4, adapter.getItemId(2));

        // An empty query shows all five delegate items.
        adapter.getFilter().filter("");
        assertEquals(5, adapter.getCount());
        assertSame(delegate, adapter.getFilteredAdapter());
    }

    @Test
    public void setDataWaitsForARunningFilter() throws Exception {
        FilteredList<String> list = new FilteredList<>();
        list.setData(Arrays.asList("apple", "banana"));
        Thread setter = new Thread(() -> list.setData(Arrays.asList("kiwi")));
        // The matcher runs inside the filter run; on the first item it starts setter and spins
        // until setter is BLOCKED, waiting for the lock the run holds.
        list.getFilter().setMatcher((q, v) -> {
            // new data arrives from another thread while the run is at its first item
            if (setter.getState() == Thread.State.NEW) {
                setter.start();
                while (setter.isAlive() && setter.getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
            }
            return true;
        });
        List<Integer> counts = new ArrayList<>();
        list.getFilter().filter("", counts::add);
        setter.join();
        // The run finished over the two old items before kiwi replaced them, so the listener got
        // 2.
        assertEquals(Arrays.asList(2), counts);
    }
}
