/*
 * Stand-in for the payments service, a billing service that is not rebuilt: it registers devices
 * and serves the payment agreement. It answers unpaid: no call from the app settles anything.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

public class PaymentsServer extends HttpStub {
	public static final String BASE = "/api/v1/";

	private final int port;

	public PaymentsServer(int port) throws IOException {
		super(port, BASE);
		this.port = port;
	}

	@Override
	protected synchronized Response handle(Request request) {
		String first = request.path.isEmpty() ? "" : request.path.get(0);
		if (request.method.equals("POST") && first.equals("registration")) return registration(request);
		if (request.method.equals("GET") && first.equals("eula")) {
			return Response.text(200, "text/html", "<h3>Договор оплаты</h3><p>Оплата билетов со счёта телефона или банковской картой.</p>");
		}
		return null;
	}

	private Response registration(Request request) {
		JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
		JsonObject answer = new JsonObject();
		answer.addProperty("eula", "http://127.0.0.1:" + port + BASE + "eula");
		JsonObject city = new JsonObject();
		city.add("id", body.get("city"));
		JsonObject nearest = new JsonObject();
		nearest.add("city", city);
		answer.add("nearestCity", nearest);
		Response response = Response.json(200, answer);
		response.headers.put("Set-Cookie", "payments=" + UUID.randomUUID() + "; Path=/");
		return response;
	}
}
