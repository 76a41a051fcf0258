/*
 * Test rule that keeps the app's network traffic on the machine. Before each test it starts a
 * MockWebServer and writes its address into the url_translate and url_tts preferences, and into
 * country_code as "us". It also sets a JVM-wide proxy that sends every non-loopback host to the
 * same server. The dispatcher routes each request: location lookups go to location, other requests
 * are recorded and then answered by answer, and HTTPS tunnels are refused. After each test the
 * earlier proxy selector is put back and the server is shut down.
 */
package com.garrirex.translate;

import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test rule: a MockWebServer on 127.0.0.1 named by url_translate and url_tts, and the JVM's proxy for
 * every other host, so a service's fixed address ends here (CONNECT refused) and no test leaves the machine.
 */
public final class LocalServer extends ExternalResource {
	public final MockWebServer server = new MockWebServer();
	/** Request lines in arrival order, the start's own location lookup left out. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * By default every request gets a 404; tests replace this with their own reply.
	 */
	public volatile Function<RecordedRequest, MockResponse> answer = r -> new MockResponse().setResponseCode(404);
	/** The answer of the start's location lookup. */
	public volatile Function<RecordedRequest, MockResponse> location = answer;
	private ProxySelector saved;

	@Override
	protected void before() throws IOException {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				// Proxied requests carry the full URL in the request line, so the lookup host can
				// be matched there. Such a lookup is answered without being recorded.
				if (r.getRequestLine().contains("ip-api.com")) return location.apply(r);
				requests.add(r.getRequestLine());
				// CONNECT requests, which HTTPS uses through a proxy, are recorded and then
				// refused with 403.
				return r.getMethod().equals("CONNECT") ? new MockResponse().setResponseCode(403) : answer.apply(r);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
		saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// commit writes synchronously, so the addresses are in place before the test builds any
		// activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("url_translate", base + "/t?d=%1$s").putString("url_tts", base + "/tts?d=%1$s")
				.putString("country_code", "us").commit();
	}

	@Override
	protected void after() {
		// The global selector is put back first, so later tests use the normal proxy even if
		// shutdown fails.
		ProxySelector.setDefault(saved);
		try {
			server.shutdown();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}
}
