/*
 * Runs the splash start three times against the LocalServer rule, changing stored preferences
 * between runs, and checks what the start sends and what it saves. The launch count in preferences
 * decides the outcome: the first run sends nothing, a later one registers with the push server,
 * and a later one again asks for the country. The request list and the preferences carry over from
 * run to run, so each step builds on the state the step before it left.
 */
package com.garrirex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrirex.AppTestSupport;
import com.garrirex.translate.LocalServer;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.PreferencesWrapper;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start's registration with the push server and its country lookup, both answered by a local proxy. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	@Rule
	public final LocalServer local = new LocalServer();

	@Test
	public void laterStartsRegisterAndEverySixthAsksTheCountry() throws Exception {
		PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);
		AppTestSupport.launchSplash(true);
		assertTrue(local.requests.isEmpty()); // the first use registers nothing

		// Once a launch count is stored, the next start sends a registration and stores each app
		// key and package from the reply.
		prefs.saveString("device_use_number", "1");
		local.answer = r -> new MockResponse().setBody("{\"retCode\":1,\"apps\":[{\"key\":\"spokenkoreanpro\",\"pkg\":\"k.pro\"}]}");
		AppTestSupport.launchSplash(true);
		AppTestSupport.waitFor(() -> prefs.hasKey("spokenkoreanpro")); // saved after the id
		String line = local.requests.get(0);
		assertTrue(line, line.startsWith("GET http://push.example/?pkg_name=50&data="));
		// Takes the text between "data=" and the last space, which sits before the HTTP version;
		// "GET …&data=XYZ HTTP/1.1" gives "XYZ". That text is Base64-decoded and parsed as the
		// JSON that was sent.
		JSONObject sent = new JSONObject(new String(Base64Codec.decode(line.substring(line.indexOf("data=") + 5, line.lastIndexOf(' ')))));
		assertEquals(sent.getString("regid"), prefs.getString("registration_id"));
		// "us" is the country_code that LocalServer writes before each test.
		assertEquals("us", sent.getString("ccode"));
		assertEquals("k.pro", prefs.getString("spokenkoreanpro"));

		prefs.saveString("device_use_number", "6");
		// Only the location answer changes; the dispatcher sends this lookup to location and never
		// records it in requests.
		local.location = r -> new MockResponse().setBody("{\"status\":\"success\",\"countryCode\":\"CN\",\"query\":\"192.0.2.7\"}");
		AppTestSupport.launchSplash(true);
		AppTestSupport.waitFor(() -> prefs.getString("ip_addr").equals("192.0.2.7"));
		assertEquals("cn", prefs.getString("country_code"));
		assertEquals("", prefs.getString("registration_id")); // a new address registers anew
		// Only the earlier registration is recorded, because the location lookup stays out of
		// requests.
		assertEquals(1, local.requests.size());
	}
}
