/*
 * Replacement for the cinema service, the backend that cannot be had: cities, metro stations,
 * cinemas, films, showings, hall schemes and reservations, computed from the data file
 * stubs/cinema-data.json (showings are given as day offsets from today). Images are generated
 * placeholders and the trailer is the small file stubs/trailer.mp4.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the whole catalogue from one JSON object: the constructor expands every session entry
 * into one Showing per pair of day and time, numbered from 1 in that order, and those ids are what
 * the schedule, hall-scheme and reservation paths look up later. handle picks a branch by method
 * and path segments below BASE and gives null for anything it does not match, while handleOther
 * serves the generated images and the trailer file outside that base. Reservations live only in
 * the in-memory map, keyed by a counter that starts at 1. A seat counts as taken for a showing
 * while it sits in any reservation of that showing that is not cancelled, and both the hall scheme
 * and new reservations check against that list. handle and reservationState are synchronized, so a
 * reservation and a state check from outside never interleave on that shared map and counter.
 */
public class CinemaServer extends HttpStub {
	public static final String BASE = "/api/v1/";

	/** One showing: a film in a hall on a day at a time. */
	static class Showing {
		int id;
		JsonObject film;
		JsonObject cinema;
		JsonObject hall;
		int day;
		String time;
		boolean sale;
		boolean is3d;
		boolean isImax;
		JsonObject prices;
	}

	/** A seat of a hall as the scheme lists it. */
	static class Seat {
		int id;
		int sectionId;
		String sectionName;
		String category;
		String row;
		String number;
	}

	/** A reservation held by the service. */
	static class Reservation {
		int id;
		Showing showing;
		List<Seat> seats = new ArrayList<Seat>();
		String phone;
		String email;
		String reservationStatus = "reserved";
		String paymentStatus = "new";
		String transactionId;
		int price;
	}

	private final int port;
	private final JsonObject data;
	private final Path trailer;
	private final List<Showing> showings = new ArrayList<Showing>();
	private final Map<Integer, Reservation> reservations = new LinkedHashMap<Integer, Reservation>();
	private int nextReservationId = 1;

	public CinemaServer(int port, Path dataFile) throws IOException {
		this(port, JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject(), dataFile.resolveSibling("trailer.mp4"));
	}

	public CinemaServer(int port, JsonObject data, Path trailer) throws IOException {
		super(port, BASE);
		this.port = port;
		this.data = data;
		this.trailer = trailer;
		int id = 1;
		for (JsonElement element : data.getAsJsonArray("sessions")) {
			JsonObject session = element.getAsJsonObject();
			JsonObject cinema = byId(data.getAsJsonArray("cinemas"), session.get("cinema").getAsInt());
			for (JsonElement day : session.getAsJsonArray("days")) {
				for (JsonElement time : session.getAsJsonArray("times")) {
					Showing showing = new Showing();
					showing.id = id++;
					showing.film = byId(data.getAsJsonArray("films"), session.get("film").getAsInt());
					showing.cinema = cinema;
					showing.hall = byId(cinema.getAsJsonArray("halls"), session.get("hall").getAsInt());
					showing.day = day.getAsInt();
					showing.time = time.getAsString();
					showing.sale = session.get("sale").getAsBoolean();
					showing.is3d = session.get("is3d").getAsBoolean();
					showing.isImax = session.get("isImax").getAsBoolean();
					showing.prices = session.getAsJsonObject("prices");
					showings.add(showing);
				}
			}
		}
	}

	/** The reservation's states as the service holds them, for checks from outside. */
	public synchronized String[] reservationState(int id) {
		Reservation reservation = reservations.get(id);
		return reservation == null ? null : new String[] { reservation.reservationStatus, reservation.paymentStatus };
	}

	@Override
	protected synchronized Response handle(Request request) throws Exception {
		List<String> path = request.path;
		String first = path.isEmpty() ? "" : path.get(0);
		if (request.method.equals("POST") && path.size() == 1 && first.equals("registration")) return registration(request);
		if (request.method.equals("POST") && path.size() == 1 && first.equals("reservation")) return reserve(request);
		if (first.equals("reservation") && path.size() == 2) return reservation(request, Integer.parseInt(path.get(1)));
		if (!request.method.equals("GET")) return null;
		if (path.size() == 1 && first.equals("eula")) return Response.text(200, "text/html", data.get("license").getAsString());
		if (path.size() == 1 && first.equals("cities")) return Response.json(200, cities());
		if (path.size() == 3 && first.equals("cities") && path.get(2).equals("subway")) return Response.json(200, subway(Integer.parseInt(path.get(1))));
		if (first.equals("movies")) return movies(request);
		if (first.equals("cinemas")) return cinemas(request);
		if (first.equals("schedules") && path.size() >= 2) return schedule(request);
		return null;
	}

	@Override
	protected Response handleOther(Request request) throws Exception {
		if (request.path.size() < 2) return null;
		String name = request.path.get(request.path.size() - 1);
		if (request.path.get(0).equals("images") && request.path.size() == 5) {
			String[] size = request.path.get(1).split("x");
			int width = Math.min(256, Integer.parseInt(size[0]));
			int height = Math.min(256, Integer.parseInt(size[1]));
			return new Response(200, "image/png", placeholder(width, height, name.hashCode()));
		}
		if (request.path.get(0).equals("trailers") && request.path.size() == 4 && trailerOf(name) != null) {
			return new Response(200, "video/mp4", Files.readAllBytes(trailer));
		}
		return null;
	}

	// ---- registration and cities

	private Response registration(Request request) {
		JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
		JsonObject city = null;
		int cityId = body.has("city") ? body.get("city").getAsInt() : 0;
		if (cityId > 0) city = byId(data.getAsJsonArray("cities"), cityId);
		if (city == null) city = nearestCity(body.get("location"));
		JsonObject answer = new JsonObject();
		answer.addProperty("eula", "http://127.0.0.1:" + port + BASE + "eula");
		JsonObject nearest = new JsonObject();
		JsonObject nearestCity = new JsonObject();
		nearestCity.add("id", city.get("id"));
		nearestCity.add("name", city.get("name"));
		nearest.add("city", nearestCity);
		answer.add("nearestCity", nearest);
		answer.add("supportPhone", data.get("supportPhone"));
		JsonObject app = data.getAsJsonObject("app");
		int appVer = body.has("appVer") ? body.get("appVer").getAsInt() : 0;
		if (appVer < app.get("version").getAsInt()) {
			JsonObject upgrade = new JsonObject();
			upgrade.add("version", app.get("version"));
			upgrade.add("mandatory", app.get("mandatory"));
			answer.add("upgrade", upgrade);
		} else {
			answer.add("upgrade", JsonNull.INSTANCE);
		}
		Response response = Response.json(200, answer);
		response.headers.put("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
		return response;
	}

	/** The city nearest the sent location; the first city when none was sent. */
	private JsonObject nearestCity(JsonElement location) {
		JsonArray cities = data.getAsJsonArray("cities");
		Double latitude = number(location, "latitude");
		Double longitude = number(location, "longitude");
		JsonObject best = cities.get(0).getAsJsonObject();
		if (latitude == null || longitude == null) return best;
		double bestDistance = Double.MAX_VALUE;
		for (JsonElement element : cities) {
			JsonObject city = element.getAsJsonObject();
			double distance = distance(latitude, longitude, city.get("latitude").getAsDouble(), city.get("longitude").getAsDouble());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = city;
			}
		}
		return best;
	}

	private JsonArray cities() {
		JsonArray result = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("cities")) {
			JsonObject city = new JsonObject();
			city.add("id", element.getAsJsonObject().get("id"));
			city.add("name", element.getAsJsonObject().get("name"));
			result.add(city);
		}
		return result;
	}

	private JsonArray subway(int cityId) {
		JsonArray result = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("subway")) {
			JsonObject station = element.getAsJsonObject();
			if (station.get("city").getAsInt() != cityId) continue;
			JsonObject item = new JsonObject();
			item.add("id", station.get("id"));
			item.add("name", station.get("name"));
			item.add("line", station.get("line"));
			result.add(item);
		}
		return result;
	}

	// ---- films

	private Response movies(Request request) throws Exception {
		List<String> path = request.path;
		if (path.size() == 1) {
			Integer city = intParam(request, "city");
			String search = request.param("search");
			List<JsonObject> films = new ArrayList<JsonObject>();
			Map<Integer, Integer> showcount = new LinkedHashMap<Integer, Integer>();
			for (Showing showing : showings) {
				if (city != null && showing.cinema.get("city").getAsInt() != city) continue;
				showcount.merge(showing.film.get("id").getAsInt(), 1, Integer::sum);
			}
			for (JsonElement element : data.getAsJsonArray("films")) {
				JsonObject film = element.getAsJsonObject();
				if (!showcount.containsKey(film.get("id").getAsInt())) continue;
				if (search != null && !contains(film.get("title").getAsString(), search)) continue;
				films.add(film);
			}
			String sort = request.param("sort");
			if ("rating".equals(sort)) {
				films.sort(Comparator.comparingInt((JsonObject f) -> -f.get("rating").getAsInt()));
			} else if ("name".equals(sort)) {
				films.sort(Comparator.comparing((JsonObject f) -> f.get("title").getAsString()));
			} else if ("showcount".equals(sort)) {
				films.sort(Comparator.comparingInt((JsonObject f) -> -showcount.get(f.get("id").getAsInt())));
			}
			JsonArray result = new JsonArray();
			for (JsonObject film : page(films, request)) result.add(film(film, false));
			return Response.json(200, result);
		}
		JsonObject film = byId(data.getAsJsonArray("films"), Integer.parseInt(path.get(1)));
		if (film == null) return notFound();
		if (path.size() == 2) return Response.json(200, film(film, true));
		if (path.size() == 3 && path.get(2).equals("schedules")) {
			Integer city = intParam(request, "city");
			int day = day(request);
			Map<Integer, JsonObject> rows = new LinkedHashMap<Integer, JsonObject>();
			for (Showing showing : showings) {
				if (showing.film != film || showing.day != day) continue;
				if (city != null && showing.cinema.get("city").getAsInt() != city) continue;
				JsonObject row = rows.get(showing.cinema.get("id").getAsInt());
				if (row == null) {
					row = new JsonObject();
					row.add("cinema", cinema(showing.cinema, request));
					row.add("address", showing.cinema.get("address"));
					row.add("schedules", new JsonArray());
					rows.put(showing.cinema.get("id").getAsInt(), row);
				}
				row.getAsJsonArray("schedules").add(scheduleCell(showing));
			}
			List<JsonObject> list = new ArrayList<JsonObject>(rows.values());
			sortCinemas(list, request, row -> row.getAsJsonObject("cinema"));
			JsonArray result = new JsonArray();
			list.forEach(result::add);
			return Response.json(200, result);
		}
		return null;
	}

	private JsonObject film(JsonObject film, boolean details) {
		JsonObject result = new JsonObject();
		for (String key : new String[] { "id", "title", "genres", "countries", "productionYear", "duration", "poster" }) {
			result.add(key, film.get(key));
		}
		JsonObject rating = new JsonObject();
		rating.add("rating", film.get("rating"));
		rating.add("ratingCount", film.get("ratingCount"));
		result.add("rating", rating);
		if (details) {
			for (String key : new String[] { "producers", "actors", "directors", "companies", "budget", "annotationFull", "images" }) {
				result.add(key, film.get(key));
			}
			JsonArray trailers = new JsonArray();
			if (!film.get("trailer").isJsonNull()) {
				JsonObject file = new JsonObject();
				file.add("filename", film.get("trailer"));
				// The same file in two formats: the full-size one first, then the mobile one.
				JsonObject full = new JsonObject();
				full.add("hd_mp4", file);
				trailers.add(full);
				JsonObject trailer = new JsonObject();
				trailer.add("mobile_mp4", file);
				trailers.add(trailer);
			}
			result.add("trailers", trailers);
		}
		return result;
	}

	private JsonObject trailerOf(String filename) {
		for (JsonElement element : data.getAsJsonArray("films")) {
			JsonElement trailer = element.getAsJsonObject().get("trailer");
			if (!trailer.isJsonNull() && trailer.getAsString().equals(filename)) return element.getAsJsonObject();
		}
		return null;
	}

	// ---- cinemas

	private Response cinemas(Request request) throws Exception {
		List<String> path = request.path;
		if (path.size() == 1 || (path.size() == 2 && path.get(1).equals("geo"))) {
			Integer city = intParam(request, "city");
			Integer station = intParam(request, "subwayFilter");
			boolean onSale = "1".equals(request.param("isSale"));
			String search = request.param("search");
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement element : data.getAsJsonArray("cinemas")) {
				JsonObject cinema = element.getAsJsonObject();
				if (city != null && cinema.get("city").getAsInt() != city) continue;
				if (station != null && !cinema.getAsJsonArray("subway").contains(new com.google.gson.JsonPrimitive(station))) continue;
				if (onSale && !hasSale(cinema)) continue;
				if (search != null && !contains(cinema.get("title").getAsString(), search)) continue;
				list.add(cinema(cinema, request));
			}
			sortCinemas(list, request, c -> c);
			JsonArray result = new JsonArray();
			if (path.size() == 2) {
				for (JsonObject cinema : list) {
					JsonObject point = new JsonObject();
					point.add("id", cinema.get("id"));
					point.add("title", cinema.get("title"));
					point.add("latitude", cinema.getAsJsonObject("location").get("latitude"));
					point.add("longitude", cinema.getAsJsonObject("location").get("longitude"));
					result.add(point);
				}
			} else {
				page(list, request).forEach(result::add);
			}
			return Response.json(200, result);
		}
		JsonObject cinema = byId(data.getAsJsonArray("cinemas"), Integer.parseInt(path.get(1)));
		if (cinema == null) return notFound();
		if (path.size() == 2) return Response.json(200, cinema(cinema, request));
		if (path.size() == 3 && path.get(2).equals("schedules")) {
			int day = day(request);
			Map<Integer, JsonObject> rows = new LinkedHashMap<Integer, JsonObject>();
			for (Showing showing : showings) {
				if (showing.cinema != cinema || showing.day != day) continue;
				JsonObject row = rows.get(showing.film.get("id").getAsInt());
				if (row == null) {
					row = new JsonObject();
					row.add("movie", film(showing.film, false));
					row.add("cinema", cinema(cinema, request));
					row.add("schedules", new JsonArray());
					rows.put(showing.film.get("id").getAsInt(), row);
				}
				row.getAsJsonArray("schedules").add(scheduleCell(showing));
			}
			List<JsonObject> list = new ArrayList<JsonObject>(rows.values());
			if ("name".equals(request.param("sort"))) {
				list.sort(Comparator.comparing((JsonObject r) -> r.getAsJsonObject("movie").get("title").getAsString()));
			}
			JsonArray result = new JsonArray();
			list.forEach(result::add);
			return Response.json(200, result);
		}
		return null;
	}

	private boolean hasSale(JsonObject cinema) {
		for (Showing showing : showings) {
			if (showing.cinema == cinema && showing.sale) return true;
		}
		return false;
	}

	/** The cinema as lists and details give it; distance in metres from the sent position. */
	private JsonObject cinema(JsonObject cinema, Request request) {
		JsonObject result = new JsonObject();
		for (String key : new String[] { "id", "title", "address", "description", "phones", "website", "photos" }) {
			result.add(key, cinema.get(key));
		}
		JsonObject location = new JsonObject();
		location.add("latitude", cinema.get("latitude"));
		location.add("longitude", cinema.get("longitude"));
		result.add("location", location);
		Double latitude = doubleParam(request, "latitude");
		Double longitude = doubleParam(request, "longitude");
		if (latitude != null && longitude != null) {
			result.addProperty("distance", Math.round(distance(latitude, longitude, cinema.get("latitude").getAsDouble(), cinema.get("longitude").getAsDouble())));
		} else {
			result.add("distance", JsonNull.INSTANCE);
		}
		return result;
	}

	private void sortCinemas(List<JsonObject> list, Request request, java.util.function.Function<JsonObject, JsonObject> cinemaOf) {
		String sort = request.param("sort");
		if ("distance".equals(sort)) {
			list.sort(Comparator.comparingDouble((JsonObject r) -> {
				JsonElement distance = cinemaOf.apply(r).get("distance");
				return distance.isJsonNull() ? Double.MAX_VALUE : distance.getAsDouble();
			}));
		} else if ("name".equals(sort)) {
			list.sort(Comparator.comparing((JsonObject r) -> cinemaOf.apply(r).get("title").getAsString()));
		}
	}

	// ---- showings and halls

	private JsonObject scheduleCell(Showing showing) {
		JsonObject cell = new JsonObject();
		cell.addProperty("id", showing.id);
		cell.addProperty("time", showing.time);
		cell.addProperty("is3d", showing.is3d);
		cell.addProperty("isImax", showing.isImax);
		cell.addProperty("isSaleAllowed", showing.sale);
		return cell;
	}

	private Showing showing(int id) {
		for (Showing showing : showings) {
			if (showing.id == id) return showing;
		}
		return null;
	}

	private Response schedule(Request request) {
		List<String> path = request.path;
		Showing showing = showing(Integer.parseInt(path.get(1)));
		if (showing == null) return notFound();
		if (path.size() == 2) {
			JsonObject result = new JsonObject();
			result.addProperty("id", showing.id);
			result.addProperty("date", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(dayOf(showing.day).getTime()));
			result.addProperty("time", showing.time);
			result.add("hall", showing.hall.get("name"));
			result.addProperty("isSaleAllowed", showing.sale ? 1 : 0);
			result.add("maxSeatsInOrder", data.get("maxSeatsInOrder"));
			result.add("movie", film(showing.film, false));
			result.add("cinema", cinema(showing.cinema, request));
			JsonArray categories = new JsonArray();
			for (Map.Entry<String, JsonElement> price : showing.prices.entrySet()) {
				JsonObject category = new JsonObject();
				category.addProperty("name", price.getKey());
				category.add("price", price.getValue());
				categories.add(category);
			}
			result.add("seatCategories", categories);
			return Response.json(200, result);
		}
		if (path.size() == 3 && path.get(2).equals("hallscheme")) {
			List<Integer> taken = takenSeats(showing);
			JsonObject hall = new JsonObject();
			hall.add("id", showing.hall.get("id"));
			hall.add("name", showing.hall.get("name"));
			JsonArray sections = new JsonArray();
			JsonObject section = null;
			for (Seat seat : seats(showing.hall)) {
				if (section == null || section.get("id").getAsInt() != seat.sectionId) {
					section = new JsonObject();
					section.addProperty("id", seat.sectionId);
					section.addProperty("name", seat.sectionName);
					section.add("seats", new JsonArray());
					sections.add(section);
				}
				JsonObject item = new JsonObject();
				item.addProperty("id", seat.id);
				item.addProperty("row", seat.row);
				item.addProperty("number", seat.number);
				item.addProperty("category", seat.category);
				item.addProperty("price", String.valueOf(price(showing, seat)));
				item.addProperty("isFree", !taken.contains(seat.id));
				section.getAsJsonArray("seats").add(item);
			}
			hall.add("sections", sections);
			JsonArray result = new JsonArray();
			result.add(hall);
			return Response.json(200, result);
		}
		return null;
	}

	/** The hall's seats, row by row; a seat's id is the hall id times 1000 plus its place. */
	private static List<Seat> seats(JsonObject hall) {
		List<Seat> seats = new ArrayList<Seat>();
		int place = 0;
		for (JsonElement element : hall.getAsJsonArray("sections")) {
			JsonObject section = element.getAsJsonObject();
			for (JsonElement row : section.getAsJsonArray("rows")) {
				for (int number = 1; number <= section.get("seats").getAsInt(); number++) {
					Seat seat = new Seat();
					seat.id = hall.get("id").getAsInt() * 1000 + ++place;
					seat.sectionId = section.get("id").getAsInt();
					seat.sectionName = section.get("name").getAsString();
					seat.category = section.get("category").getAsString();
					seat.row = row.getAsString();
					seat.number = String.valueOf(number);
					seats.add(seat);
				}
			}
		}
		return seats;
	}

	private static int price(Showing showing, Seat seat) {
		JsonElement price = showing.prices.get(seat.category);
		return price == null ? 0 : price.getAsInt();
	}

	private List<Integer> takenSeats(Showing showing) {
		List<Integer> taken = new ArrayList<Integer>();
		for (Reservation reservation : reservations.values()) {
			if (reservation.showing != showing || reservation.reservationStatus.equals("cancelled")) continue;
			for (Seat seat : reservation.seats) taken.add(seat.id);
		}
		return taken;
	}

	// ---- reservations

	private Response reserve(Request request) {
		JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
		Showing showing = showing(body.get("scheduleId").getAsInt());
		if (showing == null || !showing.sale) return refused("Продажа билетов на этот сеанс закрыта");
		String phone = string(body, "phone");
		String email = string(body, "email");
		if (phone == null && email == null) return refused("Укажите телефон или адрес почты");
		JsonArray ids = body.getAsJsonArray("seats");
		if (ids == null || ids.size() == 0) return refused("Не выбрано ни одного места");
		if (ids.size() > data.get("maxSeatsInOrder").getAsInt()) return refused("Слишком много мест в одном заказе");
		List<Integer> taken = takenSeats(showing);
		Reservation reservation = new Reservation();
		reservation.showing = showing;
		reservation.phone = phone;
		reservation.email = email;
		List<Seat> hallSeats = seats(showing.hall);
		for (JsonElement id : ids) {
			Seat found = null;
			for (Seat seat : hallSeats) {
				if (seat.id == id.getAsInt()) found = seat;
			}
			if (found == null) return refused("Такого места нет в зале");
			if (taken.contains(found.id) || reservation.seats.contains(found)) {
				return refused("Место " + found.number + " в ряду " + found.row + " уже занято");
			}
			reservation.seats.add(found);
			reservation.price += price(showing, found);
		}
		reservation.id = nextReservationId++;
		reservations.put(reservation.id, reservation);

		JsonObject answer = new JsonObject();
		answer.addProperty("status", 0);
		answer.addProperty("id", reservation.id);
		answer.add("statusText", JsonNull.INSTANCE);
		answer.add("reservation", reservationJson(reservation));
		JsonObject payment = new JsonObject();
		payment.add("partner_id", data.getAsJsonObject("payment").get("partner_id"));
		payment.add("service_id", data.getAsJsonObject("payment").get("service_id"));
		JsonArray fields = new JsonArray();
		fields.add(field("Summ", String.valueOf(reservation.price)));
		fields.add(field("ReservationId", String.valueOf(reservation.id)));
		payment.add("fields", fields);
		answer.add("payment", payment);
		return Response.json(200, answer);
	}

	private Response reservation(Request request, int id) {
		Reservation reservation = reservations.get(id);
		if (reservation == null) return notFound();
		if (request.method.equals("PUT")) {
			JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
			String paymentStatus = string(body, "paymentStatus");
			if ("paid".equals(paymentStatus)) {
				reservation.paymentStatus = "paid";
				reservation.reservationStatus = "approved";
				reservation.transactionId = string(body, "transactionId");
			} else if ("cancelled".equals(paymentStatus)) {
				reservation.paymentStatus = "cancelled";
				reservation.reservationStatus = "cancelled";
			}
		} else if (request.method.equals("DELETE")) {
			if (!reservation.paymentStatus.equals("paid")) {
				reservation.paymentStatus = "cancelled";
				reservation.reservationStatus = "cancelled";
			}
		} else if (!request.method.equals("GET")) {
			return null;
		}
		JsonObject answer = reservationJson(reservation);
		answer.addProperty("status", 0);
		return Response.json(200, answer);
	}

	private JsonObject reservationJson(Reservation reservation) {
		Showing showing = reservation.showing;
		JsonObject result = new JsonObject();
		result.addProperty("id", reservation.id);
		Calendar start = dayOf(showing.day);
		String[] time = showing.time.split(":");
		start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		start.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		result.addProperty("startTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(start.getTime()));
		result.addProperty("reservationStatus", reservation.reservationStatus);
		result.addProperty("paymentStatus", reservation.paymentStatus);
		result.addProperty("price", reservation.price);
		result.addProperty("transactionId", reservation.transactionId);
		result.add("movieId", showing.film.get("id"));
		result.add("movieTitle", showing.film.get("title"));
		result.add("cinemaId", showing.cinema.get("id"));
		result.add("cinemaName", showing.cinema.get("title"));
		result.addProperty("scheduleId", showing.id);
		result.addProperty("phone", reservation.phone);
		result.addProperty("email", reservation.email);
		result.addProperty("reservationCode", String.format("%06d", (reservation.id * 7919 + showing.id * 104729) % 1000000));
		result.addProperty("ticketURL", "http://127.0.0.1:" + port + BASE + "reservation/" + reservation.id);
		JsonArray seats = new JsonArray();
		for (Seat seat : reservation.seats) {
			JsonObject item = new JsonObject();
			item.addProperty("seatCaption", "Ряд " + seat.row + ", место " + seat.number);
			item.addProperty("seatPrice", String.valueOf(price(showing, seat)));
			item.add("hallId", showing.hall.get("id"));
			item.add("hallName", showing.hall.get("name"));
			item.addProperty("sectionId", seat.sectionId);
			item.addProperty("sectionName", seat.sectionName);
			item.addProperty("seatId", seat.id);
			item.addProperty("row", seat.row);
			item.addProperty("number", seat.number);
			seats.add(item);
		}
		result.add("seats", seats);
		return result;
	}

	private static JsonObject field(String name, String value) {
		JsonObject field = new JsonObject();
		field.addProperty("field", name);
		field.addProperty("value", value);
		return field;
	}

	private static Response refused(String text) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", 1);
		answer.addProperty("statusText", text);
		return Response.json(200, answer);
	}

	private static Response notFound() {
		JsonObject answer = new JsonObject();
		answer.addProperty("errorText", "Не найдено");
		return Response.json(404, answer);
	}

	// ---- helpers

	private static JsonObject byId(JsonArray array, int id) {
		for (JsonElement element : array) {
			if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
		}
		return null;
	}

	private static <T> List<T> page(List<T> list, Request request) {
		Integer start = intParam(request, "rangeStart");
		Integer limit = intParam(request, "limit");
		int from = Math.min(list.size(), start == null ? 0 : start);
		int to = limit == null ? list.size() : Math.min(list.size(), from + limit);
		return list.subList(from, to);
	}

	/** The day offset that the date parameter (ddMMyyyy) names; today without it. */
	private static int day(Request request) throws java.text.ParseException {
		String date = request.param("date");
		if (date == null) return 0;
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.US);
		long asked = format.parse(date).getTime();
		long today = format.parse(format.format(Calendar.getInstance().getTime())).getTime();
		return (int) Math.round((asked - today) / 86400000.0);
	}

	private static Calendar dayOf(int offset) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_YEAR, offset);
		return day;
	}

	private static boolean contains(String text, String part) {
		return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static Integer intParam(Request request, String name) {
		String value = request.param(name);
		return value == null || value.isEmpty() ? null : Integer.valueOf(value);
	}

	private static Double doubleParam(Request request, String name) {
		String value = request.param(name);
		try {
			return value == null ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() || value.getAsString().trim().isEmpty() ? null : value.getAsString();
	}

	private static Double number(JsonElement object, String name) {
		if (object == null || !object.isJsonObject()) return null;
		JsonElement value = object.getAsJsonObject().get(name);
		return value == null || value.isJsonNull() ? null : value.getAsDouble();
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A one-colour PNG, the colour taken from seed. */
	static byte[] placeholder(int width, int height, int seed) throws IOException {
		byte[] pixel = { (byte) (64 + (seed & 0x7f)), (byte) (64 + ((seed >> 8) & 0x7f)), (byte) (64 + ((seed >> 16) & 0x7f)) };
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < height; y++) {
				deflate.write(0);
				for (int x = 0; x < width; x++) deflate.write(pixel);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerData = new DataOutputStream(header);
		headerData.writeInt(width);
		headerData.writeInt(height);
		headerData.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		out.writeInt(body.length);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.write(name);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		out.writeInt((int) crc.getValue());
	}
}
