/*
 * Stand-in for the payments service, a billing service that is not rebuilt: device registration,
 * the payment agreement, service descriptions and transactions. It answers unpaid: a transaction
 * stays waiting (a card one with the address of its payment page in "extra") until the test's own
 * call to settle() makes it paid or failed; nothing the app sends can settle it.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PaymentsServer extends HttpStub {
	public static final String BASE = "/api/v1/";

	/** One transaction as the service holds it. */
	static class Transaction {
		int id;
		int paymentType;
		String price;
		String priceTotal;
		String payer;
		int status = 2;
		String statusText;
		String paymentDetails;
	}

	private final int port;
	private final Map<Integer, Transaction> transactions = new LinkedHashMap<Integer, Transaction>();
	private int nextId = 1;

	public PaymentsServer(int port) throws IOException {
		super(port, BASE);
		this.port = port;
	}

	/** The test's own call: the transaction is paid, or failed. */
	public synchronized void settle(int id, boolean paid) {
		Transaction transaction = transactions.get(id);
		transaction.status = paid ? 0 : -1;
		transaction.statusText = paid ? "Платёж проведён" : "Платёж отклонён";
		transaction.paymentDetails = (transaction.paymentType == 1 ? "Телефон " : "Карта ") + transaction.payer;
	}

	/** The newest transaction's id, 0 before any. */
	public synchronized int lastTransaction() {
		return nextId - 1;
	}

	@Override
	protected synchronized Response handle(Request request) {
		String first = request.path.isEmpty() ? "" : request.path.get(0);
		if (request.method.equals("POST") && first.equals("registration")) return registration(request);
		if (request.method.equals("POST") && first.equals("transactions") && request.path.size() == 1) return pay(request);
		if (!request.method.equals("GET")) return null;
		if (first.equals("eula")) {
			return Response.text(200, "text/html", "<h3>Договор оплаты</h3><p>Оплата билетов со счёта телефона или банковской картой.</p>");
		}
		if (first.equals("services") && request.path.size() == 2) {
			return request.path.get(1).equals("77") ? Response.json(200, service()) : null;
		}
		if (first.equals("transactions") && request.path.size() == 2) {
			Transaction transaction = transactions.get(Integer.parseInt(request.path.get(1)));
			return transaction == null ? null : Response.json(200, json(transaction));
		}
		return null;
	}

	@Override
	protected Response handleOther(Request request) {
		// The card payment page the app opens in the browser; paying on it is the bank's part.
		if (request.path.size() == 2 && request.path.get(0).equals("pay")) {
			return Response.text(200, "text/html", "<h3>Оплата картой</h3><p>Заказ " + request.path.get(1) + "</p>");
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

	/** The one service: cinema tickets, by phone or by card, each within its limits and with its fee. */
	private static JsonObject service() {
		JsonObject service = new JsonObject();
		service.addProperty("id", 77);
		service.addProperty("name", "Билеты в кино");
		service.addProperty("shortDescription", "Оплата забронированных билетов");
		service.addProperty("sumMin", 10);
		service.addProperty("sumMax", 15000);
		JsonArray methods = new JsonArray();
		methods.add(method(1, "Со счёта телефона", 10, 1000, 0, 3));
		methods.add(method(2, "Банковской картой", 100, 15000, 10, 1.5));
		service.add("paymentMethods", methods);
		return service;
	}

	private static JsonObject method(int type, String name, double min, double max, double feeAmount, double feePercent) {
		JsonObject method = new JsonObject();
		method.addProperty("paymentType", type);
		method.addProperty("name", name);
		method.addProperty("min", min);
		method.addProperty("max", max);
		method.addProperty("feeAmount", feeAmount);
		method.addProperty("feePercent", feePercent);
		return method;
	}

	private Response pay(Request request) {
		JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
		if (!body.has("service_id") || body.get("service_id").getAsInt() != 77) return refused("Неизвестная услуга");
		JsonObject paymentMethod = body.getAsJsonObject("payment_method");
		int type = Integer.parseInt(paymentMethod.get("payment_type").getAsString());
		JsonObject method = null;
		for (JsonElement element : service().getAsJsonArray("paymentMethods")) {
			if (element.getAsJsonObject().get("paymentType").getAsInt() == type) method = element.getAsJsonObject();
		}
		if (method == null) return refused("Способ оплаты недоступен");
		double sum = -1;
		for (JsonElement field : body.getAsJsonArray("fields")) {
			if (field.getAsJsonObject().get("field").getAsString().equals("Summ")) sum = Double.parseDouble(field.getAsJsonObject().get("value").getAsString());
		}
		if (sum < method.get("min").getAsDouble() || sum > method.get("max").getAsDouble()) return refused("Сумма вне пределов способа оплаты");
		String payer = "";
		if (type == 1) {
			for (JsonElement attribute : paymentMethod.getAsJsonArray("attributes")) {
				JsonObject item = attribute.getAsJsonObject();
				if (item.has("attribute") && item.get("attribute").getAsString().equals("phonenumber")) payer = item.get("value").getAsString();
			}
			if (!payer.matches("\\d{10}")) return refused("Неверный номер телефона");
		}
		Transaction transaction = new Transaction();
		transaction.id = nextId++;
		transaction.paymentType = type;
		double fee = Math.round((sum * method.get("feePercent").getAsDouble() / 100 + method.get("feeAmount").getAsDouble()) * 100) / 100.0;
		transaction.price = money(sum);
		transaction.priceTotal = money(sum + fee);
		transaction.payer = type == 1 ? payer : "**** " + String.format("%04d", transaction.id);
		transaction.statusText = type == 1 ? "Подтвердите оплату в SMS" : "Ожидание оплаты картой";
		transactions.put(transaction.id, transaction);
		return Response.json(200, json(transaction));
	}

	private JsonObject json(Transaction transaction) {
		JsonObject answer = new JsonObject();
		answer.addProperty("id", String.valueOf(transaction.id));
		answer.addProperty("status", transaction.status);
		answer.addProperty("statusText", transaction.statusText);
		answer.addProperty("status_text", transaction.statusText);
		answer.addProperty("price", transaction.price);
		answer.addProperty("priceTotal", transaction.priceTotal);
		answer.addProperty("paymentDetails", transaction.paymentDetails);
		if (transaction.paymentType == 2) {
			answer.addProperty("extra", "http://127.0.0.1:" + port + "/pay/" + transaction.id);
		} else {
			answer.add("extra", JsonNull.INSTANCE);
		}
		return answer;
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static Response refused(String text) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", 1);
		answer.addProperty("statusText", text);
		answer.addProperty("status_text", text);
		return Response.json(200, answer);
	}
}
