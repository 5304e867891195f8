/*
 * Builds the sliding side menu, choosing the logged-in or logged-out layout by whether the saved
 * user's ID is valid. Both variants get the hotline buttons and a MenuAdapter list whose entries
 * depend on the login state. Only the logged-in variant fills in the user's name and wires the
 * avatar, locations, information and logout icons. Tapping the avatar opens the profile through an
 * activity-result launcher, and when that screen returns the avatar is reloaded from the saved
 * user. Logout clears the stored user and login data and then returns to DefaultTabActivity.
 */
package sk.drareto.globalfinance.fragments.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.BaseActivity;
import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.InformationActivity;
import sk.drareto.globalfinance.activity.OfficesMapActivity;
import sk.drareto.globalfinance.activity.UserProfileActivity;
import sk.drareto.globalfinance.adapter.MenuAdapter;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.objects.MenuItem;
import sk.drareto.globalfinance.classes.objects.SaveObject;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class MenuPageFragment extends Fragment
{
	/**
	 * Kept as a field because reloadAvatar also runs from the result callback, long after
	 * onCreateView's local variables are gone.
	 */
	private ImageView avatar;

	/**
	 * Registered in a field initializer, so registration happens when the fragment is constructed;
	 * AndroidX requires registerForActivityResult to be called before the fragment is created.
	 */
	private final ActivityResultLauncher<Intent> profileLauncher = this.registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), this::onProfileFinished);


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		BaseActivity act = (BaseActivity) getActivity();

		UserObject user = act.getSavedUser();
		// Uses isIDValid, which is a different check from the empty-ClientID test in
		// HomePageFragment.
		boolean userLoggedIn = user.isIDValid();

		// loading right view
		View rootView = inflater.inflate(userLoggedIn ? R.layout.fragment_sliding_menu_logged : R.layout.fragment_sliding_menu, container, false);

		// Looked up in either layout but used only in the logged-in branch.
		avatar = rootView.findViewById(R.id.slide_user_image);

		TextView hotlineText = rootView.findViewById(R.id.hotline_button_text);
		ImageView hotlineButton = rootView.findViewById(R.id.hotline_button_call);
		ImageView hotlineMessage = rootView.findViewById(R.id.hotline_button_message);
		TextView nameView = rootView.findViewById(R.id.slide_user_name);
		ListView menuView = rootView.findViewById(R.id.sliding_menu);

		act.setHotlineButton(hotlineText, hotlineButton, hotlineMessage);

		if (userLoggedIn)
		{
			ImageView locations = rootView.findViewById(R.id.location);
			ImageView info = rootView.findViewById(R.id.information);
			ImageView exit = rootView.findViewById(R.id.exit);

			act.setTouchListener(exit);
			act.setTouchListener(info);
			act.setTouchListener(locations);

			// Joins the name and surname with one space; for example, "A" and "B" give "A B".
			nameView.setText(String.format("%s %s", user.Name, user.Surname));

			// Load avatar
			reloadAvatar();

			avatar.setOnClickListener(this::onUserImageClick);
			locations.setOnClickListener(this::onLocationsClick);
			info.setOnClickListener(this::onInfoClick);
			exit.setOnClickListener(this::onLogoutClick);
		}

		initializeMenuItems(userLoggedIn, menuView);

		return rootView;
	}

	private void reloadAvatar()
	{
		BaseActivity act = (BaseActivity) getActivity();

		// Load avatar
		UserObject user = act.getSavedUser();
		// Reads the saved user again on each call, so a new avatar URL stored by the profile
		// screen is picked up. The placeholder is shown while the image loads.
		Picasso.get().load(user.getAvatarURL()).placeholder(R.drawable.user_no_image).into(avatar);
	}

	private void onUserImageClick(View view)
	{
		Intent intent = new Intent(getContext(), UserProfileActivity.class);
		// Launched through profileLauncher rather than startActivity so that onProfileFinished
		// runs on return. The result code and data are not examined.
		this.profileLauncher.launch(intent);
	}

	private void onLocationsClick(View view)
	{
		Intent intent = new Intent(view.getContext(), OfficesMapActivity.class);
		startActivity(intent);
	}

	private void onInfoClick(View view)
	{
		Intent intent = new Intent(view.getContext(), InformationActivity.class);
		startActivity(intent);
	}

	private void onLogoutClick(View view)
	{
		Context context = view.getContext();
		// Replaces the stored "User" with a new, empty UserObject, then removes the shared "token"
		// and "is_logged" entries.
		SaveObject.saveObject(context, "User", new UserObject());
		SharedData.removeSharedData(context, "token");
		SharedData.removeSharedData(context, "is_logged");

		Toast.makeText(context, context.getString(R.string.global_message_logout_success), Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(context, DefaultTabActivity.class);
		// setFlags replaces any existing flags with CLEAR_TOP only. Without SINGLE_TOP, an
		// existing standard DefaultTabActivity is finished and recreated, so it rebuilds in the
		// logged-out state.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		// getActivity returns null once the fragment is detached, so finish is guarded.
		Activity activity = this.getActivity();
		if (activity != null)
			activity.finish();
	}

	private void onProfileFinished(ActivityResult result)
	{
		reloadAvatar();
	}

	/**
	 * Entries appear in the order they are added. The first argument is the key that MenuAdapter
	 * acts on, and the negative keys -1 to -4 are added only for logged-in users.
	 */
	public void initializeMenuItems(boolean userLoggedIn, ListView menuView)
	{
		BaseActivity act = (BaseActivity) getActivity();
		MenuAdapter adapter = new MenuAdapter(act);

		adapter.add(new MenuItem(8, "Home", 1, R.drawable.menu_slide_not_logged_01, 0));

		if (userLoggedIn)
		{
			adapter.add(new MenuItem(-1, "M" + '\u00F4' + "j ú" + '\u010D' + "et", 1, R.drawable.menu_slide_user, 0));
			adapter.add(new MenuItem(-2, "Moje portfólio", 1, R.drawable.menu_slide_portfolio, 0));
			adapter.add(new MenuItem(-3, "Všetky produkty", 1, R.drawable.menu_slide_products, 0));
		}
		else adapter.add(new MenuItem(7, "Klientská zóna", 1, R.drawable.menu_client_zone, 0));

		// Only this label comes from a string resource; the other labels are hard-coded.
		adapter.add(new MenuItem(MenuAdapter.MENU_KEY_PRIVACYPOLICY, getString(R.string.privacypolicyview_title), 1, R.drawable.menu_item_password, 0));
		adapter.add(new MenuItem(5, "Pobo" + '\u010D' + "ky", 1, R.drawable.menu_slide_not_logged_05, 0));

		if (userLoggedIn)
			adapter.add(new MenuItem(MenuAdapter.MENU_KEY_SETTINGS, "Nastavenia", 1, R.drawable.menu_tab_settings, 0));

		adapter.add(new MenuItem(6, "Inform" + '\u00E1' + "cie o aplik" + '\u00E1' + "cii", 1, R.drawable.menu_slide_not_logged_06, 0));

		if (userLoggedIn)
			adapter.add(new MenuItem(-4, "Odhl" + '\u00E1' + "si" + '\u0165', 1, R.drawable.icon_logout_r, 0));

		menuView.setAdapter(adapter);
		// Must follow setAdapter, because the height is computed from the rows the adapter
		// provides.
		Helper.setListViewHeightBasedOnChildren(menuView);
	}
}
