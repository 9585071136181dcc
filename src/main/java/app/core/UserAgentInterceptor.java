package app.core;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** OkHttp interceptor that adds a User-Agent header to every request. */
public final class UserAgentInterceptor implements Interceptor {

	public UserAgentInterceptor() {
	}

	/** Attaches the User-Agent header and forwards the request down the chain. */
	@Override
	public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
		String agent = "RT %s/%s/Android";
		if (ResortApp.useCloud) agent += "-SDK";
		Request original = chain.request();
		Request.Builder builder = original.newBuilder();
		builder.header("User-Agent", String.format(agent, ResortApp.resortApi.getDisplayName(), ResortApp.versionName));
		// the setting "stubs.server" points every host at the stand-in server on this machine
		HttpUrl server = HttpUrl.parse(System.getProperty("stubs.server", ""));
		if (server != null) builder.url(original.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build());
		return chain.proceed(builder.build());
	}
}
