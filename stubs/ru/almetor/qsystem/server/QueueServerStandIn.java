/*
 * Stand-in for the queue server (not available here): serves the tree of questions and answers
 * from a JSON file as it stands and prints every answer that it gets.
 * Usage: QueueServerStandIn <port> <tree.json>; it listens on the loopback address.
 */
package ru.almetor.qsystem.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class QueueServerStandIn {

    public static void main(String[] args) throws IOException {
        final JsonElement tree = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Serving " + args[1] + " on " + server.getLocalSocketAddress());
        serve(server, tree, System.out);
    }

    /**
     * Answers one request a connection until the socket is closed.
     */
    public static void serve(ServerSocket server, JsonElement tree, PrintStream log) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                final PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                JsonObject answer;
                try {
                    answer = answer(JsonParser.parseString(in.readLine()).getAsJsonObject(), tree, log);
                } catch (JsonParseException | IllegalStateException | NullPointerException ex) {
                    answer = error("bad request: " + ex);
                }
                out.println(answer);
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    log.println("connection failed: " + ex);
                }
            }
        }
    }

    private static JsonObject answer(JsonObject request, JsonElement tree, PrintStream log) {
        final JsonObject answer = new JsonObject();
        switch (request.get("task").getAsString()) {
            case "get_responses":
                answer.add("result", tree);
                return answer;
            case "set_response_answer":
                final JsonObject item = find(tree.getAsJsonObject(), request.get("response_id"));
                if (item == null) {
                    return error("no response " + request.get("response_id"));
                }
                log.println("answer: item " + item.get("id") + " " + item.get("text") + ", user " + request.get("user_id")
                        + ", comment " + request.get("comment"));
                answer.addProperty("result", "ok");
                return answer;
            default:
                return error("unknown task " + request.get("task"));
        }
    }

    private static JsonObject find(JsonObject node, JsonElement id) {
        if (id.equals(node.get("id"))) {
            return node;
        }
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                final JsonObject found = find(child.getAsJsonObject(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }
}
