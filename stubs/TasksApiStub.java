/*
 * Stand-in for the Google Tasks API v1 server (not reachable here). It serves, in memory, the
 * calls ValvoVo makes under <root>/tasks/v1/: task lists list/get/insert/update/delete and tasks
 * list/insert/update/delete/move. Requests must carry the bearer token it was given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TasksApiStub implements HttpHandler {

    /**
     * Every page holds at most 20 items here and any maxResults in the query is ignored, while the
     * real Tasks API takes maxResults as the page size.
     */
    private static final int PAGE_SIZE = 20;

    /** List id to list resource, and list id to its tasks (task id to task resource). */
    public final Map<String, JSONObject> lists = new LinkedHashMap<>();
    public final Map<String, Map<String, JSONObject>> tasks = new LinkedHashMap<>();
    private final String token;

    public TasksApiStub(String token) {
        this.token = token;
    }

    /** Loads lists and tasks in the Takeout shape: {"items":[{"title", "items":[task...]}]}. */
    public synchronized void load(JSONObject data) {
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject list = insertList(new JSONObject().put("title", items.getJSONObject(i).getString("title")));
            JSONArray listTasks = items.getJSONObject(i).optJSONArray("items");
            for (int j = 0; listTasks != null && j < listTasks.length(); j++) {
                JSONObject task = new JSONObject(listTasks.getJSONObject(j).toString());
                if (!task.has("id")) {
                    task.put("id", newId());
                }
                store(list.getString("id"), task);
            }
        }
    }

    /** The task with this title in any list, or null. */
    public synchronized JSONObject findTask(String title) {
        for (Map<String, JSONObject> listTasks : tasks.values()) {
            for (JSONObject task : listTasks.values()) {
                if (title.equals(task.optString("title"))) {
                    return task;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "Invalid Credentials");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().replaceFirst("^.*?/tasks/v1/", "").split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            JSONObject body = method.equals("POST") || method.equals("PUT") ? body(exchange) : null;

            if (path.length >= 3 && path[0].equals("users") && path[2].equals("lists")) {
                if (path.length == 3 && method.equals("GET")) {
                    send(exchange, 200, page("tasks#taskLists", new ArrayList<>(lists.values()), query));
                } else if (path.length == 3 && method.equals("POST")) {
                    send(exchange, 200, insertList(body));
                } else if (path.length == 4 && lists.containsKey(path[3])) {
                    JSONObject list = lists.get(path[3]);
                    if (method.equals("GET")) {
                        send(exchange, 200, list);
                    } else if (method.equals("PUT")) {
                        list.put("title", body.optString("title")).put("updated", now());
                        send(exchange, 200, list);
                    } else if (method.equals("DELETE")) {
                        lists.remove(path[3]);
                        tasks.remove(path[3]);
                        send(exchange, 204, null);
                    } else {
                        error(exchange, 404, "Not Found");
                    }
                } else {
                    error(exchange, 404, "Not Found");
                }
            } else if (path.length >= 3 && path[0].equals("lists") && path[2].equals("tasks") && lists.containsKey(path[1])) {
                Map<String, JSONObject> listTasks = tasks.get(path[1]);
                JSONObject task = path.length >= 4 ? listTasks.get(path[3]) : null;
                if (path.length == 3 && method.equals("GET")) {
                    List<JSONObject> shown = new ArrayList<>();
                    for (JSONObject t : listTasks.values()) {
                        // Only showDeleted and showHidden filter here; showCompleted, the due and
                        // completed date bounds and updatedMin are ignored, so completed tasks are
                        // listed even with showCompleted=false, unlike the real API, which applies
                        // them.
                        if ((!t.optBoolean("deleted") || "true".equals(query.get("showDeleted")))
                                && (!t.optBoolean("hidden") || "true".equals(query.get("showHidden")))) {
                            shown.add(t);
                        }
                    }
                    send(exchange, 200, page("tasks#tasks", shown, query));
                } else if (path.length == 3 && method.equals("POST")) {
                    // The previous query parameter is ignored, so a new task is always stored
                    // last, while the real API places it right after that sibling.
                    body.remove("parent");
                    if (query.get("parent") != null) {
                        body.put("parent", query.get("parent"));
                    }
                    body.put("id", newId());
                    send(exchange, 200, store(path[1], body));
                } else if (task == null) {
                    error(exchange, 404, "Not Found");
                } else if (path.length == 4 && method.equals("PUT")) {
                    body.put("id", task.getString("id"));
                    body.remove("parent");
                    if (task.has("parent")) {
                        body.put("parent", task.get("parent"));
                    }
                    send(exchange, 200, store(path[1], body));
                } else if (path.length == 4 && method.equals("DELETE")) {
                    task.put("deleted", true).put("updated", now());
                    send(exchange, 204, null);
                } else if (path.length == 5 && path[4].equals("move") && method.equals("POST")) {
                    // Move here only swaps the parent and leaves the order as it was; the real API
                    // also takes previous and repositions the task among its siblings.
                    task.remove("parent");
                    if (query.get("parent") != null) {
                        task.put("parent", query.get("parent"));
                    }
                    send(exchange, 200, task.put("updated", now()));
                } else {
                    error(exchange, 404, "Not Found");
                }
            } else {
                error(exchange, 404, "Not Found");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private JSONObject insertList(JSONObject body) {
        String id = newId();
        JSONObject list = new JSONObject().put("kind", "tasks#taskList").put("id", id)
                .put("title", body.optString("title")).put("updated", now());
        lists.put(id, list);
        tasks.put(id, new LinkedHashMap<>());
        return list;
    }

    /**
     * Stores the task as sent, with the server's fields; status "completed" gets a completed time,
     * and the due date keeps only its day, as midnight UTC, for the time is dropped.
     */
    private JSONObject store(String listId, JSONObject task) {
        task.put("kind", "tasks#task").put("updated", now());
        if (!task.optString("due").isEmpty()) {
            task.put("due", OffsetDateTime.parse(task.getString("due")).toInstant().toString().substring(0, 10) + "T00:00:00.000Z");
        }
        if (!task.has("status")) {
            task.put("status", "needsAction");
        }
        if (task.getString("status").equals("completed") && !task.has("completed")) {
            task.put("completed", now());
        } else if (task.getString("status").equals("needsAction")) {
            task.remove("completed");
        }
        tasks.get(listId).put(task.getString("id"), task);
        return task;
    }

    private JSONObject page(String kind, List<JSONObject> all, Map<String, String> query) {
        // Page tokens here are item offsets written as decimal strings, unlike the opaque tokens
        // of the real API.
        int from = query.get("pageToken") == null ? 0 : Integer.parseInt(query.get("pageToken"));
        JSONObject page = new JSONObject().put("kind", kind);
        // A page of tasks with none has no "items"; the list of task lists always has it.
        if (from < all.size() || kind.equals("tasks#taskLists")) {
            page.put("items", new JSONArray(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + PAGE_SIZE))));
        }
        if (from + PAGE_SIZE < all.size()) {
            page.put("nextPageToken", String.valueOf(from + PAGE_SIZE));
        }
        return page;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    private static String now() {
        return Instant.now().toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The client gzips request bodies. */
    private static JSONObject body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JSONObject detail = new JSONObject().put("domain", "global").put("reason", code == 401 ? "authError" : "notFound")
                .put("message", message);
        send(exchange, code, new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message).put("errors", new JSONArray().put(detail))));
    }

    static void send(HttpExchange exchange, int code, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body instanceof JSONObject ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
