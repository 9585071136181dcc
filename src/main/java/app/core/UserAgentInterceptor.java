package app.core;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

/** OkHttp interceptor that adds a User-Agent header to every request. */
public final class UserAgentInterceptor implements Interceptor {

	public UserAgentInterceptor() {
	}

	/** Attaches the User-Agent header and forwards the request down the chain. */
	@Override
	public final Response a(RealInterceptorChain chain) {
		String agent = "RT %s/%s/Android";
		if (ResortApp.useCloud) agent += "-SDK";
		Request original = chain.e;
		Request.Builder builder = original.b();
		builder.b("User-Agent", String.format(agent, ResortApp.resortApi.getName(), ResortApp.deviceKey));
		return chain.b(new Request(builder));
	}
}
