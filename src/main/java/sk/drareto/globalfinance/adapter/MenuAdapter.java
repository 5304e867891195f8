/*
 * Fills a sliding menu list with MenuItem rows and turns a tap on a row into navigation. getView
 * binds each row's title and icon and attaches a listener that carries that item's identification
 * number. The listener's switch maps that number to an activity to start. For the logout number it
 * first clears the stored user, token and login flag, then returns to DefaultTabActivity. All work
 * goes through the BaseActivity passed to the constructor, which serves as the adapter's context
 * and starts every screen.
 */
package sk.drareto.globalfinance.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.BaseActivity;
import sk.drareto.globalfinance.activity.DefaultTabActivity;
import sk.drareto.globalfinance.activity.InformationActivity;
import sk.drareto.globalfinance.activity.LoginScreenActivity;
import sk.drareto.globalfinance.activity.OfficesMapActivity;
import sk.drareto.globalfinance.activity.PortfolioActivity;
import sk.drareto.globalfinance.activity.PrivacyPolicyViewActivity;
import sk.drareto.globalfinance.activity.ProductsActivity;
import sk.drareto.globalfinance.activity.SettingsActivity;
import sk.drareto.globalfinance.activity.UserProfileActivity;
import sk.drareto.globalfinance.classes.SharedData;
import sk.drareto.globalfinance.classes.objects.MenuItem;
import sk.drareto.globalfinance.classes.objects.SaveObject;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Identification values the click listener matches alongside its literal ones; a MenuItem must
     * carry one of these numbers to open settings or the privacy policy, and they must differ from
     * the literal case labels (-4 to -1 and 5 to 8) or the switch will not compile.
     */
    public static final int MENU_KEY_SETTINGS = 42;
    public static final int MENU_KEY_PRIVACYPOLICY = 43;

    /**
     * Host activity: supplies the adapter's context, receives each row through setTouchListener,
     * and starts every screen the menu opens.
     */
    public BaseActivity act;

    public MenuAdapter(BaseActivity act) {
        // Resource id 0 is passed because getView inflates its own layout and never relies on
        // ArrayAdapter's default view creation.
        super(act, 0);
        this.act = act;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the list offers one and inflates item_sliding_menu only
        // otherwise; attachToRoot is false because the list adds the row itself.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.item_sliding_menu, parent, false);
        }

        TextView title = convertView.findViewById(R.id.title);
        ImageView icon = convertView.findViewById(R.id.icon);
        MenuItem menuItem = getItem(position);
        title.setText(menuItem.title);
        icon.setImageResource(menuItem.icon);
        // Touch handling and the click listener are set on every bind, not only on inflation,
        // because a recycled row still holds the listener of the item it showed before; without
        // this a tap could open the wrong screen.
        act.setTouchListener(convertView);
        convertView.setOnClickListener(new OnItemClickListener(menuItem.identification));

        return convertView;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private final int mIdentification;

        OnItemClickListener(int identification) {
            mIdentification = identification;
        }

        @Override
        public void onClick(View view) {
            // An identification number with no case label, such as 0, matches nothing and the tap
            // does nothing.
            switch (mIdentification) {

                // logout
                case -4:
                    // Logout overwrites the saved "User" object with an empty UserObject and
                    // removes the token and login flag, so the stored values no longer describe a
                    // signed-in user.
                    SaveObject.saveObject(act.getApplicationContext(), "User", new UserObject());
                    SharedData.removeSharedData(act, "token");
                    SharedData.removeSharedData(act, "is_logged");
                    Toast.makeText(act.getApplicationContext(), "Boli ste úspešne odhlásený zo systému", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(act, DefaultTabActivity.class);
                    // setFlags replaces any other flags with CLEAR_TOP, so an existing
                    // DefaultTabActivity is reused and screens above it are closed; finish() also
                    // closes the current screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    act.startActivity(intent);
                    act.finish();
                    break;
                // home
                case 8: {
                    Intent mainActivity = new Intent(act, DefaultTabActivity.class);
                    // CLEAR_TOP brings back an existing DefaultTabActivity and drops screens stacked
                    // above it, instead of adding another copy.
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    act.startActivity(mainActivity);
                    break;
                }
                // user profile
                case -1: {
                    Intent profileActivity = new Intent(act, UserProfileActivity.class);
                    act.startActivity(profileActivity);
                    break;
                }
                // products
                case -3: {
                    Intent productsActivity = new Intent(act, ProductsActivity.class);
                    act.startActivity(productsActivity);
                    break;
                }
                // portfolio
                case -2:
                    Intent portfolioActivity = new Intent(act, PortfolioActivity.class);
                    act.startActivity(portfolioActivity);

                    break;
                // These two cases use the public constants, so code that builds MenuItems can
                // refer to the same values instead of repeating the numbers.
                case MENU_KEY_PRIVACYPOLICY:
                    act.startActivity(new Intent(act, PrivacyPolicyViewActivity.class));
                    break;

                case MENU_KEY_SETTINGS:
                    act.startActivity(new Intent(act, SettingsActivity.class));
                    break;
                // offices map
                case 5: {
                    Intent officesActivity = new Intent(act, OfficesMapActivity.class);
                    act.startActivity(officesActivity);
                    break;
                }
                // information
                case 6: {
                    Intent informationActivity = new Intent(act, InformationActivity.class);
                    act.startActivity(informationActivity);
                    break;
                }
                // login
                case 7: {
                    Intent loginActivity = new Intent(act, LoginScreenActivity.class);
                    act.startActivity(loginActivity);
                    break;
                }
            }
        }
    }
}
