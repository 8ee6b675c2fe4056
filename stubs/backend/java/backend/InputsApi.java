// Part of the backend stand-in: the approved inputs (list, search, the users' ratings and reviews),
// their images and comments pages. The inputs are seed data (inputs.json: related = ids of posts.json,
// ratings = other farmers' stars); the users' own ratings are kept in State.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class InputsApi {

    private InputsApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        JsonArray inputs = state.seed("inputs.json").getAsJsonArray();
        JsonArray posts = state.seed("posts.json").getAsJsonArray();

        backend.on("GET", "/api/inputs", request -> list(state, inputs, posts, request.number("user_id", 0), ""));
        backend.on("POST", "/api/inputs/search", request -> {
            if (request.text("search_term").isEmpty()) {
                return Backend.error("1001", "Enter something to search for");
            }
            return list(state, inputs, posts, request.number("user_id", 0), request.text("search_term").toLowerCase(Locale.ROOT));
        });
        backend.on("POST", "/api/inputs/rate", request -> {
            State.User user = state.user(request.number("user_id", 0));
            JsonObject input = State.byId(inputs, request.number("input_id", 0));
            float rating = request.decimal("rating", -1);
            if (user == null) {
                return Backend.error("1001", "Unknown user");
            } else if (input == null) {
                return Backend.error("1001", "Unknown input");
            } else if (rating < 0 || rating > 5) {
                return Backend.error("1001", "A rating is from 0 to 5 stars");
            }
            user.inputRatings.put(input.get("id").getAsInt(), new String[]{String.valueOf(rating), request.text("review")});
            JsonObject answer = Backend.ok();
            answer.add("rating", rating(state, input, user));
            return answer;
        });
        backend.on("GET", "/api/media/inputs/{size}/{file}", request -> state.media("inputs", request.path("file")));
        backend.on("GET", "/api/media/inputs/{file}", request -> state.media("inputs", request.path("file")));
        backend.on("GET", "/input/{id}/comments", request -> {
            JsonObject input = State.byId(inputs, request.pathNumber("id"));
            if (input == null) {
                return Backend.error("404", "No such input");
            }
            StringBuilder reviews = new StringBuilder();
            for (State.User user : state.users) {
                String[] mine = user.inputRatings.get(input.get("id").getAsInt());
                if (mine != null && !mine[1].isEmpty()) {
                    reviews.append("<li><b>").append(escape(user.name)).append("</b>: ").append(escape(mine[1])).append("</li>\n");
                }
            }
            String name = escape(input.get("name").getAsString());
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Comments: " + name + "</title></head>\n<body>\n<h1>"
                    + name + "</h1>\n" + (reviews.length() == 0 ? "<p>No comments yet.</p>\n" : "<ul>\n" + reviews + "</ul>\n") + "</body></html>\n";
            return new Request.Raw(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
    }

    /** The inputs whose name or description holds the term (all for ""), as the user sees them. */
    private static JsonObject list(State state, JsonArray inputs, JsonArray posts, int userId, String term) {
        JsonArray data = new JsonArray();
        for (JsonElement element : inputs) {
            JsonObject input = element.getAsJsonObject().deepCopy();
            String text = (input.get("name").getAsString() + " " + input.get("description").getAsString().replaceAll("<[^>]*>", "")).toLowerCase(Locale.ROOT);
            if (!text.contains(term)) {
                continue;
            }
            input.add("rating", rating(state, element.getAsJsonObject(), state.user(userId)));
            input.remove("ratings");
            JsonArray related = new JsonArray();
            for (JsonElement id : input.getAsJsonArray("related")) {
                JsonObject post = State.byId(posts, id.getAsInt());
                if (post != null) {
                    related.add(post);
                }
            }
            input.add("related", related);
            data.add(input);
        }
        JsonObject answer = Backend.ok();
        answer.add("data", data);
        return answer;
    }

    /** The user's stars and review of the input, and the average of all stars given (0 = none). */
    private static JsonObject rating(State state, JsonObject input, State.User user) {
        float sum = 0;
        int count = 0;
        for (JsonElement stars : input.getAsJsonArray("ratings")) {
            sum += stars.getAsFloat();
            count++;
        }
        for (State.User other : state.users) {
            String[] given = other.inputRatings.get(input.get("id").getAsInt());
            if (given != null && Float.parseFloat(given[0]) > 0) {
                sum += Float.parseFloat(given[0]);
                count++;
            }
        }
        String[] mine = user == null ? null : user.inputRatings.get(input.get("id").getAsInt());
        JsonObject rating = new JsonObject();
        rating.addProperty("user_rating", mine == null ? "0.0" : mine[0]);
        rating.addProperty("user_review", mine == null ? "" : mine[1]);
        rating.addProperty("average_rating", count == 0 ? "0.0" : String.format(Locale.US, "%.1f", sum / count));
        return rating;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
