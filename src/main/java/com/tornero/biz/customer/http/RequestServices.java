/*
 * Declares the backend HTTP calls as a Retrofit interface; each call returns an RxJava Observable
 * that emits the raw response body as a String for the caller to parse. Most calls POST a
 * caller-built RequestBody, while a few send no body or use GET. Paths that start with "/" resolve
 * from the host root of the base URL. The four without it, the two facebook and two wechat calls,
 * resolve relative to the base URL's path. devOnline posts to the host root itself.
 */
package com.tornero.biz.customer.http;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

/**
 * The Retrofit instance needs a converter that can produce String and an RxJava call adapter for
 * these return types. Method names do not always mirror paths: aliPay and wxPay both POST to the
 * same cloudProduct path that cloudProduct() reads with GET.
 */
public interface RequestServices {

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/emailVerifycode")
    Observable<String> emailVerifycode(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/Verifycode")
    Observable<String> verify(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/VerifycodeCheck")
    Observable<String> VerifycodeCheck(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/verifyLogin")
    Observable<String> verifyLogin(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/register")
    Observable<String> register(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/login")
    Observable<String> login(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/forgetPassword")
    Observable<String> forget_pwd(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/deviceList")
    Observable<String> searchDev(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/bindDevice")
    Observable<String> addDev(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/msgList")
    Observable<String> getNewsList(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/getSinglePushmsg/v2")
    Observable<String> getSinglePushmsg2(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/getSinglePushmsg")
    Observable<String> getSinglePushmsg(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/updateDeletePushMsgStatus")
    Observable<String> cleanMsg(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/appUpdate")
    Observable<String> checkVersion(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/bindDeviceVerify")
    Observable<String> bindDeviceVerify(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/unBindDevice")
    Observable<String> delDev(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/cloudProduct")
    Observable<String> aliPay(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("bizweb/facebook/exclude/facebookBindPhone")
    Observable<String> facebookBindPhone(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/updatePushMsgStatus")
    Observable<String> updateMsgStatus(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/notifyConfig")
    Observable<String> getNotifyStatu(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/switchLanguage")
    Observable<String> switchLanguage(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/logout")
    Observable<String> logout(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/managerNotify")
    Observable<String> changeNotify(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/isRegister")
    Observable<String> isRegister(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/isUserRegister")
    Observable<String> isUserRegister(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/deleteDeviceBinder")
    Observable<String> delShareDev(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/getDeviceBinder")
    Observable<String> devShareList(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/genDeviceVerify")
    Observable<String> devShareCode(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/shareByadmin")
    Observable<String> devShare(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("bizweb/wechat/exclude/wechatBindPhone")
    Observable<String> wxBindPhone(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/pay/prepay")
    Observable<String> prepay(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/exclude/cloudProduct")
    Observable<String> wxPay(@Body RequestBody body);

    /**
     * The pay calls each take a RequestBody whose JSON content is built entirely by the caller;
     * nothing here adds fields.
     */
    @POST("/bizweb/app/include/pay/goonPay")
    Observable<String> goonPay(@Body RequestBody body);

    /**
     * Shares the pay/ prefix with goonPay, billRecord and prepay, so all four resolve under the
     * same base.
     */
    @POST("/bizweb/app/include/pay/deleteBill")
    Observable<String> deleteBill(@Body RequestBody body);

    /**
     * Returns the server's answer as an unparsed String, like every other call here.
     */
    @POST("/bizweb/app/include/pay/billRecord")
    Observable<String> billRecord(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("bizweb/wechat/exclude/wechatLogin")
    Observable<String> loginWechat(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/getDeviceStatus")
    Observable<String> getDeviceStatus(@Body RequestBody body);

    /**
     * Sends a GET with no parameters and no body.
     */
    @GET("/bizweb/app/include/unReadMsgCount")
    Observable<String> getMsgUnread();

    /**
     * Same path as aliPay and wxPay, but requested with GET and no body.
     */
    @GET("/bizweb/app/exclude/cloudProduct")
    Observable<String> cloudProduct();

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/pay/productTranslate")
    Observable<String> productTranslate(@Body RequestBody body);


    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/realdevice/include/cloudFile")
    Observable<String> cloudFile(@Body RequestBody body);


    @POST("/bizweb/app/include/cloudDevicePreview")
    Observable<String> cloudDevicePreview();


    @POST("/bizweb/app/include/cloudDevice")
    Observable<String> cloudDevice();

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/cloudDeviceDetail")
    Observable<String> cloudDeviceDetail(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/cloudDeviceSwitch")
    Observable<String> cloudDeviceSwitch(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/cloudDeviceClear")
    Observable<String> cloudDeviceClear(@Body RequestBody body);

    //表示请求类型 ，post请求需要转化成json
    @POST("/bizweb/app/include/cloudDeviceClearAll")
    Observable<String> cloudDeviceClearAll(@Body RequestBody body);

    /**
     * Sends a GET with no parameters, under the exclude path segment like the login and register
     * calls.
     */
    @GET("/bizweb/app/exclude/advertisement")
    Observable<String> homeBanner();


    //表示请求类型 ，post请求需要转化成json
    @POST("/")
    Observable<String> devOnline(@Body RequestBody body);


    //表示请求类型 ，post请求需要转化成json
    @POST("bizweb/facebook/exclude/facebookLogin")
    Observable<String> facebookLogin(@Body RequestBody body);

}
