/*
 * Builds, on first use, the app's shared networking objects. One OkHttp client stamps every
 * request with a ticket cookie, a device user agent and a client guid, and pins the API host's
 * certificate. A Gson instance with a custom adapter for RealmList<UrlTemplate> and that client
 * feed a Retrofit instance on secureApiUrl, and each service interface is created from it. Every
 * value is a lazy property, so nothing is built until it is first read, and each property pulls in
 * the ones it depends on.
 */
package com.quavarix.mianji.network

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.constants.appId
import com.quavarix.mianji.constants.domain
import com.quavarix.mianji.constants.guidKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.data.billing.api.BillingApi
import com.quavarix.mianji.data.chat.api.ChatApi
import com.quavarix.mianji.data.common.model.UrlTemplate
import com.quavarix.mianji.data.common.upload.UploadApi
import com.quavarix.mianji.data.constants.api.ConstantsService
import com.quavarix.mianji.data.login.weixin.WeixinConnectApi
import com.quavarix.mianji.data.share.ShareStatApi
import com.quavarix.mianji.data.user.api.UserApi
import com.quavarix.mianji.framework.adapter.StringListAdapter
import io.realm.RealmList
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.schedulers.Schedulers

class NetworkModule {
    val apiUrl: String = "http://api-plain.example"
    /**
     * When the system property mianji.api.url is set, it replaces the default secure base URL; it
     * is read once, when the module is constructed.
     */
    val secureApiUrl: String = System.getProperty("mianji.api.url") ?: "https://api.example"
    val apiHost: String = "api.example"
    val wechatApiUrl: String = "https://api.weixin.qq.com/"

    val localStore = AppCache()

    /**
     * Read from the app's private preferences only on first access, so a guid saved later is not
     * seen by this instance.
     */
    val guid: String? by lazy {
        AppApplication.instance.getSharedPreferences(domain, Context.MODE_PRIVATE)
                .getString(guidKey, "")
    }

    val interceptor: Interceptor by lazy {
        // Formatted once for the client's lifetime; for example, SDK 30, release 11 and
        // manufacturer samsung give "Android 30/11; Samsung; ...".
        val userAgent = String.format("Android %d/%s; %s; %s; %s; %s;",
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER.capitalize(),
                Build.DEVICE.capitalize(),
                Build.BRAND.capitalize(),
                Build.MODEL.capitalize()
        )
        Interceptor { chain ->
            val original = chain.request()

            // The ticket is read from localStore on each request, unlike the cached guid, so a
            // ticket stored after login goes out with the next call.
            val request = original.newBuilder()
                    .addHeader("Cookie", "t=" + localStore.getString(ticketKey))
                    .addHeader("User-Agent", "Yiiij/1.0.3 " + userAgent)
                    .addHeader("X-Client-Guid", guid)
                    .build()

            chain.proceed(request)
        }
    }

    // Pins the API host's certificate public key.
    val certificatePinner: CertificatePinner by lazy {
        val builder = CertificatePinner.Builder()
        // OkHttp checks only hosts added here, so connections to apiHost fail unless the server
        // chain holds a key matching this hash.
        builder.add(apiHost, "sha256/lCppFqbkrlJ3EcVFAkeip0+44VaoJUymbnOaEUk7tEU=")
        builder.build()
    }

    val gson: com.google.gson.Gson by lazy {
        val type = object : TypeToken<RealmList<UrlTemplate>>() {}.type
        // Only values of exactly this generic type go through StringListAdapter; all other types
        // use Gson's defaults.
        GsonBuilder().registerTypeAdapter(type, StringListAdapter()).create()
    }

    val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient().newBuilder()
        builder.addInterceptor(interceptor)
        // Both Retrofit instances share this client, so calls to the weixin base URL carry the
        // same headers and pinner.
        builder.certificatePinner(certificatePinner)
        builder.build()
    }

    val retrofit: Retrofit by lazy {
        val builder = Retrofit.Builder()
        builder.baseUrl(secureApiUrl)
        builder.addConverterFactory(GsonConverterFactory.create(gson))
        // Each call subscribes on Schedulers.io(), so callers only choose the scheduler they
        // observe results on.
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
        builder.client(okHttpClient)
        builder.build()
    }

    val loginService: WeixinConnectApi by lazy { retrofit.create(WeixinConnectApi::class.java) }

    private val wxRetrofit: Retrofit by lazy {
        // Uses a default Gson rather than the custom one, so the RealmList adapter does not apply
        // here.
        Retrofit.Builder()
                .baseUrl(wechatApiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(okHttpClient)
                .build()
    }

    val wxApi: IWXAPI by lazy {
        // The SDK object is registered with the same appId immediately after creation, before any
        // caller receives it.
        val wxApi = WXAPIFactory.createWXAPI(AppApplication.instance, appId)
        wxApi.registerApp(appId)
        wxApi
    }

    val chatService: ChatApi by lazy { retrofit.create(ChatApi::class.java) }

    val constantsService: ConstantsService by lazy { retrofit.create(ConstantsService::class.java) }

    val uploadService: UploadApi by lazy { retrofit.create(UploadApi::class.java) }

    val userService: UserApi by lazy { retrofit.create(UserApi::class.java) }

    val billingService: BillingApi by lazy { retrofit.create(BillingApi::class.java) }

    val statService: ShareStatApi by lazy { retrofit.create(ShareStatApi::class.java) }
}
