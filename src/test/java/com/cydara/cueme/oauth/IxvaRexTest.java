package com.cydara.cueme.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.oauth.standin.AuthorizationServerStandIn;
import com.cydara.mmi.gui.Application;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * xe-oauth jobs, driven as IM drives the component, against the authorization server stand-in on
 * 127.0.0.1. The browser step is the host's: the test plays it by calling the authorization url
 * and handing the redirect back to the activity-result callback.
 */
@RunWith(RobolectricTestRunner.class)
public class IxvaRexTest {

    private static final String SRC = "xe-oauth";
    /**
     * Every working configuration uses this redirect, and authorizeRefusesAnInvalidConfiguration
     * shows that a different one is refused.
     */
    private static final String REDIRECT = "com.chubb.esis.claimantportal:/oauth2redirect";
    private final AuthorizationServerStandIn server = new AuthorizationServerStandIn();
    private String base;
    private IxvaRex component;
    private ComponentHarness harness;

    @Before
    public void setUp() throws Exception {
        // start returns the server's base URL, which every configuration below builds its endpoint
        // URIs from.
        base = server.start();
        // a browser that can open http(s) urls; any browser may serve the custom tab
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A package with an activity filtering VIEW on browsable http and https data gives the
        // browser lookup a match.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.signatures = new Signature[] { new Signature("0102") };
        pm.installPackage(browser);
        ComponentName view = new ComponentName(browser.packageName, "org.example.browser.View");
        pm.addActivityIfNotPresent(view);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(view, filter);

        component = new IxvaRex();
        // browserMatcher is private, so reflection sets it before the harness is built around the
        // component.
        Field matcher = IxvaRex.class.getDeclaredField("browserMatcher");
        matcher.setAccessible(true);
        matcher.set(component, AnyBrowserMatcher.INSTANCE);
        harness = new ComponentHarness("OAuthApp", component);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
        server.stop();
    }

    /**
     * The https_required value of false matches the plain-http URLs of the local server.
     */
    private String discoveryConfig() {
        return "{\"client_id\":\"app-1\",\"scope\":\"openid profile\",\"redirect_uri\":\"" + REDIRECT + "\","
                + "\"discovery_uri\":\"" + base + "/.well-known/openid-configuration\",\"https_required\":false}";
    }

    /**
     * client is spliced in right after the opening brace, so a non-empty value must be a complete
     * member ending in a comma. An empty string leaves client_id out, and the tests show
     * authorizeAccessToken still succeeds while authenticate fails.
     */
    private String staticConfig(String client) {
        return "{" + client + "\"scope\":\"openid\",\"redirect_uri\":\"" + REDIRECT + "\",\"https_required\":false,"
                + "\"authorization_endpoint_uri\":\"" + base + "/authorize\",\"token_endpoint_uri\":\"" + base + "/token\","
                + "\"registration_endpoint_uri\":\"" + base + "/register\",\"logout_endpoint_uri\":\"" + base + "/logout\"}";
    }

    /**
     * Waits up to 10 seconds for an event of that type from xe-oauth.
     */
    private IMEvent reply(String type) throws Exception {
        return harness.expect(SRC, type, 10000);
    }

    /** Waits for the browser intent, calls the url it opens and hands the redirect back. */
    private void playBrowser() throws Exception {
        // Polls for about 5 seconds: 200 rounds, each letting the harness settle for 25 ms before
        // checking for a started activity.
        ShadowActivity activity = shadowOf(harness.delegate);
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            harness.settle(25);
            started = activity.getNextStartedActivityForResult();
        }
        assertNotNull("the browser was not opened", started);
        // The started activity carries the browser intent and the serialized request as extras,
        // and the response builder below needs that original request.
        Intent browserIntent = started.intent.getParcelableExtra("authIntent");
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        HttpURLConnection conn = (HttpURLConnection) new URL(browserIntent.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header, which is the redirect URI carrying
        // the server's reply parameters, can be read and handed to the app instead of fetched.
        conn.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(conn.getHeaderField("Location"));
        conn.disconnect();
        Intent result = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        // Delivers the response under the original request code with RESULT_OK, as if the browser
        // activity had returned.
        Application.handleActivityResult(started.requestCode, Activity.RESULT_OK, result);
    }

    private JSONObject authorize(String target, String config) throws Exception {
        harness.send(SRC, "authorize", target, config);
        playBrowser();
        IMEvent ok = reply("authorizeSuccess");
        // authorize emits two success events carrying the same data, and both are awaited here.
        assertEquals(ok.getData(), reply("authorizationSuccess").getData());
        return (JSONObject) ok.getData();
    }

    @Test(timeout = 60000)
    public void authorizeWithDiscoveryAndStaticClient() throws Exception {
        JSONObject tokens = authorize("acct", discoveryConfig());
        assertFalse(tokens.getString("access_token").isEmpty());
        assertFalse(tokens.getString("refresh_token").isEmpty());
        assertEquals("Bearer", tokens.getString("token_type"));
        // The reply echoes the request, with the job's target stored as configuration_id.
        assertEquals("acct", tokens.getJSONObject("request").getString("configuration_id"));
        assertFalse(tokens.getBoolean("is_expired"));
    }

    @Test(timeout = 60000)
    public void authorizeAccessTokenWithStaticEndpointsAndRegisteredClient() throws Exception {
        server.setTokenLifetime(null); // no expires_in in the token reply
        harness.send(SRC, "authorizeAccessToken", "reg", staticConfig(""));
        playBrowser();
        JSONObject tokens = (JSONObject) reply("authorizeSuccess").getData();
        // the token exchange used the registered client's secret; no expiry: none reported
        assertFalse(tokens.getString("access_token").isEmpty());
        // With no expires_in in the token reply, no expires_at key appears at all.
        assertFalse(tokens.has("expires_at"));
    }

    @Test(timeout = 60000)
    public void getAccessTokenCachedThenRefreshed() throws Exception {
        // The default lifetime is long enough that getAccessToken returns this first token
        // unchanged.
        String first = authorize("acct", discoveryConfig()).getString("access_token");
        harness.send(SRC, "getAccessToken", "acct", null);
        assertEquals(first, ((JSONObject) reply("getAccessTokenSuccess").getData()).getString("access_token"));

        server.setTokenLifetime(30); // inside AppAuth's minute of tolerance: counts as expired
        // A separate target keeps this short-lived token apart from the tokens stored for acct.
        String second = authorize("short", discoveryConfig()).getString("access_token");
        harness.send(SRC, "getAccessToken", "short", null);
        JSONObject renewed = (JSONObject) reply("getAccessTokenSuccess").getData();
        // A different token shows that getAccessToken refreshed instead of returning the stored
        // one.
        assertNotEquals(second, renewed.getString("access_token"));
    }

    @Test(timeout = 60000)
    public void refreshAccessTokenRenewsAValidToken() throws Exception {
        JSONObject tokens = authorize("acct", discoveryConfig());
        // The refresh is forced even though the token is still valid. The assertions show the
        // access token changes while the refresh token stays the same.
        harness.send(SRC, "refreshAccessToken", "acct", null);
        JSONObject renewed = (JSONObject) reply("refreshAccessTokenSuccess").getData();
        assertNotEquals(tokens.getString("access_token"), renewed.getString("access_token"));
        assertEquals(tokens.getString("refresh_token"), renewed.getString("refresh_token"));
    }

    @Test(timeout = 60000)
    public void deleteForgetsTheTokens() throws Exception {
        authorize("acct", discoveryConfig());
        harness.send(SRC, "deleteAccessToken", "acct", null);
        // deleteAccessToken answers with both a deleteSuccess and a deleteAccessTokenSuccess
        // event.
        reply("deleteSuccess");
        reply("deleteAccessTokenSuccess");
        harness.send(SRC, "getAccessToken", "acct", null);
        // After deletion the target has no tokens, which is reported with errorCode 9003.
        assertEquals(9003, ((JSONObject) reply("getAccessTokenFail").getData()).getInt("errorCode"));
        // A blank target is rejected with errorCode 9000.
        harness.send(SRC, "delete", " ", null);
        assertEquals(9000, ((JSONObject) reply("deleteFail").getData()).getInt("errorCode"));
    }

    @Test(timeout = 60000)
    public void logoutEndsTheSessionAndClearsTheTokens() throws Exception {
        // the logout request takes the token endpoint from the configuration: static endpoints
        authorize("acct", staticConfig("\"client_id\":\"app-1\","));
        // Logout opens the browser as well, so the end-session round trip is played the same way.
        harness.send(SRC, "logout", "acct", null);
        playBrowser();
        assertEquals("acct", reply("logoutSuccess").getTarget());
        harness.send(SRC, "refreshAccessToken", "acct", null);
        // The refresh fails afterward because logout removed the tokens stored for acct.
        reply("refreshAccessTokenFail");
    }

    @Test(timeout = 60000)
    public void authenticateHandsBackTheAuthorizationCode() throws Exception {
        // authenticate hands back the authorization code and the request rather than tokens.
        harness.send(SRC, "authenticate", "login", staticConfig("\"client_id\":\"app-1\","));
        playBrowser();
        JSONObject response = (JSONObject) reply("authenticateSuccess").getData();
        assertFalse(response.getString("code").isEmpty());
        assertEquals("app-1", response.getJSONObject("request").getString("client_id"));
    }

    @Test(timeout = 60000)
    public void authenticateFailGoesToTheAuthenticateTarget() throws Exception {
        // No browser is played: without client_id the job fails, and the failure is addressed to
        // the job's target.
        harness.send(SRC, "authenticate", "login", staticConfig(""));
        IMEvent fail = reply("authenticateFail");
        assertEquals("login", fail.getTarget());
    }

    @Test(timeout = 60000)
    public void authorizeRefusesAnInvalidConfiguration() throws Exception {
        // a redirect no activity of this app receives
        harness.send(SRC, "authorize", "acct", discoveryConfig().replace(REDIRECT, "other.app:/cb"));
        JSONObject error = (JSONObject) reply("authorizeFail").getData();
        assertEquals(9002, error.getInt("errorCode"));
        assertTrue(error.getString("errorDescription").startsWith("redirect_uri is not handled"));
        // The failure is also sent under the authorizationFail type, matching the paired success
        // events.
        reply("authorizationFail");
    }
}
