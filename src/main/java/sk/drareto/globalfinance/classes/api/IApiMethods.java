/*
 * Declares the server endpoints as Retrofit methods, with paths resolved against the base URL of
 * whichever Retrofit instance creates the interface. Each method returns a Call that the caller
 * must execute or enqueue. Form-encoded POSTs send the named fields, and the multipart upload
 * sends parts. The parameterless GETs carry no user identity of their own, so they rely on headers
 * such as Authorization that the client's interceptors add.
 */
package sk.drareto.globalfinance.classes.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import sk.drareto.globalfinance.classes.objects.AuthResponse;
import sk.drareto.globalfinance.classes.objects.AvatarResponse;
import sk.drareto.globalfinance.classes.objects.CardIdResponse;
import sk.drareto.globalfinance.classes.objects.CardObjectListResponse;
import sk.drareto.globalfinance.classes.objects.CardTypeObjectResponse;
import sk.drareto.globalfinance.classes.objects.FormObjectResponse;
import sk.drareto.globalfinance.classes.objects.GeneralResponse;
import sk.drareto.globalfinance.classes.objects.NeedUpdateResponse;
import sk.drareto.globalfinance.classes.objects.NewsObjectResponse;
import sk.drareto.globalfinance.classes.objects.OfficeObjectResponse;
import sk.drareto.globalfinance.classes.objects.PageObjectResponse;
import sk.drareto.globalfinance.classes.objects.PortfolioObjectResponse;
import sk.drareto.globalfinance.classes.objects.ProductDetailObjectResponse;
import sk.drareto.globalfinance.classes.objects.ProductGroupObjectResponse;
import sk.drareto.globalfinance.classes.objects.ServicesObjectResponse;
import sk.drareto.globalfinance.classes.objects.UserObjectResponse;

public interface IApiMethods {

    /**
     * Both login methods post the same email and password fields to user/auth; they differ only in
     * the type Gson parses the reply into, AuthResponse in the newer one.
     */
    @Deprecated // Login with more info (see AuthResponse)
    @FormUrlEncoded
    @POST("user/auth")
    Call<UserObjectResponse> authUser(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("user/auth")
    Call<AuthResponse> authUserComplex(@Field("email") String email, @Field("password") String password);

    /**
     * This GET and the other list GETs below take no arguments, so which user's data comes back
     * depends only on the headers the client attaches.
     */
    @GET("user/portfolio")
    Call<PortfolioObjectResponse> getPortfolio();

    @GET("contracts/list")
    Call<ProductGroupObjectResponse> getProducts();

    /**
     * The contract id goes as a form field named ContractID, with that capitalization.
     */
    @FormUrlEncoded
    @POST("contracts/detail")
    Call<ProductDetailObjectResponse> getProductDetail(@Field("ContractID") String ContractID);

    @GET("cards/list")
    Call<CardObjectListResponse> getCards();

    /**
     * Sends the installed version number and a device string as form fields; the reply is parsed
     * into NeedUpdateResponse.
     */
    @FormUrlEncoded
    @POST("settings/need_update")
    Call<NeedUpdateResponse> needUpdate(@Field("local_version") int local_version, @Field("device") String device);

    @GET("cards/list_types")
    Call<CardTypeObjectResponse> getCardTypes();

    @GET("user/info")
    Call<UserObjectResponse> getUserInfo();

    /**
     * Multipart request: dbUserId is a text part built by the caller, and file is a complete part
     * that must already carry its own name and file name.
     */
    @Multipart
    @POST("user/upload")
    Call<AvatarResponse> upload(@Part("dbUserId") RequestBody dbUserId, @Part MultipartBody.Part file);

    @GET("offices/list")
    Call<OfficeObjectResponse> getOffices();

    @GET("page/list")
    Call<PageObjectResponse> getPageList();

    @GET("services/list")
    Call<ServicesObjectResponse> getServicesList();

    /**
     * All seven fields are sent as strings in this order; id is sent as the field "id".
     */
    @FormUrlEncoded
    @POST("services/send")
    Call<GeneralResponse> sendService(
                @Field("email") String email,
                @Field("name") String name,
                @Field("surname") String surname,
                @Field("phone") String phone,
                @Field("city") String city,
                @Field("note") String note,
                @Field("id") String id);


    /**
     * Posts a user id and a token string to user/save_token.
     */
    @FormUrlEncoded
    @POST("user/save_token")
    Call<GeneralResponse> saveToken(@Field("idUser") int idUser, @Field("token") String token);

    /**
     * Sends both a login and an email value as form fields.
     */
    @FormUrlEncoded
    @POST("user/lost_password")
    Call<GeneralResponse> lostPassword(@Field("login") String login, @Field("email") String email);

    /**
     * Every card attribute, including the delete flag as an int, is sent in one form post, and the
     * reply parsed as CardIdResponse.
     */
    @FormUrlEncoded
    @POST("cards/synchronize_card")
    Call<CardIdResponse> synchronizeCard(
            @Field("user_card_id") int cardId,
            @Field("user_card_id_card_type") int idCardType,
            @Field("user_card_title") String title,
            @Field("user_card_code") String code,
            @Field("user_card_delete") int delete,
            @Field("user_card_picture") String picture,
            @Field("user_card_note") String note);


    @GET("news/list")
    Call<NewsObjectResponse> getNewsList();

    @GET("forms/list")
    Call<FormObjectResponse> getForms();
}
