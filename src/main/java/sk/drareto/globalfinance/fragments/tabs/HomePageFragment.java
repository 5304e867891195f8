/*
 * Builds the home tab in one of two layouts, chosen by whether the saved user has a non-empty
 * ClientID, and then wires its buttons. The five menu icons and, for logged-in users, five image
 * buttons all go through openPage. openPage starts PageActivity with an index from 0 to 4 and a
 * listing flag, which is false for the menu icons and true for the image buttons. Logged-out users
 * get a login button. Logged-in users get the hotline buttons and tiles leading to the portfolio
 * and products screens. The logo is given a click listener twice, and the one set last in
 * _setButtons is the one that remains.
 */
package sk.drareto.globalfinance.fragments.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.BaseActivity;
import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.LoginScreenActivity;
import sk.drareto.globalfinance.activity.PageActivity;
import sk.drareto.globalfinance.activity.PortfolioActivity;
import sk.drareto.globalfinance.activity.ProductsActivity;
import sk.drareto.globalfinance.classes.Helper;

public class HomePageFragment extends Fragment
{
	View rootView;
	/**
	 * Decides both the inflated layout and which branch of _setButtons runs, so it must be set
	 * before _setButtons is called.
	 */
	Boolean _logged = false;

	BaseActivity act;

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		act = (BaseActivity) getActivity ();

		_logged = !Helper.isStringEmpty (act.getSavedUser ().ClientID);

		// findViewById returns null for an id the inflated layout does not contain, so each layout
		// must hold the ids that _setButtons reads for that login state.
		rootView = inflater.inflate (_logged ? R.layout.fragment_main_logged : R.layout.fragment_main, container, false);

		_setButtons ();

		return rootView;
	}

	public void _setButtons ()
	{
		// Each tappable view gets the activity's shared touch listener as well as its own click
		// listener.
		act.setTouchListener (rootView.findViewById (R.id.logo));
		rootView.findViewById (R.id.logo).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				openPage (0, false);
			}
		});

		act.setTouchListener (rootView.findViewById (R.id.menu_icon_01));
		rootView.findViewById (R.id.menu_icon_01).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				// Menu icon n opens PageActivity with id n and listing false; for example,
				// menu_icon_03 sends id 3.
				openPage (1, false);
			}
		});

		act.setTouchListener (rootView.findViewById (R.id.menu_icon_02));
		rootView.findViewById (R.id.menu_icon_02).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				openPage (2, false);
			}
		});

		act.setTouchListener (rootView.findViewById (R.id.menu_icon_03));
		rootView.findViewById (R.id.menu_icon_03).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				openPage (3, false);
			}
		});

		act.setTouchListener (rootView.findViewById (R.id.menu_icon_04));
		rootView.findViewById (R.id.menu_icon_04).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				openPage (4, false);
			}
		});

		if (!_logged)
		{
			act.setTouchListener (rootView.findViewById (R.id.login_button));
			rootView.findViewById (R.id.login_button).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					// The login screen is started from the activity, and the home fragment stays
					// in the back stack beneath it.
					Intent intent = new Intent (act, LoginScreenActivity.class);
					act.startActivity (intent);
				}
			});
		}
		else
		{
			// The activity receives the hotline text, call and message views and configures them;
			// the sliding menu makes the same call with its own views.
			act.setHotlineButton (rootView.findViewById (R.id.hotline_button_text), rootView.findViewById (R.id.hotline_button_call), rootView.findViewById (R.id.hotline_button_message));

			// Picasso scales the drawable resource to 600 by 86 pixels before setting it. The cast
			// is needed because into takes an ImageView.
			Picasso.get ().load (R.drawable.logged_button_01).resize (600, 86).into((ImageView) rootView.findViewById (R.id.logged_button_01));
			act.setTouchListener (rootView.findViewById (R.id.logged_button_01));
			rootView.findViewById (R.id.logged_button_01).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					// The image buttons are numbered from 01 but send ids from 0, so
					// logged_button_05 opens id 4 with listing true.
					openPage (0, true);
				}
			});

			Picasso.get ().load (R.drawable.logged_button_02).resize (600, 86).into((ImageView) rootView.findViewById (R.id.logged_button_02));
			act.setTouchListener (rootView.findViewById (R.id.logged_button_02));
			rootView.findViewById (R.id.logged_button_02).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					openPage (1, true);
				}
			});

			Picasso.get ().load (R.drawable.logged_button_03).resize (600, 86).into((ImageView) rootView.findViewById (R.id.logged_button_03));
			act.setTouchListener (rootView.findViewById (R.id.logged_button_03));
			rootView.findViewById (R.id.logged_button_03).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					openPage (2, true);
				}
			});

			Picasso.get ().load (R.drawable.logged_button_04).resize (600, 86).into((ImageView) rootView.findViewById (R.id.logged_button_04));
			act.setTouchListener (rootView.findViewById (R.id.logged_button_04));
			rootView.findViewById (R.id.logged_button_04).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					openPage (3, true);
				}
			});

			Picasso.get ().load (R.drawable.logged_button_05).resize (600, 86).into((ImageView) rootView.findViewById (R.id.logged_button_05));
			act.setTouchListener (rootView.findViewById (R.id.logged_button_05));
			rootView.findViewById (R.id.logged_button_05).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					openPage (4, true);
				}
			});

			// The portfolio and products tiles start their activities with no extras.
			rootView.findViewById (R.id.main_portfolio).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					startActivity (new Intent (act, PortfolioActivity.class));
				}
			});

			rootView.findViewById (R.id.main_products).setOnClickListener (new View.OnClickListener ()
			{
				public void onClick (View v)
				{
					startActivity (new Intent (act, ProductsActivity.class));
				}
			});
		}

		// Replaces the earlier logo listener, so tapping the logo returns to DefaultTabActivity.
		// CLEAR_TOP removes activities above an existing DefaultTabActivity instead of stacking a new
		// one.
		rootView.findViewById (R.id.logo).setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				Intent intent = new Intent (act, DefaultTabActivity.class);
				intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity (intent);
			}
		});
	}

	/**
	 * The Boolean listing is sent as an int extra with value 1 or 0, so PageActivity must read
	 * "listing" as an int. A null argument would throw a NullPointerException on unboxing; every
	 * caller here passes a literal.
	 */
	public void openPage (int id, Boolean listing)
	{
		Intent intent = new Intent (act, PageActivity.class);
		intent.putExtra ("id",			id);
		intent.putExtra ("listing",	listing ? 1 : 0);

		act.startActivity (intent);
	}
}
