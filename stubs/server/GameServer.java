// Stand-in for the game's servers (not rebuilt here): one small program on the JDK's HTTP server
// that answers the app's calls and prints what it got.
//   java stubs/server/GameServer.java [tasks.json] [port]      (port 8080 by default)
// - GET  /NYControl/servlet/DownloadFinish  the resource install's begin / finish callbacks
// - POST /NYControl/servlet/LoginLog        the login log's form fields
// - GET  /db_common/push/android/push       the push tasks of the tasks file whose taskId is above
//   the asked taskId, the cancellations above ctaskId, and cd. The tasks file is read at each
//   request: {"taskList":[{"taskId":1,"msg":"..","time":0,"type":0},..],"cancelList":[3],"cd":60000}
//   with one flat object per task.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	public static void main(String[] args) throws IOException {
		String tasksFile = args.length > 0 ? args[0] : null;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/NYControl/servlet/DownloadFinish", ex -> {
			System.out.println("DownloadFinish " + form(ex.getRequestURI().getRawQuery()));
			reply(ex, "ok");
		});
		server.createContext("/NYControl/servlet/LoginLog", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("LoginLog " + form(body));
			reply(ex, "ok");
		});
		server.createContext("/db_common/push/android/push", ex -> {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			System.out.println("push " + query);
			reply(ex, tasks(tasksFile, Long.parseLong(query.get("taskId")), Long.parseLong(query.get("ctaskId"))));
		});
		server.start();
		System.out.println("GameServer on http://127.0.0.1:" + port);
	}

	static String tasks(String file, long taskId, long cancelId) throws IOException {
		String json = file == null ? "" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		List<String> taskList = new ArrayList<>();
		Matcher list = Pattern.compile("\"taskList\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(json);
		if (list.find()) {
			Matcher task = Pattern.compile("\\{[^{}]*\\}").matcher(list.group(1));
			while (task.find()) {
				if (number(task.group(), "taskId") > taskId) {
					taskList.add(task.group());
				}
			}
		}
		List<String> cancelList = new ArrayList<>();
		Matcher cancels = Pattern.compile("\"cancelList\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
		if (cancels.find()) {
			for (String id : cancels.group(1).split(",")) {
				if (!id.isBlank() && Long.parseLong(id.trim()) > cancelId) {
					cancelList.add(id.trim());
				}
			}
		}
		long cd = number(json, "cd");
		return "{\"taskList\":[" + String.join(",", taskList) + "],\"cancelList\":[" + String.join(",", cancelList)
				+ "],\"cd\":" + cd + "}";
	}

	static long number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new TreeMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
