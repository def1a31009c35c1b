/*
 * Stand-in for the Comma signaling hub, an ASP.NET Core SignalR server that is not part of this
 * repository. It answers the SignalR negotiate request, serves the hub over a WebSocket and speaks
 * the JSON hub protocol, keeping accounts, devices and calls in memory. Loopback only.
 * Start it with main(port), or from the tests.
 */
package signalinghub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.dorrirel.comma.api.requests.AnswerCallRequest;
import io.dorrirel.comma.api.requests.CallRequest;
import io.dorrirel.comma.api.requests.LoginRequest;
import io.dorrirel.comma.api.requests.RegisterRequest;
import io.dorrirel.comma.api.requests.SendIceCandidateRequest;
import io.dorrirel.comma.api.requests.SendSdpRequest;
import io.dorrirel.comma.api.responses.BaseResponse;
import io.dorrirel.comma.api.responses.LoginResponse;
import io.dorrirel.comma.api.responses.OnCallAnsweredResponse;
import io.dorrirel.comma.api.responses.OnIncomingCallResponse;
import io.dorrirel.comma.api.responses.OnReceiveIceCandidateResponse;
import io.dorrirel.comma.api.responses.OnReceiveSdpResponse;
import io.dorrirel.comma.api.responses.RegisterResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import signaling.InboundMessageType;
import signaling.OutboundMessageType;

/**
 * Runs a loopback Jetty server that answers the SignalR negotiate POST, upgrades the other
 * requests under /SignalingHub to WebSockets, and passes each JSON record through receive, invoke
 * and handle, which share the account, device, ringing and peer state under the hub's lock.
 */
public class SignalingHub {
    private static final String RECORD_SEPARATOR = "\u001e";
    private static final int INVOCATION = 1;
    private static final int COMPLETION = 3;
    private static final int PING = 6;
    private static final int CLOSE = 7;

    private final Gson gson = new Gson();
    private final Server server;
    private final ScheduledExecutorService pings = Executors.newSingleThreadScheduledExecutor();

    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<Integer, String> accountNames = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<Connection> connections = new ArrayList<>();
    /** Calls not yet answered, by the callee's user id */
    private final Map<Integer, Ringing> ringing = new HashMap<>();

    public SignalingHub(int port) {
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> new Connection());
            }

            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (!request.getRequestURI().endsWith("/negotiate")) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                String id = UUID.randomUUID().toString();
                response.setContentType("application/json");
                // The connection token equals the connection id here, and the WebSocket request
                // never checks it, unlike ASP.NET Core SignalR, which issues a separate token and
                // rejects an unknown one.
                response.getWriter().write("{\"negotiateVersion\":1,\"connectionId\":\"" + id + "\",\"connectionToken\":\"" + id
                        + "\",\"availableTransports\":[{\"transport\":\"WebSockets\",\"transferFormats\":[\"Text\",\"Binary\"]}]}");
            }
        }), "/SignalingHub/*");
        server.setHandler(context);
    }

    public static void main(String[] args) throws Exception {
        SignalingHub hub = new SignalingHub(Integer.parseInt(args[0]));
        hub.start();
        System.out.println("Signaling hub stand-in at http://127.0.0.1:" + hub.getPort() + "/SignalingHub");
        hub.server.join();
    }

    public void start() throws Exception {
        server.start();
        // Pings go out every 15 seconds, as in ASP.NET Core SignalR by default, but no client
        // timeout closes a silent connection here as that server does.
        pings.scheduleAtFixedRate(this::ping, 15, 15, TimeUnit.SECONDS);
    }

    public void stop() throws Exception {
        pings.shutdownNow();
        server.stop();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private synchronized void ping() {
        for (Connection connection : connections) {
            send(connection, message(PING));
        }
    }

    private synchronized void receive(Connection connection, String record) {
        JsonObject message = JsonParser.parseString(record).getAsJsonObject();
        if (!connections.contains(connection)) {
            // The handshake, {"protocol":"json","version":1}, is answered with an empty record
            connections.add(connection);
            send(connection, new JsonObject());
            return;
        }
        int type = message.get("type").getAsInt();
        if (type == CLOSE) {
            connection.getSession().close();
        } else if (type == INVOCATION) {
            invoke(connection, message);
        }
    }

    private void invoke(Connection connection, JsonObject invocation) {
        String target = invocation.get("target").getAsString();
        JsonArray arguments = invocation.getAsJsonArray("arguments");
        JsonObject completion = message(COMPLETION);
        if (invocation.has("invocationId")) {
            completion.add("invocationId", invocation.get("invocationId"));
        }
        try {
            Object result = handle(connection, target, arguments.size() > 0 ? arguments.get(0) : null);
            if (result == null) {
                return;
            }
            completion.add("result", gson.toJsonTree(result));
        } catch (RuntimeException e) {
            // The error text carries the exception itself, while ASP.NET Core SignalR by default
            // hides exception details behind a generic message.
            completion.addProperty("error", "Failed to invoke '" + target + "': " + e);
        }
        if (completion.has("invocationId")) {
            send(connection, completion);
        }
    }

    /** @return the invocation's result, or null when the connection was closed instead */
    private Object handle(Connection connection, String target, JsonElement argument) {
        if (OutboundMessageType.REGISTER.getValue().equals(target)) {
            RegisterRequest request = gson.fromJson(argument, RegisterRequest.class);
            RegisterResponse response = new RegisterResponse();
            if (request.accountName == null || request.accountName.isEmpty()) {
                response.error = "Account name is empty";
                return response;
            }
            Integer userId = userIds.computeIfAbsent(request.accountName, name -> userIds.size() + 1);
            accountNames.put(userId, request.accountName);
            response.data = new RegisterResponse.Data();
            response.data.deviceId = UUID.randomUUID().toString();
            response.data.deviceSecret = UUID.randomUUID().toString();
            devices.put(response.data.deviceId, new Device(response.data.deviceSecret, userId));
            connection.deviceId = response.data.deviceId;
            connection.userId = userId;
            response.isSuccessful = true;
            return response;
        }
        if (OutboundMessageType.LOGIN.getValue().equals(target)) {
            LoginRequest request = gson.fromJson(argument, LoginRequest.class);
            LoginResponse response = new LoginResponse();
            Device device = devices.get(request.deviceId);
            if (device == null || !device.secret.equals(request.deviceSecret)) {
                response.error = "Wrong device id or secret";
                return response;
            }
            connection.deviceId = request.deviceId;
            connection.userId = device.userId;
            response.data = new LoginResponse.Data();
            response.data.localUserId = device.userId;
            Ringing call = ringing.get(device.userId);
            response.data.pendingCall = call == null ? null : call.incomingCall;
            response.isSuccessful = true;
            return response;
        }
        if (OutboundMessageType.REQUEST_CALL.getValue().equals(target)) {
            CallRequest request = gson.fromJson(argument, CallRequest.class);
            if (!accountNames.containsKey(request.calleeId)) {
                return failure("Unknown user id " + request.calleeId);
            }
            OnIncomingCallResponse incoming = new OnIncomingCallResponse();
            incoming.incomingCall = new LoginResponse.Data.PendingCall();
            incoming.incomingCall.localCallerId = connection.userId;
            incoming.incomingCall.callerName = accountNames.get(connection.userId);
            incoming.incomingCall.callType = request.callType;
            ringing.put(request.calleeId, new Ringing(connection, incoming.incomingCall));
            for (Connection callee : connections) {
                if (request.calleeId.equals(callee.userId)) {
                    send(callee, invocation(InboundMessageType.RECEIVED_INCOMING_CALL, incoming));
                }
            }
            return success();
        }
        if (OutboundMessageType.ANSWER_CALL.getValue().equals(target)) {
            AnswerCallRequest request = gson.fromJson(argument, AnswerCallRequest.class);
            Ringing call = ringing.remove(connection.userId);
            if (call == null) {
                return failure("No call to answer");
            }
            OnCallAnsweredResponse answered = new OnCallAnsweredResponse();
            answered.isAccepted = request.isAccepted;
            send(call.caller, invocation(InboundMessageType.CALL_ANSWERED, answered));
            if (request.isAccepted) {
                call.caller.peer = connection;
                connection.peer = call.caller;
            }
            return success();
        }
        if (OutboundMessageType.SEND_SDP.getValue().equals(target)) {
            OnReceiveSdpResponse sdp = new OnReceiveSdpResponse();
            sdp.sdp = gson.fromJson(argument, SendSdpRequest.class).sdp;
            return relay(connection, InboundMessageType.RECEIVED_SDP, sdp);
        }
        if (OutboundMessageType.SEND_CANDIDATE.getValue().equals(target)) {
            OnReceiveIceCandidateResponse candidate = new OnReceiveIceCandidateResponse();
            candidate.iceCandidate = gson.fromJson(argument, SendIceCandidateRequest.class).iceCandidate;
            return relay(connection, InboundMessageType.RECEIVED_CANDIDATE, candidate);
        }
        if (OutboundMessageType.END_CALL.getValue().equals(target)) {
            BaseResponse response = relay(connection, InboundMessageType.CALL_ENDED, success());
            if (connection.peer != null) {
                connection.peer.peer = null;
                connection.peer = null;
            }
            return response;
        }
        if (OutboundMessageType.DELETE_DEVICE.getValue().equals(target)) {
            devices.remove(connection.deviceId);
            JsonObject close = message(CLOSE);
            close.addProperty("error", "Device deleted");
            send(connection, close);
            connection.getSession().close();
            return null;
        }
        throw new IllegalArgumentException("Unknown hub method");
    }

    private BaseResponse relay(Connection connection, InboundMessageType type, Object argument) {
        if (connection.peer == null) {
            return failure("Not in a call");
        }
        send(connection.peer, invocation(type, argument));
        return success();
    }

    private static BaseResponse success() {
        BaseResponse response = new BaseResponse();
        response.isSuccessful = true;
        return response;
    }

    private static BaseResponse failure(String error) {
        BaseResponse response = new BaseResponse();
        response.error = error;
        return response;
    }

    private static JsonObject message(int type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private JsonObject invocation(InboundMessageType type, Object argument) {
        JsonObject message = message(INVOCATION);
        message.addProperty("target", type.getValue());
        JsonArray arguments = new JsonArray();
        arguments.add(gson.toJsonTree(argument));
        message.add("arguments", arguments);
        return message;
    }

    private void send(Connection connection, JsonObject message) {
        if (!connection.isConnected()) {
            return;
        }
        try {
            connection.getRemote().sendString(message + RECORD_SEPARATOR);
        } catch (IOException e) {
            connection.getSession().close();
        }
    }

    private static class Device {
        final String secret;
        final Integer userId;

        Device(String secret, Integer userId) {
            this.secret = secret;
            this.userId = userId;
        }
    }

    private static class Ringing {
        final Connection caller;
        final LoginResponse.Data.PendingCall incomingCall;

        Ringing(Connection caller, LoginResponse.Data.PendingCall incomingCall) {
            this.caller = caller;
            this.incomingCall = incomingCall;
        }
    }

    private class Connection extends WebSocketAdapter {
        String deviceId;
        Integer userId;
        Connection peer;

        @Override
        public void onWebSocketText(String text) {
            for (String record : text.split(RECORD_SEPARATOR)) {
                if (!record.isEmpty()) {
                    receive(this, record);
                }
            }
        }

        /** The client sends its records as binary frames of UTF-8 text */
        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int length) {
            onWebSocketText(new String(payload, offset, length, StandardCharsets.UTF_8));
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (SignalingHub.this) {
                connections.remove(this);
            }
            super.onWebSocketClose(statusCode, reason);
        }
    }
}
