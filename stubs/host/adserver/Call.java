// Stand-in for the ad SDK's server: one call that reached it, and the JSON replies its APIs give.
package adserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters are those of the query and, for a POST, of its form body (the SDK adds cr=0 and
 * format=json to both). Repeated names such as "ad_id_list[]" keep every value in order.
 */
public class Call {
    public static final String SUCCESS = "100000000";
    public static final String APPLICATION_NOT_FOUND = "202400001";
    public static final String PARAMETER_ERROR = "202401001";
    public static final String LOGIN_FAILED = "202403001";
    public static final String NOT_LOGGED_IN = "202403002";
    static final String SESSION_COOKIE = "SESSID";

    public final String method;
    public final String host;
    public final String path;
    private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    /** The session id the caller's cookie names, or null. */
    final String sessionId;
    /** A cookie to set with the reply ("name=value"), or null. */
    String cookie;
    /** Where to redirect instead of replying, or null. */
    String redirect;
    /** The bytes of a file or page to reply instead of JSON (the handler answers null), or null for none. */
    byte[] file;
    String fileType;

    Call(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        host = exchange.getRequestHeaders().getFirst("Host");
        path = exchange.getRequestURI().getPath();
        parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        String session = null;
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.trim().split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE)) {
                        session = nameValue[1];
                    }
                }
            }
        }
        sessionId = session;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    /** The first value of name, or null when it was not sent or sent empty. */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.get(0).isEmpty() ? null : values.get(0);
    }

    /** Every value of a repeated name, in order; empty when it was not sent. */
    public List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** Replies bytes of the given content type instead of JSON; the handler then answers null. */
    JSONObject file(byte[] bytes, String type) {
        file = bytes;
        fileType = type;
        return null;
    }

    /** A success reply, to which the API adds its fields. */
    JSONObject ok() throws JSONException {
        return new JSONObject().put("status", true).put("error_code", SUCCESS);
    }

    /** A failed reply: kind is "parameter_error", "authorization", "not_found" or "server_error". */
    JSONObject error(String errorCode, String kind) {
        try {
            return new JSONObject().put("status", false).put("error_code", errorCode).put("kind", kind);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply to a call that lacks a parameter or sends one the server does not know. */
    JSONObject parameterError(String name) throws JSONException {
        return error(PARAMETER_ERROR, "parameter_error").put("message", "invalid parameter: " + name);
    }

    /** The reply to a call that needs a session it does not have. */
    JSONObject notLoggedIn() {
        return error(NOT_LOGGED_IN, "authorization");
    }
}
