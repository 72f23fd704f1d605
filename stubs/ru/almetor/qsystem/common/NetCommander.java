/*
 * Stand-in for the queue client library (not available here): asks the queue server over TCP,
 * one connection a request, one JSON line each way. The server's stand-in is
 * ru.almetor.qsystem.server.QueueServerStandIn.
 */
package ru.almetor.qsystem.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ru.almetor.qsystem.common.exceptions.QException;
import ru.almetor.qsystem.common.model.INetProperty;
import ru.almetor.qsystem.server.model.response.QRespItem;

public final class NetCommander {

    private static final int TIMEOUT_MS = 5000;

    private NetCommander() {
    }

    /**
     * The root of the server's tree of questions and answers.
     */
    public static QRespItem getResporseList(INetProperty netProperty) throws QException {
        final JsonObject request = new JsonObject();
        request.addProperty("task", "get_responses");
        return new Gson().fromJson(send(netProperty, request), QRespItem.class);
    }

    /**
     * Sends a customer's answer, with the comment in its data. The stand-in server needs none of
     * serviceId, customerId and clientData.
     */
    public static void setResponseAnswer(INetProperty netProperty, QRespItem resp, Long userId,
                                         Long serviceId, Long customerId, String clientData) throws QException {
        final JsonObject request = new JsonObject();
        request.addProperty("task", "set_response_answer");
        request.addProperty("response_id", resp.getId());
        request.addProperty("user_id", userId);
        request.addProperty("comment", resp.data);
        send(netProperty, request);
    }

    private static JsonElement send(INetProperty netProperty, JsonObject request) throws QException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(netProperty.getAddress(), netProperty.getPort()), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(request + "\n");
            out.flush();
            final String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) {
                throw new QException("The server closed the connection without an answer");
            }
            final JsonObject answer = JsonParser.parseString(line).getAsJsonObject();
            if (answer.has("error")) {
                throw new QException(answer.get("error").getAsString());
            }
            return answer.get("result");
        } catch (IOException | JsonParseException | IllegalStateException ex) {
            throw new QException(ex);
        }
    }
}
