/*
 * Slide page that colors and fills its header from a PageObject and sets up a hotline button. It
 * lists the product groups whose group matches the page's group in an expandable list. The page,
 * all product groups and a listing flag travel as serializable arguments. onCreate reads them
 * before onCreateView uses them. With listing 1 the description is hidden and the product list is
 * shown; with any other value the product block is hidden. The list height is set by hand so that
 * it fits its groups and expanded children.
 */
package sk.drareto.globalfinance.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.PageActivity;
import sk.drareto.globalfinance.adapters.ProductsAdapter;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.PageObject;
import sk.drareto.globalfinance.classes.objects.ProductGroupObject;

public class ScreenSlidePageFragment extends Fragment {

	/**
	 * onCreate replaces these initial values from the arguments. productObjectsForPage is filled
	 * for each view in onCreateView and cleared in onDestroyView.
	 */
	PageObject              page                 = new PageObject();
	List<ProductGroupObject> productObjects        = new ArrayList<>();
	List<ProductGroupObject> productObjectsForPage = new ArrayList<>();
	ProductsAdapter adapter = null;
	int             listing = 0;


	public ScreenSlidePageFragment(PageObject page, List<ProductGroupObject> productObjects, int listing) {
		Bundle args = new Bundle();
		args.putSerializable("page", page);
		// The list is copied into an ArrayList so that it is Serializable, whatever List type the
		// caller passes.
		args.putSerializable("productObjects", new ArrayList<>(productObjects));
		args.putInt("listing", listing);
		setArguments(args);
	}

	/** The system recreates the fragment with this constructor; onCreate reads the arguments. */
	public ScreenSlidePageFragment() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.page = (PageObject) requireArguments().getSerializable("page");
		// This unchecked cast relies on the stored value being the ArrayList put in by the other
		// constructor.
		this.productObjects = (List<ProductGroupObject>) requireArguments().getSerializable("productObjects");
        this.listing = requireArguments().getInt("listing");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view of this fragment is set up and given its product groups again.
		adapter = null;
		productObjectsForPage.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

		TextView title = rootView.findViewById(R.id.title);
		TextView title_list = rootView.findViewById(R.id.title_list);
		TextView description = rootView.findViewById(R.id.description);
		View separator = rootView.findViewById(R.id.separator);
		View separator_products = rootView.findViewById(R.id.separator_products);
        final LinearLayout page_description = rootView.findViewById(R.id.page_description);
        final LinearLayout products_block = rootView.findViewById(R.id.products_block);
		final ExpandableListView listView = rootView.findViewById(R.id.products);
		// page_color must be a color string that Color.parseColor accepts, such as "#RRGGBB";
		// otherwise it throws IllegalArgumentException.
		separator.setBackgroundColor(Color.parseColor(page.page_color));
		separator_products.setBackgroundColor(Color.parseColor(page.page_color));
		title.setTextColor(Color.parseColor(page.page_color));
		title.setText(page.page_sub_title);
		title_list.setTextColor(Color.parseColor(page.page_color));
		title_list.setText(page.page_list_title);

		Log.i("GF", page.page_group);

		// Only the page with id 5 shows the extra button, which opens the estimate app.
		if(page.page_id == 5) {
			rootView.findViewById(R.id.reality_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.reality_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.openEstimateApp(getActivity());
				}
			});
		}
		String text_description = "";
		try {
			text_description = new String(page.page_description.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		description.setText(text_description);


		// onDestroyView drops the adapter, so this setup runs for every new view of the fragment.
		if (adapter == null) {

			final PageActivity pa = (PageActivity) this.getActivity();

			// Every group object needs a non-null group field, or equals throws
			// NullPointerException.
			for (ProductGroupObject productGroupObject : productObjects) {
				if (productGroupObject.group.equals(page.page_group))
					productObjectsForPage.add(productGroupObject);
			}

			//set background button
			RelativeLayout main_button = rootView.findViewById(R.id.hotline_button_block);
			main_button.setBackgroundResource(page.getHotlineDrawable());

			Helper.setHotlineButton(pa, rootView.findViewById(R.id.hotline_button_text),
					rootView.findViewById(R.id.hotline_button_call),
					rootView.findViewById(R.id.hotline_button_message));


			if (this.listing == 1) {

                page_description.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);

				// With no matching groups, the list, its separator and its title are hidden
				// instead of showing an empty list.
				if(productObjectsForPage.size() > 0) {
					adapter = new ProductsAdapter(productObjectsForPage, pa, listView);

					listView.setGroupIndicator(null);
					listView.setAdapter(adapter);
                    // Passing -1 sizes the list for its collapsed groups only, before any click.
                    setListViewHeight(listView, -1);

					listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v,
													int groupPosition, long id) {
							// This runs before the list toggles the clicked group, so the size
							// already reflects the new state. Returning false lets the list still
							// expand or collapse the group.
							setListViewHeight(parent, groupPosition);
							return false;
						}
					});
				}else{
					listView.setVisibility(View.GONE);
					separator_products.setVisibility(View.GONE);
					title_list.setVisibility(View.GONE);
				}
			} else {
				// An adapter is still created here, so adapter stays non-null for the rest of this
				// view's life.
				adapter = new ProductsAdapter(null, pa, listView);
                products_block.setVisibility(View.GONE);
			}
		}

		// The image path is appended to Consts.URL. This load runs on every view creation, outside
		// the adapter check.
		Picasso.get().load(Consts.URL + page.page_image_url).into((ImageView) rootView.findViewById(R.id.page_image));

		return rootView;
	}

    // Sizes the list to its groups plus the children of the groups that will be
    // expanded once the clicked group is toggled; group -1 counts only the groups.
    private void setListViewHeight(ExpandableListView listView, int group) {
        ProductsAdapter listAdapter = new ProductsAdapter(productObjectsForPage,
                getActivity(), listView);
        int totalHeight = 0;
        // Rows come from a separate adapter over the same groups and are measured at the list's
        // current exact width with unspecified height, so each reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            // Children are counted for a group that is expanded and not the clicked one, or
            // collapsed and the clicked one. That is the state the group will have after the
            // click. Example: group 0 expanded and group 1 collapsed; a click on 1 counts both
            // groups' children, while a click on 0 counts neither.
            if (group > -1 && (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group)))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null,
                            listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is added between each pair of groups; child dividers are not counted.
        // Example: 3 groups of 60 px with 2 px dividers and none expanded give 180 + 4 = 184.
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // A total under 10 px, as when no row has a measured height, is replaced by a fixed 200
        // px.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();

    }
}
