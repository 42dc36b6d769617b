/*
 * Strips User-Agent, Referer and Origin at the network-interceptor stage, which runs after OkHttp
 * adds its default User-Agent.
 */
package iraq.max.pro.data.network

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.withoutIdentityHeaders(): OkHttpClient.Builder =
    addNetworkInterceptor { chain ->
        val request = chain.request().newBuilder()
            .removeHeader("User-Agent")
            .removeHeader("Referer")
            .removeHeader("Origin")
            .build()
        chain.proceed(request)
    }
