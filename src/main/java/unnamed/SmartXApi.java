/*
 * Retrofit service interface for the backend. Each method maps to one relative endpoint and
 * returns a Call that the caller executes or enqueues, which yields the response model.
 * registration, verify, activation and verifynumber send a "token" header, checkversion sends no
 * header, and the other calls send "Authorization". Methods marked FormUrlEncoded send their Field
 * parameters as a form body, with int values as decimal text.
 */
package unnamed;

import com.syberen.smartcall.model.CheckPurchaseNumberResponseModel;
import com.syberen.smartcall.model.CheckVirtualNumberResponseModel;
import com.syberen.smartcall.model.GenericResponseModel;
import com.syberen.smartcall.model.RegisterResponseModel;
import com.syberen.smartcall.model.RegisterSMSResponseModel;
import com.syberen.smartcall.model.SipConfigResponseModel;
import com.syberen.smartcall.model.StatusResponseModel;
import com.syberen.smartcall.model.VerifyNumberResponseModel;
import com.syberen.smartcall.model.VerifyResponseModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface SmartXApi {

    /**
     * A POST with no body; only the Authorization header identifies the caller.
     */
    @POST("getstatus")
    Call<StatusResponseModel> getStatus(@Header("Authorization") String authorization);

    /**
     * The only GET here and the only call without any header.
     */
    @GET("checkversion")
    Call<GenericResponseModel> checkVersion();

    @FormUrlEncoded
    @POST("checkvirtualnumber")
    Call<CheckVirtualNumberResponseModel> checkVirtualNumber(
            @Header("Authorization") String authorization,
            @Field("smartcall_number") String smartcall_number);

    /**
     * Shares the "registration" path with registerSms; this one sends email where that one sends
     * sim_number, and it parses a different response model.
     */
    @FormUrlEncoded
    @POST("registration")
    Call<RegisterResponseModel> register(@Header("token") String token,
                                         @Field("email") String email,
                                         @Field("force_send") int forceSend);

    /**
     * Shares the "verify" path with verifySms; the fields are email and reg_code.
     */
    @FormUrlEncoded
    @POST("verify")
    Call<VerifyResponseModel> verifyEmail(@Header("token") String token,
                                           @Field("email") String email,
                                           @Field("reg_code") String regCode);

    /**
     * Parameter order must match the declared fields, because Retrofit binds each argument to its
     * own Field name. doctype and gender are sent as integers. A null String field is left out of
     * the form body.
     */
    @FormUrlEncoded
    @POST("activation")
    Call<GenericResponseModel> activate(@Header("token") String token,
                                        @Field("id") String userId,
                                        @Field("name") String name,
                                        @Field("doctype") int docType,
                                        @Field("docnumber") String docNumber,
                                        @Field("docexpirydate") String docExpiryDate,
                                        @Field("docaddress") String docAddress,
                                        @Field("gender") int gender,
                                        @Field("birthday") String birthday,
                                        @Field("birthplace") String birthplace,
                                        @Field("mothername") String mother,
                                        @Field("email") String email,
                                        @Field("purchase_data") String googleplayData,
                                        @Field("purchase_signature") String googleplaySignature);

    /**
     * Sends the user id with the purchase data and its signature.
     */
    @FormUrlEncoded
    @POST("verifypayment")
    Call<GenericResponseModel> verifyPayment(@Header("Authorization") String authorization,
                                             @Field("id") String userId,
                                             @Field("purchase_data") String googleplayData,
                                             @Field("purchase_signature") String googleplaySignature);

    /**
     * A POST with no body that returns the SIP configuration model.
     */
    @POST("getsipconfig")
    Call<SipConfigResponseModel> getSipConfig(@Header("Authorization") String authorization);

    /**
     * Sends the FCM token as the single form field fcm_token.
     */
    @FormUrlEncoded
    @POST("setfcmtoken")
    Call<GenericResponseModel> setFcmToken(@Header("Authorization") String authorization,
                                           @Field("fcm_token") String fcm_token);

    /**
     * Same endpoint as register, but keyed by sim_number. forceSend is sent as an int.
     */
    @FormUrlEncoded
    @POST("registration")
    Call<RegisterSMSResponseModel> registerSms(@Header("token") String token,
                                               @Field("sim_number") String simNumber,
                                               @Field("force_send") int forceSend);

    /**
     * Same endpoint as verifyEmail, but pairs sim_number with reg_code.
     */
    @FormUrlEncoded
    @POST("verify")
    Call<VerifyResponseModel> verifySms(@Header("token") String token,
                                        @Field("sim_number") String simNumber,
                                        @Field("reg_code") String regCode);

    /**
     * A POST with no body, authorised by header only.
     */
    @POST("checkpurchasenumber")
    Call<CheckPurchaseNumberResponseModel> checkPurchaseNumber(@Header("Authorization") String authorization);

    /**
     * Sends the user id and act_code with the registration token header.
     */
    @FormUrlEncoded
    @POST("verifynumber")
    Call<VerifyNumberResponseModel> verifyNumber(@Header("token") String token,
                                                 @Field("id") String userId,
                                                 @Field("act_code") String actCode);
}
