/*
 * Stand-in for an OAuth 2.0 authorization server (a sign-in service that can't be had here), for
 * runs on this machine: an http server on 127.0.0.1 with a discovery document, the authorization
 * endpoint (authorization code with PKCE S256), the token endpoint (code exchange and refresh) and
 * dynamic client registration. It signs nobody in: every authorization request it is sent is
 * granted. Codes, tokens and clients are random values kept in memory and checked against what was
 * sent (redirect_uri, code_verifier, client secret, refresh token).
 */
package com.cydara.cueme.oauth.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthorizationServerStandIn {

	private final SecureRandom random = new SecureRandom();
	/** code -> the authorization request it was issued for */
	private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
	/** refresh token -> {client_id, scope} */
	private final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();
	/** registered client id -> client secret */
	private final Map<String, String> clients = new ConcurrentHashMap<>();
	private volatile Integer tokenLifetime = 3600;
	private HttpServer server;
	private String base;

	/** Starts on a free port of 127.0.0.1 and returns the base url, e.g. http://127.0.0.1:41234. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/.well-known/openid-configuration", this::discovery);
		server.createContext("/authorize", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/register", this::register);
		server.createContext("/logout", this::logout);
		server.start();
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	/** Seconds an access token lives (expires_in); null leaves expires_in out of token replies. */
	public void setTokenLifetime(Integer seconds) {
		tokenLifetime = seconds;
	}

	private String newValue() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private void discovery(HttpExchange ex) throws IOException {
		JSONObject doc = new JSONObject();
		put(doc, "issuer", base);
		put(doc, "authorization_endpoint", base + "/authorize");
		put(doc, "token_endpoint", base + "/token");
		put(doc, "registration_endpoint", base + "/register");
		put(doc, "end_session_endpoint", base + "/logout");
		// jwks_uri is listed, but no /jwks context exists, so HttpServer answers it with 404; a
		// real server returns its signing keys there.
		put(doc, "jwks_uri", base + "/jwks");
		put(doc, "response_types_supported", new JSONArray().put("code"));
		put(doc, "subject_types_supported", new JSONArray().put("public"));
		put(doc, "id_token_signing_alg_values_supported", new JSONArray().put("RS256"));
		put(doc, "code_challenge_methods_supported", new JSONArray().put("S256"));
		reply(ex, 200, doc);
	}

	/** Grants the request: redirects to redirect_uri with a new code and the state it was sent. */
	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		String redirect = q.get("redirect_uri");
		if (redirect == null || q.get("client_id") == null || !"code".equals(q.get("response_type"))) {
			reply(ex, 400, error("invalid_request"));
			return;
		}
		String code = newValue();
		codes.put(code, q);
		StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?')
				.append("code=").append(code);
		if (q.get("state") != null) {
			location.append("&state=").append(URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
		}
		redirect(ex, location.toString());
	}

	/** Ends the session: the client's refresh tokens stop working; redirects back with the state. */
	private void logout(HttpExchange ex) throws IOException {
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		refreshTokens.values().removeIf(t -> t.get("client_id").equals(q.get("client_id")));
		String location = q.get("redirect_uri") + (q.get("state") != null
				? "?state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
		redirect(ex, location);
	}

	private void register(HttpExchange ex) throws IOException {
		JSONObject req;
		try {
			req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			reply(ex, 400, error("invalid_client_metadata"));
			return;
		}
		JSONArray redirects = req.optJSONArray("redirect_uris");
		if (redirects == null || redirects.length() == 0) {
			reply(ex, 400, error("invalid_redirect_uri"));
			return;
		}
		String clientId = newValue();
		String secret = newValue();
		clients.put(clientId, secret);
		JSONObject resp = new JSONObject();
		put(resp, "client_id", clientId);
		put(resp, "client_secret", secret);
		put(resp, "client_secret_expires_at", 0);
		put(resp, "client_id_issued_at", System.currentTimeMillis() / 1000);
		put(resp, "redirect_uris", redirects);
		put(resp, "token_endpoint_auth_method", req.optString("token_endpoint_auth_method", "client_secret_basic"));
		reply(ex, 201, resp);
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String clientId = form.get("client_id");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
			if (!URLDecoder.decode(pair[1], StandardCharsets.UTF_8).equals(clients.get(clientId))) {
				reply(ex, 401, error("invalid_client"));
				return;
			}
		} else if (clients.containsKey(clientId)) {
			// a registered client has a secret and must send it
			reply(ex, 401, error("invalid_client"));
			return;
		}
		String scope;
		if ("authorization_code".equals(form.get("grant_type"))) {
			Map<String, String> req = codes.remove(String.valueOf(form.get("code")));
			if (req == null || !req.get("client_id").equals(clientId)
					|| !req.get("redirect_uri").equals(form.get("redirect_uri"))
					|| !pkceMatches(req, form.get("code_verifier"))) {
				reply(ex, 400, error("invalid_grant"));
				return;
			}
			scope = req.get("scope");
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			Map<String, String> grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
			if (grant == null || !grant.get("client_id").equals(clientId)) {
				reply(ex, 400, error("invalid_grant"));
				return;
			}
			scope = grant.get("scope");
		} else {
			reply(ex, 400, error("unsupported_grant_type"));
			return;
		}
		String refreshToken = "refresh_token".equals(form.get("grant_type")) ? form.get("refresh_token") : newValue();
		Map<String, String> grant = new HashMap<>();
		grant.put("client_id", clientId);
		if (scope != null) {
			grant.put("scope", scope);
		}
		refreshTokens.put(refreshToken, grant);
		JSONObject resp = new JSONObject();
		// No id_token is issued, even for scope openid, unlike an OpenID Connect provider.
		put(resp, "access_token", newValue());
		put(resp, "token_type", "Bearer");
		put(resp, "expires_in", tokenLifetime);
		put(resp, "refresh_token", refreshToken);
		put(resp, "scope", scope);
		reply(ex, 200, resp);
	}

	/** A code issued with a code_challenge needs the verifier whose hash (S256) or text (plain) it is. */
	private static boolean pkceMatches(Map<String, String> req, String verifier) {
		String challenge = req.get("code_challenge");
		if (challenge == null) {
			return true;
		}
		if (verifier == null) {
			return false;
		}
		// A challenge sent without a method is checked as S256 here, while RFC 7636 treats a
		// missing method as plain. Plain is also accepted, though discovery lists only S256.
		if ("plain".equals(req.get("code_challenge_method"))) {
			return challenge.equals(verifier);
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static JSONObject error(String code) {
		JSONObject json = new JSONObject();
		put(json, "error", code);
		return json;
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			json.putOpt(key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
