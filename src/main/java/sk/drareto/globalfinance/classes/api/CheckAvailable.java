/*
 * Asks the server whether the app is available by fetching und_const/apps.json from Consts.URL. If
 * the gfinance field is 0, it opens NotAvailableAcitivity and passes it the title and information
 * text from that JSON. The request runs asynchronously, and an unsuccessful reply or a network
 * failure is ignored, so the current screen stays.
 */
package sk.drareto.globalfinance.classes.api;

import android.app.Activity;
import android.content.Intent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

import sk.drareto.globalfinance.activity.NotAvailableAcitivity;
import sk.drareto.globalfinance.classes.Consts;

public class CheckAvailable {

    private String JSON_URL  = Consts.URL;

    private interface iApi {
        @GET("und_const/apps.json")
        Call<JsonResponseObject> getInformation();
    }

    /**
     * Gson fills these fields by name from the JSON; gfinance 0 blocks the app, and any other
     * value lets it run.
     */
    private class JsonResponseObject {
        public int gfinance;
        public String title;
        public String information;
    }

    public void check(final Activity activity)
    {
        // Built with the deprecated generate, so this request carries the same headers as API
        // calls, including the stored token if any.
        iApi api =  ServiceGenerator.generate(JSON_URL, activity).create(iApi.class);
        final Call<JsonResponseObject> call = api.getInformation();
        call.enqueue(new Callback<JsonResponseObject>() {
            @Override
            public void onResponse(Call<JsonResponseObject> call, Response<JsonResponseObject> response) {
                if (response.isSuccessful()) {
                    JsonResponseObject object = response.body();
                    if (object.gfinance == 0)
                    {
                        Intent intent = new Intent(activity, NotAvailableAcitivity.class);
                        // If a NotAvailableAcitivity is already in the task, the activities above
                        // it are closed instead of stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title",object.title);
                        intent.putExtra("information",object.information);
                        activity.startActivity(intent);
                    }
                }
             }

            @Override
            public void onFailure(Call<JsonResponseObject> call, Throwable t) {

            }
        });
    }
}
