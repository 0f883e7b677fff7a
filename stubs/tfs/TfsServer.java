/*
 * Stand-in for Team Foundation Server's test REST API (api-version 5.0), the calls that
 * com.obrotec.TestCaseDetails makes: a suite's test points, new runs and their results, result
 * updates (PATCH, or POST with X-HTTP-Method-Override) and attachments, kept in memory.
 * Sign-in is not rebuilt: a request without Authorization gets the Basic challenge, any credentials pass.
 * java -cp target/mtmParser.jar stubs/tfs/TfsServer.java <port> <plans.json> <attachments folder>
 */
package tfs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TfsServer implements HttpHandler {
	private static final Pattern POINTS = Pattern.compile("(?i).*/_apis/test/Plans/(\\d+)/Suites/(\\d+)/points");
	private static final Pattern RUNS = Pattern.compile("(?i).*/_apis/test/runs");
	private static final Pattern RESULTS = Pattern.compile("(?i).*/_apis/test/Runs/(\\d+)/results");
	private static final Pattern ATTACHMENTS = Pattern.compile("(?i).*/_apis/test/Runs/(\\d+)/Results/(\\d+)/attachments");

	private final Map<String, JSONArray> suitePoints = new HashMap<String, JSONArray>();
	private final Map<String, JSONObject> testCaseOfPoint = new HashMap<String, JSONObject>();
	public final Map<Long, JSONArray> runResults = new HashMap<Long, JSONArray>();
	private final String attachmentsFolder;
	private long lastAttachmentId = 0;
	public HttpServer server;

	@SuppressWarnings("unchecked")
	public TfsServer(String plansFile, String attachmentsFolder) throws IOException, ParseException {
		this.attachmentsFolder = attachmentsFolder;
		JSONObject plans = (JSONObject) new JSONParser().parse(new FileReader(plansFile));
		for (Object planId : plans.keySet()) {
			JSONObject suites = (JSONObject) plans.get(planId);
			for (Object suiteId : suites.keySet()) {
				JSONArray points = new JSONArray();
				for (Object testCaseId : (JSONArray) suites.get(suiteId)) {
					JSONObject testCase = new JSONObject();
					testCase.put("id", testCaseId.toString());
					JSONObject point = new JSONObject();
					point.put("id", testCaseOfPoint.size() + 1);
					point.put("testCase", testCase);
					testCaseOfPoint.put(point.get("id").toString(), testCase);
					points.add(point);
				}
				suitePoints.put(planId + "/" + suiteId, points);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject list(JSONArray value) {
		JSONObject answer = new JSONObject();
		answer.put("count", value.size());
		answer.put("value", value);
		return answer;
	}

	@SuppressWarnings("unchecked")
	private Object answer(String method, String path, Object body) throws IOException {
		Matcher matcher;
		if ((matcher = POINTS.matcher(path)).matches() && "GET".equals(method)) {
			return list(suitePoints.getOrDefault(matcher.group(1) + "/" + matcher.group(2), new JSONArray()));
		}
		if (RUNS.matcher(path).matches() && "POST".equals(method)) {
			JSONObject run = new JSONObject();
			run.put("id", (long) runResults.size() + 1);
			run.put("name", ((JSONObject) body).get("name"));
			JSONArray results = new JSONArray();
			for (Object pointId : (JSONArray) ((JSONObject) body).get("pointIds")) {
				JSONObject testPoint = new JSONObject();
				testPoint.put("id", pointId.toString());
				JSONObject result = new JSONObject();
				result.put("id", 100000L + results.size());
				result.put("testPoint", testPoint);
				result.put("testCase", testCaseOfPoint.get(pointId.toString()));
				result.put("outcome", "Unspecified");
				result.put("state", "Pending");
				results.add(result);
			}
			runResults.put((Long) run.get("id"), results);
			return run;
		}
		if ((matcher = RESULTS.matcher(path)).matches() && runResults.containsKey(Long.valueOf(matcher.group(1)))) {
			JSONArray results = runResults.get(Long.valueOf(matcher.group(1)));
			if ("PATCH".equals(method)) {
				for (Object update : (JSONArray) body) {
					for (Object result : results) {
						if (((JSONObject) result).get("id").equals(((JSONObject) update).get("id"))) {
							((JSONObject) result).putAll((JSONObject) update);
						}
					}
				}
			}
			// A POST to a known run's results answers 404 in this stub, unlike TFS, where that
			// call adds results to the run.
			return "GET".equals(method) || "PATCH".equals(method) ? list(results) : null;
		}
		if ((matcher = ATTACHMENTS.matcher(path)).matches() && "POST".equals(method)) {
			JSONObject attachment = (JSONObject) body;
			File file = new File(attachmentsFolder, matcher.group(1) + "-" + matcher.group(2) + "-" + attachment.get("fileName"));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), Base64.getDecoder().decode((String) attachment.get("stream")));
			JSONObject answer = new JSONObject();
			answer.put("id", ++lastAttachmentId);
			answer.put("url", path + "/" + lastAttachmentId);
			return answer;
		}
		return null;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		method = method == null ? exchange.getRequestMethod() : method;
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String user = authorization == null ? "-"
				: new String(Base64.getDecoder().decode(authorization.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).split(":")[0];
		System.out.println(method + " " + path + " " + user);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object answer = null;
		if (authorization == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tfs\"");
		} else {
			answer = answer(method, path, JSONValue.parse(body));
		}
		byte[] bytes = answer == null ? new byte[0] : JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(authorization == null ? 401 : answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static TfsServer start(int port, String plansFile, String attachmentsFolder) throws IOException, ParseException {
		TfsServer tfs = new TfsServer(plansFile, attachmentsFolder);
		tfs.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		tfs.server.createContext("/", tfs);
		tfs.server.start();
		System.out.println("TFS stand-in listening on http://localhost:" + port);
		return tfs;
	}

	public static void main(String[] args) throws IOException, ParseException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

}
