/*
 * Retrofit interface for the first-login requests: two form-encoded POSTs set the password and
 * send the SMS code, and two GETs fetch and accept the conditions. Paths resolve against the
 * client's base URL, here that of the temporary-token client.
 */
package sk.drareto.globalfinance.activity.firstlogin;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import sk.drareto.globalfinance.classes.objects.ConditionsResponseObject;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;

public interface FirstLoginApiMethods {

    @FormUrlEncoded @POST("user/first_change")
    Call<GeneralResponse> initPassword(@Field("login") String login,
                                       @Field("password") String password);

    @FormUrlEncoded @POST("user/enter_sms_code")
    Call<GeneralResponse> verifySMSCode(@Field("sms_code") String code);

    @GET("user/conditions")
    Call<ConditionsResponseObject> getConditions();

    @GET("user/accept_conditions")
    Call<GeneralResponse> acceptConditions();

}
