/*
 * Supplies the fragment for each tab position of a pager, with the number of pages fixed when the
 * adapter is built.
 */
package sk.drareto.globalfinance.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import sk.drareto.globalfinance.fragments.tabs.FormsPageFragment;
import sk.drareto.globalfinance.fragments.tabs.HomePageFragment;
import sk.drareto.globalfinance.fragments.tabs.MenuPageFragment;
import sk.drareto.globalfinance.fragments.tabs.NewsPageFragment;
import sk.drareto.globalfinance.fragments.tabs.WalletPageFragment;

/**
 * Pages of DefaultTabActivity's tabs, in the order the tabs are added.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Number of pages the pager shows; getItem knows five distinct pages, and every position after
     * the fourth gets a menu page.
     */
    private final int numOfTabs;

    public PagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to home, news, forms and wallet, and any other position gets the
        // menu page, so with 7 tabs positions 4, 5 and 6 would all be menus.
        switch (position) {
            case 0:
                return new HomePageFragment();
            case 1:
                return new NewsPageFragment();
            case 2:
                return new FormsPageFragment();
            case 3:
                return new WalletPageFragment();
            default:
                return new MenuPageFragment();
        }
    }

    @Override
    public int getCount() {
        // This count is not checked against the switch, so it alone decides how many positions the
        // pager asks for.
        return numOfTabs;
    }
}
