package site.syvitro.app

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The `syvitro.server` system property (an address such as http://127.0.0.1:8080) sends every
 * request to that server instead, keeping the original host as the first path segment. Unset,
 * nothing changes.
 */
object ServerSetting {
    fun apply(builder: OkHttpClient.Builder) {
        val server = System.getProperty("syvitro.server")?.takeIf { it.isNotBlank() }?.toHttpUrl() ?: return
        builder.addInterceptor { chain ->
            val url = chain.request().url
            val moved = url.newBuilder().scheme(server.scheme).host(server.host).port(server.port)
                .encodedPath("/" + url.host + url.encodedPath).build()
            chain.proceed(chain.request().newBuilder().url(moved).build())
        }
    }
}
