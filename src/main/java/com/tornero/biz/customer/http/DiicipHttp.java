/*
 * Builds, on first use, a Retrofit service on an OkHttp client: one with a 15-second timeout for
 * normal calls and one with 30 seconds for sign-in. Both read answers as plain strings and return
 * RxJava calls. One static cookie jar serves both clients. Each response's cookies are merged into
 * a string set in the preferences, and each request reads that set back, keeping only cookies that
 * match the URL and have not expired.
 */
package com.tornero.biz.customer.http;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.MainApplication;
import com.tornero.biz.customer.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The two clients of the cloud server (RequestServices): the sign-in one and the one for every
 * other call. The base URL is the setting R.string.base_url. Both share one cookie jar, so the
 * session the server sets at sign-in goes with every later call; the cookies are kept in the
 * preferences, so a session outlives a restart of the app.
 */
public class DiicipHttp {
    private static final String COOKIES = "http_cookies";
    private static DiicipHttp instance;
    private static DiicipHttp loginInstance;
    private static CookieJar cookieJar;
    private final RequestServices services;

    private DiicipHttp(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(getCookieJar())
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // Retrofit rejects a base URL whose path does not end in '/', so the setting must keep its
        // trailing slash.
        services = new Retrofit.Builder()
                .baseUrl(MainApplication.getInstance().getString(R.string.base_url))
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(RequestServices.class);
    }

    public static synchronized DiicipHttp getInstance() {
        if (instance == null) {
            instance = new DiicipHttp(15);
        }
        return instance;
    }

    /**
     * The client of the six sign-in calls, which wait longer for the server.
     */
    public static synchronized DiicipHttp getLoginInstance() {
        if (loginInstance == null) {
            loginInstance = new DiicipHttp(30);
        }
        return loginInstance;
    }

    public RequestServices getNormalService() {
        return services;
    }

    /**
     * Returns the same service as getNormalService; the timeout depends on the instance it is
     * called on, so sign-in code must reach it through getLoginInstance.
     */
    public RequestServices getNormalLoginService() {
        return services;
    }

    /**
     * Creates one jar for both clients. Its synchronized methods keep two responses from
     * overwriting each other's read-modify-write of the stored set.
     */
    private static synchronized CookieJar getCookieJar() {
        if (cookieJar == null) {
            cookieJar = new CookieJar() {
                @Override
                public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Rebuilds the whole stored set. A saved cookie is kept only when no incoming
                    // cookie has the same name, so a new value replaces the old one by name alone,
                    // whatever the domain or path.
                    Set<String> kept = new HashSet<>();
                    for (String saved : PreferenceUtil.getInstance().getStringSetShareData(COOKIES)) {
                        // Cookie.parse returns null for text that cannot apply to url, and such
                        // entries drop out of the stored set here.
                        Cookie cookie = Cookie.parse(url, saved);
                        if (cookie != null && !containsName(cookies, cookie.name())) {
                            kept.add(saved);
                        }
                    }
                    for (Cookie cookie : cookies) {
                        // A cookie that arrives already expired is not added, and its name has
                        // already removed the old entry above; this is how the server deletes a
                        // cookie. A cookie without an expiry gets a far-future expiresAt from
                        // OkHttp and is stored too.
                        if (cookie.expiresAt() > System.currentTimeMillis()) {
                            kept.add(cookie.toString());
                        }
                    }
                    PreferenceUtil.getInstance().putStringSetShareData(COOKIES, kept);
                }

                @Override
                public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = new ArrayList<>();
                    for (String saved : PreferenceUtil.getInstance().getStringSetShareData(COOKIES)) {
                        Cookie cookie = Cookie.parse(url, saved);
                        if (cookie != null && cookie.matches(url)
                                && cookie.expiresAt() > System.currentTimeMillis()) {
                            cookies.add(cookie);
                        }
                    }
                    return cookies;
                }
            };
        }
        return cookieJar;
    }

    private static boolean containsName(List<Cookie> cookies, String name) {
        for (Cookie cookie : cookies) {
            if (cookie.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
