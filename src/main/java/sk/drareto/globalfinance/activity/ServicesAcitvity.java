/*
 * Lists the available services fetched from the API; tapping one opens ServiceFormActivity for
 * that service. onCreate shows the loading indicator and starts the request. On success it
 * replaces data and attaches the inner Adapter, which reads the outer data list directly rather
 * than keeping its own copy. The back button is wired after the request has been started.
 */
package sk.drareto.globalfinance.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.Helper;
import sk.drareto.globalfinance.classes.objects.ServiceObject;
import sk.drareto.globalfinance.classes.objects.ServicesObjectResponse;

public class ServicesAcitvity extends BaseActivity {

    /**
     * Shared with the inner Adapter, which reads this field on every call. It is replaced, not
     * filled in, when a response arrives, and the adapter is attached only after that.
     */
    List<ServiceObject> data = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);

        ((TextView)findViewById(R.id.ab_title)).setText(getString(R.string.ab_title_services));

        loading.show();

        methods.getServicesList().enqueue(new Callback<ServicesObjectResponse>() {
            @Override
            public void onResponse(Call<ServicesObjectResponse> call, Response<ServicesObjectResponse> response) {
                checkResponseCode(response.code());
                if(response.isSuccessful()){
                    data = response.body().data;
                    ListView listView = findViewById(R.id.services);
                    listView.setAdapter(new Adapter());
                }
                loading.hide();
            }

            @Override
            public void onFailure(Call<ServicesObjectResponse> call, Throwable t) {
                Helper.retroError(getApplicationContext(), t);
                loading.hide();
            }
        });

        setTouchListener(findViewById(R.id.nav_back));
        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }



    /**
     * Holds no state; its count, items and ids all come from the enclosing activity's data list.
     */
    public class Adapter extends BaseAdapter {

        public Adapter() {
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ServiceObject getItem(int position) {
            return data.get(position);
        }
        @Override
        public long getItemId(final int position) {
            // Uses the service's own id, the same value passed to the form on click.
            return data.get(position).id;
        }

        public class ViewHolder {
            public TextView title;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ServiceObject item = getItem(position);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh item_service row and stores its holder as the view tag.
            view = inflater.inflate(R.layout.item_service, null);
            ViewHolder holder = new ViewHolder();
            holder.title = view.findViewById(R.id.title);
            view.setTag(holder);

            holder.title.setText(item.title);

            setTouchListener(view);
            final View finalView = view;

            // The click sends item.id under the key "id", which ServiceFormActivity.onCreate reads
            // with getInt.
            finalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ServicesAcitvity.this, ServiceFormActivity.class);
                    intent.putExtra("id", item.id);
                    startActivity(intent);
                }
            });

            return view;
        }

    }

}
