package camera.wifi;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The doorbell's CGI calls: its network interfaces, the Wi-Fi networks it sees, the network it
 * has joined, and a network to join.
 */
interface CameraCgiApi {

    @GET("cgi-bin/netinterfaces.cgi")
    Call<ResponseBody> getNetworkInterfaces();

    @GET("cgi-bin/wlandevices.cgi")
    Single<ResponseBody> getWlanDevices();

    @GET("cgi-bin/info.cgi")
    Single<ResponseBody> getInfo();

    @FormUrlEncoded
    @POST("cgi-bin/addnetwork.cgi")
    Call<ResponseBody> addNetwork(@Field("ssid") String ssid, @Field("password") String password,
                                  @Field("encryption") String encryption);
}
