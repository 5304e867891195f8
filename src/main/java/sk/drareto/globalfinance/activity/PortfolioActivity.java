/*
 * Shows the signed-in client's portfolio: personal details, adviser contact, children, regular
 * payments and one-off products. onCreate sends a user without a ClientID to the login screen.
 * Otherwise it fetches the portfolio and passes the body to setData, or leaves for the default tab
 * on an unsuccessful response. setData fills fixed text views, inflates a row for each child and a
 * circle row for each amount, then reveals each section. setText turns empty values into a dash,
 * and addCircleLine turns amounts into two-decimal euro figures.
 */
package sk.drareto.globalfinance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.ChildrenObject;
import sk.drareto.globalfinance.classes.objects.PortfolioObject;
import sk.drareto.globalfinance.classes.objects.PortfolioObjectResponse;
import sk.drareto.globalfinance.classes.objects.UserObject;

public class PortfolioActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portfolio);

        // Layout changes
        TextView title = findViewById(R.id.ab_title);
        title.setText(getString(R.string.ab_title_portfolio));
        setTouchListener(findViewById(R.id.nav_back));
        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Helper.isStringEmpty(getSavedUser().ClientID)) {
            Intent i = new Intent(this, LoginScreenActivity.class);
            // Calling finish before startActivity still opens the login screen, because finish
            // only marks this activity to close.
            finish();
            startActivity(i);
        } else {
            loading.show();

            methods.getPortfolio().enqueue(new Callback<PortfolioObjectResponse>() {
                @Override
                public void onResponse(Call<PortfolioObjectResponse> call, Response<PortfolioObjectResponse> response) {
                    checkResponseCode(response.code());

                    if (response.isSuccessful()) {
                        setData(response.body().data);
                    } else {
                        // An unsuccessful response leaves this screen for the default tab instead
                        // of showing empty sections.
                        Intent i = new Intent(PortfolioActivity.this, DefaultTabActivity.class);
                        finish();
                        startActivity(i);
                    }
                    loading.hide();
                }

                @Override
                public void onFailure(Call<PortfolioObjectResponse> call, Throwable t) {
                    Helper.retroError(getApplicationContext(), t);
                    loading.hide();
                }
            });
        }
    }

    /**
     * Expects portfolioObject.user to be present. Each text goes through setText, so a missing
     * value shows as a dash.
     */
    public void setData(PortfolioObject portfolioObject) {
        UserObject user = portfolioObject.user;

        TextView Name = findViewById(R.id.Name);
        TextView Surname = findViewById(R.id.Surname);
        TextView IdentificationNumber = findViewById(R.id.IdentificationNumber);
        TextView Status = findViewById(R.id.Status);
        TextView Address = findViewById(R.id.Address);
        TextView Phone = findViewById(R.id.Phone);
        TextView Email = findViewById(R.id.Email);

        TextView BP_FullName = findViewById(R.id.BP_FullName);
        TextView BP_NBSnumber = findViewById(R.id.BP_NBSnumber);
        TextView BP_Email = findViewById(R.id.BP_Email);
        TextView BP_Phone = findViewById(R.id.BP_Phone);

        // Client
        setText(Name, user.Name);
        setText(Surname, user.Surname);
        setText(IdentificationNumber, user.IdentificationNumber);
        setText(Status, user.Status);
        // The joined string always contains the newline, so this field never falls back to the
        // dash.
        setText(Address, user.Street + "\n" + user.ZipCode + " " + user.Town);
        setText(Phone, user.Phone);
        setText(Email, user.Email);
        findViewById(R.id.client).setVisibility(View.VISIBLE);

        // BM
        setText(BP_FullName, user.BP_FullName);
        setText(BP_NBSnumber, user.BP_NBSnumber);
        setText(BP_Email, user.BP_Email);
        setText(BP_Phone, user.BP_Phone);
        findViewById(R.id.bm).setVisibility(View.VISIBLE);

        // Childs
        if (user.Children != null && user.Children.size() > 0) {
            LinearLayout childData = findViewById(R.id.childData);
            int i = 0;
            for (ChildrenObject child: user.Children) {
                i++;
                View v = getLayoutInflater().inflate(R.layout.include_portfolio_childs, null);
                TextView ChildName = v.findViewById(R.id.ChildName);
                TextView ChildDateOfBirth = v.findViewById(R.id.ChildDateOfBirth);
                TextView ChildIdNumber = v.findViewById(R.id.ChildIdNumber);

                setText(ChildName, child.Name);
                setText(ChildDateOfBirth, child.BirthDate);
                setText(ChildIdNumber, child.IdentificationNumber);

                if (user.Children.size() == i) {
                    v.findViewById(R.id.Separator).setVisibility(View.GONE);
                }
                childData.addView(v);
            }
            findViewById(R.id.childs).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.childs).setVisibility(View.GONE);
        }

        // Payments
        LinearLayout paymentsData = findViewById(R.id.paymentsData);
        // Seven payment rows in fixed order, and addCircleLine parses each amount as a number.
        addCircleLine(paymentsData, R.drawable.circle_green, getString(R.string.portfolio_payments_Life), portfolioObject.Life);
        addCircleLine(paymentsData, R.drawable.circle_red, getString(R.string.portfolio_payments_Deposit), portfolioObject.Deposit);
        addCircleLine(paymentsData, R.drawable.circle_blue, getString(R.string.portfolio_payments_Investment), portfolioObject.Investment);
        addCircleLine(paymentsData, R.drawable.circle_red, getString(R.string.portfolio_payments_Pension), portfolioObject.Pension);
        addCircleLine(paymentsData, R.drawable.circle_green, getString(R.string.portfolio_payments_Nonlife), portfolioObject.Nonlife);
        addCircleLine(paymentsData, R.drawable.circle_orange, getString(R.string.portfolio_payments_Loan), portfolioObject.Loan);
        addCircleLine(paymentsData, R.drawable.circle_purple, getString(R.string.portfolio_payments_Leasing), portfolioObject.Leasing);
        findViewById(R.id.payments).setVisibility(View.VISIBLE);

        // Products
        LinearLayout productsData = findViewById(R.id.productsData);
        // Three one-off product rows, using the same number parsing as the payment rows.
        addCircleLine(productsData, R.drawable.circle_green, getString(R.string.portfolio_products_Deposit), portfolioObject.Once_Deposit);
        addCircleLine(productsData, R.drawable.circle_blue, getString(R.string.portfolio_products_Investment), portfolioObject.Once_Investment);
        addCircleLine(productsData, R.drawable.circle_brown, getString(R.string.portfolio_products_Other), portfolioObject.Once_Other);
        findViewById(R.id.products).setVisibility(View.VISIBLE);
    }

    /**
     * Loads the drawable icon through Picasso and formats Value to two decimals with a euro sign,
     * so "12.5" becomes "12.50 €", with the decimal separator following the default locale. Value
     * must be numeric text or parseDouble throws.
     */
    public void addCircleLine(LinearLayout insert, Integer drawable, String Title, String Value) {
        View v = getLayoutInflater().inflate(R.layout.include_circle_line, null);
        Picasso.get().load(drawable.intValue()).into(((ImageView) v.findViewById(R.id.Image)));
        setText(v.findViewById(R.id.Text), Title);
        setText(v.findViewById(R.id.Value), String.format("%.2f", Double.parseDouble(Value)) + " €");
        insert.addView(v);
    }

    /**
     * Shows a dash when Helper.isStringEmpty reports the value as empty, and the value itself
     * otherwise.
     */
    public void setText(TextView view, String value) {
        if (Helper.isStringEmpty(value)) {
            view.setText("-");
        } else {
            view.setText(value);
        }
    }
}
