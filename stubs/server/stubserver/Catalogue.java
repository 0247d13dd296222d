// Stand-in server for the outside services (tests and the local start): the catalogue and quiz
// answers (/catalogue/... and /test/...), built from data/catalogue.json and data/quiz.json.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Categories form a tree through "parent"; products and ideas belong to one category; addresses to
 * one company. Every answer is built here in the JSON the app's item classes read.
 */
final class Catalogue {

	private final List<Map<String, Object>> companies;
	private final List<Map<String, Object>> addresses;
	private final List<Map<String, Object>> categories;
	private final List<Map<String, Object>> products;
	private final List<Map<String, Object>> ideas;
	private final List<Map<String, Object>> quizzes;

	Catalogue(Path dataDir) throws IOException {
		Map<String, Object> data = read(dataDir.resolve("catalogue.json"));
		companies = Json.objects(data.get("companies"));
		addresses = Json.objects(data.get("addresses"));
		categories = Json.objects(data.get("categories"));
		products = Json.objects(data.get("products"));
		ideas = Json.objects(data.get("ideas"));
		quizzes = Json.objects(read(dataDir.resolve("quiz.json")).get("quizzes"));
	}

	static Map<String, Object> read(Path file) throws IOException {
		return Json.object(Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
	}

	void handle(StubServer.Request request) throws IOException {
		String path = request.path.endsWith("/") ? request.path.substring(0, request.path.length() - 1) : request.path;
		String format = request.param("format");
		if (!format.isEmpty() && !format.equals("json")) {
			request.text(400, "unknown format: " + format);
			return;
		}
		if (path.startsWith("/catalogue/get_company/")) {
			company(request, path.substring("/catalogue/get_company/".length()));
			return;
		}
		switch (path) {
		case "/catalogue/get_current":
			current(request);
			break;
		case "/catalogue/get_categories":
			categories(request, request.param("type"));
			break;
		case "/catalogue/get_category_children":
			children(request);
			break;
		case "/catalogue/get_products":
			products(request);
			break;
		case "/catalogue/get_addresses_by_position":
		case "/catalogue/get_addresses_by_input":
			addresses(request, path.endsWith("by_input"));
			break;
		case "/test/get_categories":
			categories(request, "quiz");
			break;
		case "/test/get_tests":
			quizzes(request);
			break;
		case "/test/get_test":
			quiz(request);
			break;
		default:
			request.text(404, "not found: " + request.path);
		}
	}

	// Answers ---------------------------------------------------------------------------------------

	/**
	 * All products (newest first), the ideas and the useful ideas.
	 */
	private void current(StubServer.Request request) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("products", productList(0, "date"));
		answer.put("ideas", ideaList("idea", 0));
		answer.put("useful_ideas", ideaList("useful_idea", 0));
		request.json(200, answer);
	}

	/**
	 * The top-level categories of one type.
	 */
	private void categories(StubServer.Request request, String type) throws IOException {
		if (type.isEmpty()) {
			request.text(400, "missing parameter: type");
			return;
		}
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> category : categories)
			if (Json.string(category, "type").equals(type) && Json.number(category, "parent") == 0)
				answer.add(categoryJson(category));
		request.json(200, answer);
	}

	/**
	 * The subcategories of a category; for a leaf, its ideas (or its products).
	 */
	private void children(StubServer.Request request) throws IOException {
		Long id = id(request, "id");
		if (id == null)
			return;
		Map<String, Object> category = find(categories, id);
		if (category == null) {
			request.text(404, "no category " + id);
			return;
		}
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> child : categories)
			if (Json.number(child, "parent") == id)
				answer.add(categoryJson(child));
		if (answer.isEmpty())
			answer.addAll(ideaList(Json.string(category, "type"), id));
		if (answer.isEmpty())
			answer.addAll(productList(id, "date"));
		request.json(200, answer);
	}

	/**
	 * The products of a category and its subcategories (all of them for 0 or none), by date
	 * (newest first) or by price (cheapest first).
	 */
	private void products(StubServer.Request request) throws IOException {
		Long category = categoryParam(request);
		if (category == null)
			return;
		long categoryId = category;
		if (categoryId != 0 && find(categories, categoryId) == null) {
			request.text(404, "no category " + categoryId);
			return;
		}
		String order = request.param("order_by").isEmpty() ? "date" : request.param("order_by");
		if (!order.equals("date") && !order.equals("price")) {
			request.text(400, "order_by is date or price");
			return;
		}
		request.json(200, productList(categoryId, order));
	}

	/**
	 * A company with its logo and its shops.
	 */
	private void company(StubServer.Request request, String idText) throws IOException {
		Map<String, Object> company = idText.matches("\\d+") ? find(companies, Long.parseLong(idText)) : null;
		if (company == null) {
			request.text(404, "no company " + idText);
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("id", company.get("id"));
		answer.put("name", company.get("name"));
		answer.put("phone", Json.string(company, "phone"));
		answer.put("description", Json.string(company, "description"));
		answer.put("url", Json.string(company, "url"));
		answer.put("medias", medias(Json.string(company, "logo")));
		List<Object> shops = new ArrayList<>();
		for (Map<String, Object> address : addresses)
			if (Json.number(address, "company") == Json.number(company, "id"))
				shops.add(addressJson(address, null));
		answer.put("addresses", shops);
		request.json(200, answer);
	}

	/**
	 * Addresses selling in category_id (any for 0), nearest first from lat/lon, each with its
	 * distance "gap" in km. By input, only those whose name, address, post code or city holds it.
	 */
	private void addresses(StubServer.Request request, boolean byInput) throws IOException {
		String input = normalize(request.param("input"));
		if (byInput && input.isEmpty()) {
			request.text(400, "missing parameter: input");
			return;
		}
		double[] position = null;
		if (!request.param("lat").isEmpty() || !request.param("lon").isEmpty()) {
			try {
				position = new double[] { Double.parseDouble(request.param("lat")), Double.parseDouble(request.param("lon")) };
			} catch (NumberFormatException e) {
				request.text(400, "lat and lon must be numbers");
				return;
			}
		} else if (!byInput) {
			request.text(400, "missing parameters: lat, lon");
			return;
		}
		Long category = categoryParam(request);
		if (category == null)
			return;
		long categoryId = category;
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> address : addresses) {
			if (categoryId != 0 && !sellsIn(Json.number(address, "company"), categoryId))
				continue;
			if (byInput && !matches(address, input))
				continue;
			found.add(addressJson(address, position));
		}
		if (position != null)
			found.sort(Comparator.comparingDouble(address -> Double.parseDouble((String) address.get("gap"))));
		else
			found.sort(Comparator.comparing(address -> (String) address.get("name")));
		request.json(200, found);
	}

	/**
	 * The quizzes of a quiz category (all of them for 0 or none), without their questions.
	 */
	private void quizzes(StubServer.Request request) throws IOException {
		Long category = categoryParam(request);
		if (category == null)
			return;
		long categoryId = category;
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> quiz : quizzes)
			if (categoryId == 0 || Json.number(quiz, "category") == categoryId)
				answer.add(quizJson(quiz, false));
		request.json(200, answer);
	}

	/**
	 * One quiz with its questions, answers and results; 404 (no JSON) for an unknown or unpublished
	 * quiz.
	 */
	private void quiz(StubServer.Request request) throws IOException {
		Long id = id(request, "id");
		if (id == null)
			return;
		Map<String, Object> quiz = find(quizzes, id);
		if (quiz == null || Boolean.FALSE.equals(quiz.get("available"))) {
			request.text(404, "quiz " + id + " is not available");
			return;
		}
		request.json(200, quizJson(quiz, true));
	}

	// JSON of each kind ---------------------------------------------------------------------------

	/**
	 * A category, product or idea marked "withdrawn" in the data keeps its place in a list but is
	 * answered as null, as a record deleted after the list was built.
	 */
	private static boolean withdrawn(Map<String, Object> item) {
		return Boolean.TRUE.equals(item.get("withdrawn"));
	}

	private Map<String, Object> categoryJson(Map<String, Object> category) {
		if (withdrawn(category))
			return null;
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", category.get("id"));
		json.put("name", category.get("name"));
		json.put("subtitle", Json.string(category, "subtitle"));
		json.put("photo", Json.string(category, "photo"));
		json.put("type", category.get("type"));
		json.put("parent_id", Json.number(category, "parent"));
		// so that a category read as an idea still leads to its own gallery
		json.put("categories", List.of(category.get("id")));
		json.put("medias", medias(Json.string(category, "photo")));
		return json;
	}

	private List<Object> productList(long categoryId, String order) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> product : products)
			if (categoryId == 0 || within(Json.number(product, "category"), categoryId))
				list.add(product);
		if (order.equals("price"))
			list.sort(Comparator.comparingDouble((Map<String, Object> p) -> Json.decimal(p, "price"))
					.thenComparingLong(p -> Json.number(p, "id")));
		else
			list.sort(Comparator.comparing((Map<String, Object> p) -> Json.string(p, "date")).reversed()
					.thenComparingLong(p -> Json.number(p, "id")));
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> product : list)
			answer.add(productJson(product));
		return answer;
	}

	private Map<String, Object> productJson(Map<String, Object> product) {
		if (withdrawn(product))
			return null;
		Map<String, Object> json = new LinkedHashMap<>();
		double price = Json.decimal(product, "price");
		Map<String, Object> priceJson = new LinkedHashMap<>();
		priceJson.put("value", String.format(Locale.ROOT, "%.2f", price));
		priceJson.put("label", String.format(Locale.FRANCE, "%.2f €", price));
		priceJson.put("currency", "EUR");
		Map<String, Object> company = find(companies, Json.number(product, "company"));
		Map<String, Object> companyJson = new LinkedHashMap<>();
		companyJson.put("id", Json.number(product, "company"));
		companyJson.put("name", company == null ? "" : company.get("name"));
		json.put("id", product.get("id"));
		json.put("name", product.get("name"));
		json.put("designer", Json.string(product, "designer"));
		json.put("description", Json.string(product, "description"));
		json.put("prices", List.of(priceJson));
		json.put("categories", List.of(Json.number(product, "category")));
		json.put("company", companyJson);
		json.put("medias", medias(Json.string(product, "image")));
		json.put("url", "http://catalog.example/produit/" + product.get("id"));
		json.put("date", Json.string(product, "date"));
		return json;
	}

	private List<Object> ideaList(String type, long categoryId) {
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> idea : ideas) {
			if (!Json.string(idea, "type").equals(type))
				continue;
			if (categoryId != 0 && Json.number(idea, "category") != categoryId)
				continue;
			if (withdrawn(idea)) {
				answer.add(null);
				continue;
			}
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("id", idea.get("id"));
			json.put("name", idea.get("name"));
			json.put("description", Json.string(idea, "description"));
			json.put("url", Json.string(idea, "url"));
			json.put("author", Json.string(idea, "author"));
			json.put("copyright", Json.string(idea, "copyright"));
			json.put("type", type);
			json.put("categories", List.of(Json.number(idea, "category")));
			json.put("medias", medias(Json.string(idea, "image")));
			answer.add(json);
		}
		return answer;
	}

	private Map<String, Object> addressJson(Map<String, Object> address, double[] position) {
		Map<String, Object> json = new LinkedHashMap<>();
		Map<String, Object> company = find(companies, Json.number(address, "company"));
		json.put("id", address.get("id"));
		json.put("name", address.get("name"));
		json.put("adr", Json.string(address, "adr"));
		json.put("address", Json.string(address, "adr"));
		json.put("post_code", Json.string(address, "post_code"));
		json.put("city", Json.string(address, "city"));
		json.put("phone", Json.string(address, "phone"));
		json.put("lat", Json.string(address, "lat"));
		json.put("lon", Json.string(address, "lon"));
		json.put("description", Json.string(address, "description"));
		json.put("url", Json.string(address, "url"));
		json.put("photo", Json.string(address, "photo"));
		json.put("company_id", Json.number(address, "company"));
		json.put("company_name", company == null ? "" : company.get("name"));
		if (position != null) {
			double km = distance(position[0], position[1], Json.decimal(address, "lat"), Json.decimal(address, "lon"));
			json.put("gap", String.format(Locale.ROOT, "%.2f", km));
		}
		return json;
	}

	private Map<String, Object> quizJson(Map<String, Object> quiz, boolean full) {
		Map<String, Object> json = new LinkedHashMap<>();
		for (String key : List.of("id", "name", "description", "url", "img", "family", "category"))
			json.put(key, quiz.get(key));
		List<Map<String, Object>> questions = Json.objects(quiz.get("questions"));
		json.put("nb_questions", questions.size());
		if (!full)
			return json;
		List<Object> questionsJson = new ArrayList<>();
		for (Map<String, Object> question : questions) {
			Map<String, Object> questionJson = new LinkedHashMap<>();
			questionJson.put("id", question.get("id"));
			questionJson.put("name", question.get("label"));
			questionJson.put("label", question.get("label"));
			questionJson.put("solution", Json.string(question, "solution"));
			List<Object> answers = new ArrayList<>();
			for (Map<String, Object> answer : Json.objects(question.get("answers")))
				answers.add(new LinkedHashMap<>(answer));
			questionJson.put("answers", answers);
			questionsJson.add(questionJson);
		}
		json.put("questions", questionsJson);
		List<Object> results = new ArrayList<>();
		for (Map<String, Object> result : Json.objects(quiz.get("results")))
			results.add(new LinkedHashMap<>(result));
		json.put("answers", results);
		return json;
	}

	private static List<Object> medias(String url) {
		if (url.isEmpty())
			return new ArrayList<>();
		Map<String, Object> media = new LinkedHashMap<>();
		media.put("url", url);
		media.put("type", "image");
		return List.of(media);
	}

	// Helpers -------------------------------------------------------------------------------------

	/**
	 * A numeric parameter, or null after answering 400.
	 */
	private static Long id(StubServer.Request request, String name) throws IOException {
		String value = request.param(name);
		if (value.matches("-?\\d+"))
			return Long.parseLong(value);
		request.text(400, (value.isEmpty() ? "missing parameter: " : "not a number: ") + name);
		return null;
	}

	/**
	 * The optional category_id parameter: 0 when absent, or null after answering 400.
	 */
	private static Long categoryParam(StubServer.Request request) throws IOException {
		return request.param("category_id").isEmpty() ? Long.valueOf(0) : id(request, "category_id");
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, long id) {
		for (Map<String, Object> item : list)
			if (Json.number(item, "id") == id)
				return item;
		return null;
	}

	/**
	 * Whether a category is the given one or lies below it.
	 */
	private boolean within(long categoryId, long ancestorId) {
		for (int depth = 0; categoryId != 0 && depth < 10; depth++) {
			if (categoryId == ancestorId)
				return true;
			Map<String, Object> category = find(categories, categoryId);
			categoryId = category == null ? 0 : Json.number(category, "parent");
		}
		return false;
	}

	private boolean sellsIn(long companyId, long categoryId) {
		for (Map<String, Object> product : products)
			if (Json.number(product, "company") == companyId && within(Json.number(product, "category"), categoryId))
				return true;
		return false;
	}

	private static boolean matches(Map<String, Object> address, String input) {
		if (Json.string(address, "post_code").startsWith(input))
			return true;
		for (String key : List.of("city", "name", "adr"))
			if (normalize(Json.string(address, key)).contains(input))
				return true;
		return false;
	}

	/**
	 * Lower case, without accents or surrounding blanks.
	 */
	private static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
				.toLowerCase(Locale.ROOT).trim();
	}

	/**
	 * Great-circle distance in km.
	 */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
