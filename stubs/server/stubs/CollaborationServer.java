/*
 * Stand-in for the collaboration server, which cannot be had here: a small HTTP server on this
 * machine with the three endpoints the app uses. It knows its accounts (user name and password),
 * one API key and the agents' conversations, checks what it is given against them and sets real
 * session cookies.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollaborationServer extends NanoHTTPD implements AutoCloseable {
    public static final String SESSION_COOKIE = "JSESSIONID";

    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> conversations = new ArrayList<>();
    private final String apiKey = UUID.randomUUID().toString();

    /**
     * Listens on a free port of the loopback address.
     */
    public CollaborationServer() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /**
     * Reads user=password lines, as in stubs/server/accounts.properties.
     */
    public void addAccounts(InputStream properties) throws IOException {
        Properties loaded = new Properties();
        loaded.load(properties);
        for (String user : loaded.stringPropertyNames()) {
            addAccount(user, loaded.getProperty(user));
        }
    }

    public void addConversation(String conversationId) {
        conversations.add(conversationId);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            switch (session.getUri()) {
                case "/ralderel/rest/v2/authenticator/login":
                    return login(session);
                case "/ralderel/agent-mobile":
                    return agentPage(session);
                case "/autoconfig/login":
                    return autoConfiguration(session);
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
        } catch (JSONException | IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private static String parameter(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private boolean isAccount(IHTTPSession session) {
        String password = accounts.get(String.valueOf(parameter(session, "username")));
        return password != null && password.equals(parameter(session, "password"));
    }

    /**
     * For a form posted with a known account "true" and a new session cookie, else "false".
     */
    private Response login(IHTTPSession session) throws IOException, ResponseException {
        if (session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Log in with a form");
        }
        // the form's fields join the parameters
        session.parseBody(new java.util.HashMap<>());
        if (!isAccount(session)) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "false");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, parameter(session, "username"));
        Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "true");
        response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/ralderel; HttpOnly");
        return response;
    }

    /**
     * The agent UI page for a logged-in session and the server's API key: its configuration for
     * the device, its texts, the agent and the agent's conversations, as JSON in the page.
     */
    private Response agentPage(IHTTPSession session) throws JSONException {
        String user = sessions.get(String.valueOf(session.getCookies().read(SESSION_COOKIE)));
        if (user == null) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Not logged in");
        }
        if (!apiKey.equals(parameter(session, "apiKey"))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Unknown API key");
        }
        JSONObject page = new JSONObject()
            .put("configuration", new JSONObject()
                .put("cookieNamePrefix", "x-ralderel-")
                .put("deviceIdentifier", "device-" + Integer.toHexString(user.hashCode()))
                .put("primaryColor", new JSONObject().put("red", 31).put("green", 95).put("blue", 168))
                .put("fileDownloadEnabled", true)
                .put("tilingEnabled", true)
                .put("tileSize", 128)
                .put("maxFps", 5))
            .put("localizedTexts", new JSONObject()
                .put("deviceLoadingUiTitle", "Agent desk")
                .put("deviceLoadingUiMessage", "Loading conversations")
                .put("deviceCobrowsingOverlayText", "Shared with the agent")
                .put("deviceMediaPermissionDenied", "Camera and microphone are needed for calls"))
            .put("person", new JSONObject().put("id", "agent-" + Integer.toHexString(user.hashCode())).put("displayName", user))
            .put("conversations", new JSONArray(conversations));
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML,
            "<html><body><script type=\"application/json\" id=\"ralderel-page\">" + page + "</script></body></html>");
    }

    /**
     * The connection settings for a known account; success false for any other.
     */
    private Response autoConfiguration(IHTTPSession session) throws JSONException {
        JSONObject settings = new JSONObject().put("success", isAccount(session));
        if (settings.getBoolean("success")) {
            settings.put("apiKey", apiKey).put("ralderelServer", getBaseUrl());
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", settings.toString());
    }
}
