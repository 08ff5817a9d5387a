package app.http2

import okhttp3.Request
import okhttp3.t_2

fun t_2.dropAllParametersExceptAction(): t_2 {
    val webUrlBuilder = k()
    r()
            .filterNot { it == "action" }
            .forEach { webUrlBuilder.s(it) }
    return webUrlBuilder.c()
}

/**
 * Requests without an Authorization header come back as the same instance, not a copy.
 */
fun Request.hideAuthorization(): Request {
    return if (d("Authorization") != null) {
        newBuilder()
                .d("Authorization", "********")
                .build()
    } else {
        this
    }
}
