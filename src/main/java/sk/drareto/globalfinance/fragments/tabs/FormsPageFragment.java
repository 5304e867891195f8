/*
 * Shows a grid of forms loaded from the server and opens the tapped form in InsuranceActivity.
 * onCreateView inflates the layout, starts loadData and sets pull-to-refresh to run loadData
 * again. loadData sends the activity's getForms request asynchronously and shows the activity's
 * loading indicator until the callback returns. On success the returned list replaces formObjects
 * and the grid is given the inner Adapter again. The adapter reads formObjects directly on every
 * call, so the grid shows whichever list the field holds when it last re-queried.
 */
package sk.drareto.globalfinance.fragments.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.BaseActivity;
import sk.drareto.globalfinance.activity.InsuranceActivity;
import sk.drareto.globalfinance.classes.Consts;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.FormObject;
import sk.drareto.globalfinance.classes.objects.FormObjectResponse;

public class FormsPageFragment extends Fragment
{
	View rootView;
	SwipeRefreshLayout swipeLayout;
	BaseActivity act;
	/**
	 * Starts empty, so the adapter reports zero items before the first response; loadData replaces
	 * the whole list rather than adding to it.
	 */
	List<FormObject> formObjects = new ArrayList<FormObject> ();
	Adapter adapter = new Adapter ();

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		act = (BaseActivity) getActivity ();

		rootView = inflater.inflate (R.layout.fragment_forms, container, false);

		// rootView is already assigned at this point, which the response callback needs for
		// finding the grid; the swipe layout is not needed by loadData, so it can be wired
		// afterwards.
		loadData ();

		swipeLayout = rootView.findViewById (R.id.swipe);
		swipeLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() 
		{
			public void onRefresh () 
			{
				loadData ();
				// Stops the swipe spinner as soon as the request is queued, without waiting for
				// it; act.loading shows progress while the request is pending.
				swipeLayout.setRefreshing (false);
			}
		});

		return rootView;
	}

	private void loadData ()
	{
		act.loading.show ();

		act.methods.getForms ().enqueue (new Callback<FormObjectResponse>() 
		{
			@Override
			public void onResponse (Call<FormObjectResponse> call, Response<FormObjectResponse> response) 
			{
				if (response.isSuccessful ())
				{
					formObjects = response.body ().data;

					GridView forms = rootView.findViewById (R.id.forms);
					// Setting the adapter again after the list is swapped makes the grid re-read
					// getCount and rebuild its rows from the new list.
					forms.setAdapter (adapter);
				}

				// Runs for both successful and unsuccessful HTTP responses; after a non-2xx
				// response the previous list stays on screen.
				act.loading.hide ();
			}

			@Override
			public void onFailure (Call<FormObjectResponse> call, Throwable t) 
			{
				// Network and conversion errors are reported through Helper.retroError with the
				// application context.
				Helper.retroError (act.getApplicationContext (), t);
				act.loading.hide ();
			}
		});
	}

	//******************************** Adapters
	public class Adapter extends BaseAdapter
	{
		public int getCount ()
		{ 
			return formObjects.size (); 
		}
	 
		public FormObject getItem (int position) 
		{ 
			return formObjects.get (position); 
		}
	 
		public long getItemId (int position) 
		{ 
			return formObjects.get (position).form_id; 
		}
	 
		public View getView (int position, View view, ViewGroup parent)
		{
			FormObject object = getItem (position);

			LayoutInflater inflater = ((LayoutInflater) act.getSystemService (Context.LAYOUT_INFLATER_SERVICE));
			// Inflates a fresh row for every position, so each row's image visibility and click
			// listener start from a clean state.
			view = inflater.inflate (R.layout.item_form, null);

			ViewHolder holder = new ViewHolder ();
			holder.title = view.findViewById (R.id.title); 
			holder.image = view.findViewById (R.id.image); 
			view.setTag (holder);

			// A pipe in form_name marks a line break, e.g. "Car|insurance" is shown on two lines.
			holder.title.setText (object.form_name.replace ("|", "\n"));

			// form_icon is a path appended to Consts.URL. If it is empty, or Picasso reports an
			// error, the image view is set to GONE.
			if (!Helper.isStringEmpty (object.form_icon))
			{
				Picasso.get ().load (Consts.URL + object.form_icon).into (holder.image, new com.squareup.picasso.Callback ()
				{
					@Override
					public void onSuccess () {}

					@Override
					public void onError (Exception e) { holder.image.setVisibility (View.GONE); }
				});
			}
			else
				holder.image.setVisibility (View.GONE);

			view.setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View view)
				{
					Intent intent = new Intent (act.getApplicationContext (), InsuranceActivity.class);
					Bundle extras = new Bundle ();
					// The name extra is the raw form_name, so any pipe characters are still in it.
					extras.putString ("url",  object.form_url); 
					extras.putString ("name", object.form_name); 
					intent.putExtras (extras);
					startActivity (intent);					
				}
			});

			return view;
		}

		public class ViewHolder //holds references to the views of one item
		{
			public ImageView image;
			public TextView title;
		}
	}
}
