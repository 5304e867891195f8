/*
 * Lists the offices fetched from the API and filters them by text typed into a search field. Two
 * lists are shared by the activity and its adapter: searchData keeps the full fetched list and
 * data holds the rows currently shown. The filter searches searchData and publishes its matches
 * into data, and an empty query puts the full list back. The adapter reads data on every call, so
 * replacing that field and notifying it is enough to redraw.
 */
package sk.drareto.globalfinance.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.OfficeObject;
import sk.drareto.globalfinance.classes.objects.OfficeObjectResponse;

public class OfficesListActivity extends BaseActivity {

	EditText inputSearch;

	/**
	 * Rows currently shown; replaced by the filter with matches or with the full list.
	 */
	List<OfficeObject> data = new ArrayList<>();
	/**
	 * Full list from the server; the filter always searches this one so each query starts from all
	 * offices.
	 */
	List<OfficeObject> searchData = new ArrayList<>();


	Adapter adapter = new Adapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offices_list);

		TextView ab_title = findViewById(R.id.ab_title);

		ab_title.setText(getString(R.string.ab_title_offices_list));

		inputSearch = findViewById(R.id.inputSearch);

		loading.show();

		methods.getOffices().enqueue(new Callback<OfficeObjectResponse>() {
			@Override
			public void onResponse(Call<OfficeObjectResponse> call, Response<OfficeObjectResponse> response) {

				checkResponseCode(response.code());

				if (response.isSuccessful()) {
					// After a successful fetch both fields point to the same list; the filter
					// later replaces data with a new list and never changes this one.
					data = response.body().data;
					searchData = data;
				}


				ListView officesView = findViewById(R.id.offices);


				// The adapter is attached only once the reply has arrived, so the list shows
				// nothing while loading.
				officesView.setAdapter(adapter);

				loading.hide();
			}

			@Override
			public void onFailure(Call<OfficeObjectResponse> call, Throwable t) {

				ListView officesView = findViewById(R.id.offices);


				// On a network failure a fresh adapter is attached; it reads the same data field,
				// which is still empty at this point.
				officesView.setAdapter(new Adapter());

				loading.hide();

			}
		});

		inputSearch.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// Each keystroke starts a new filter run; Filter runs performFiltering off the UI
				// thread and publishes results back on it.
				adapter.getFilter().filter(s);
			}
		});


		setTouchListener(findViewById(R.id.nav_back));

		findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OfficesListActivity.this.onBackPressed();
			}
		});


	}


	public class Adapter extends BaseAdapter {

		private DataFilter dataFilter;

		public int getCount() {
			return data.size();
		}

		public OfficeObject getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final OfficeObject item = getItem(position);

			LayoutInflater inflater = (LayoutInflater) OfficesListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated for each call, and the holder is filled from it right away.
			convertView = inflater.inflate(R.layout.item_office, null);

			final ViewHolder holder = new ViewHolder();

			holder.title = convertView.findViewById(R.id.title);
			holder.address = convertView.findViewById(R.id.address);
			holder.image = convertView.findViewById(R.id.image);

			convertView.setTag(holder);

			holder.title.setText(item.Name);
			// The address line is the street and the town joined by a comma, for example "Main 1,
			// Bratislava".
			holder.address.setText(item.Street + ", " + item.Town);

			// An office with an image URL gets it loaded through Picasso with a default logo on
			// error; one without gets the app icon.
			if (!Helper.isStringEmpty(item.Image)) {

				Picasso.get().load(item.Image).into(holder.image, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {

					}

					@Override
					public void onError(Exception e) {
						holder.image.setImageResource(R.drawable.default_logo_square);
					}
				});
			} else {
				holder.image.setImageResource(R.drawable.icon);
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView title;

			public ImageView image;

			public TextView address;
		}

		public Filter getFilter() {
			if (dataFilter == null) {

				dataFilter = new DataFilter();
			}
			return dataFilter;
		}

		private class DataFilter extends Filter {
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				List<OfficeObject> filterList = new ArrayList<>();

				// For an empty query nothing is set on the results, and publishResults restores
				// the full list instead of using them.
				if (constraint != null && constraint.length() > 0) {

					String filter = constraint.toString().toLowerCase();


					// Matching is case-insensitive on name, then street, then town; the else-if
					// chain adds an office once even if several fields match. For example "nit"
					// finds an office named "Nitra" and another with town "Nitra".
					for (OfficeObject item : searchData) {
						if (item.Name.toLowerCase().contains(filter)) {
							filterList.add(item);
						} else if (item.Street.toLowerCase().contains(filter)) {
							filterList.add(item);
						} else if (item.Town.toLowerCase().contains(filter)) {
							filterList.add(item);
						}
					}

					results.count = filterList.size();
					results.values = filterList;
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (constraint != null && constraint.length() > 0) {

					data = (ArrayList<OfficeObject>) results.values;

				} else {
					data = searchData;
				}

				Adapter.this.notifyDataSetChanged();
			}
		}
	}

}
