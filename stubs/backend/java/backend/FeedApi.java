// Part of the backend stand-in: the home feed (posts, categories, new posts, category filter), post
// media, the ad banners (adbanners.json, one image per screen size) shown on the feed, courses and inputs
// screens and their images, the referral total, the preferences a user synced, and the in-app messages.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FeedApi {

    private FeedApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        JsonArray categories = state.seed("categories.json").getAsJsonArray();
        JsonArray editors = state.seed("editors.json").getAsJsonArray();
        JsonArray posts = state.seed("posts.json").getAsJsonArray();
        for (JsonElement message : state.seed("messages.json").getAsJsonArray()) {
            state.messages.add(message.getAsJsonObject());
        }

        backend.on("GET", "/api/posts", request ->
                feed(state, posts, categories, editors, request.number("user_id", 0), null));
        backend.on("POST", "/api/posts/filter", request -> {
            JsonObject json = request.json();
            if (json == null || !json.has("categories") || !json.get("categories").isJsonArray()) {
                return Backend.error("1001", "categories are required");
            }
            Set<Integer> chosen = new HashSet<>();
            for (JsonElement id : json.getAsJsonArray("categories")) {
                chosen.add(id.getAsInt());
            }
            return feed(state, posts, categories, editors, request.number("user_id", 0), chosen.contains(0) ? null : chosen);
        });
        backend.on("POST", "/api/posts/new", request -> {
            int newest = 0;
            for (JsonElement post : posts) {
                newest = Math.max(newest, post.getAsJsonObject().get("id").getAsInt());
            }
            JsonObject answer = Backend.ok();
            answer.addProperty("status", newest > request.number("last_id", 0) ? 1 : 0);
            return answer;
        });
        backend.on("GET", "/api/media/posts/{size}/{file}", request -> state.media("posts", request.path("file")));
        backend.on("GET", "/api/media/posts/{file}", request -> state.media("posts", request.path("file")));
        JsonArray banners = state.seed("adbanners.json").getAsJsonArray();
        backend.on("GET", "/api/adbanners", request -> {
            JsonObject answer = Backend.ok();
            answer.add("adbanners", banners);
            return answer;
        });
        backend.on("GET", "/api/media/adbanner/{file}", request -> state.media("adbanner", request.path("file")));

        backend.on("GET", "/api/get-user-dynamic-link/{user_id}", request -> {
            State.User user = state.user(request.pathNumber("user_id"));
            if (user == null || user.referralDownloads == 0) {
                return Backend.error("1005", "No downloads through your link yet");
            }
            JsonObject aggregate = new JsonObject();
            aggregate.addProperty("aggregate", user.referralDownloads);
            JsonObject answer = Backend.ok();
            answer.add("status_msg", aggregate);
            return answer;
        });
        backend.on("GET", "/api/get-preferences/{user_id}", request -> {
            State.User user = state.user(request.pathNumber("user_id"));
            if (user == null || user.defaultLocation.isEmpty() && user.userLevel == 0) {
                return Backend.error("1005", "No preferences saved");
            }
            JsonObject preferences = new JsonObject();
            preferences.addProperty("allow_tracking", user.allowTracking ? "1" : "0");
            preferences.addProperty("climate_impact_zone", user.climateImpactZone);
            preferences.addProperty("default_location", user.defaultLocation);
            preferences.addProperty("user_level", user.userLevel);
            JsonArray tracking = new JsonArray();
            user.trackingData.forEach(tracking::add);
            preferences.add("tracking_data", tracking);
            JsonObject answer = Backend.ok();
            answer.add("preferences", preferences);
            return answer;
        });

        backend.on("POST", "/api/messages", request -> {
            int userId = request.number("user_id", 0);
            JsonArray list = new JsonArray();
            for (JsonObject message : state.messages) {
                boolean forUser = !message.has("user_id") || message.get("user_id").getAsInt() == userId;
                if (forUser && message.get("id").getAsInt() > request.number("last_id", 0)) {
                    JsonObject row = message.deepCopy();
                    row.remove("user_id");
                    row.addProperty("read", 0);
                    list.add(row);
                }
            }
            JsonObject answer = Backend.ok();
            answer.add("messages", list);
            return answer;
        });
    }

    /** Posts (newest first) in the chosen categories (all when null), as the user sees them (ArticleApi lists them too). */
    static JsonObject feed(State state, JsonArray posts, JsonArray categories, JsonArray editors, int userId, Set<Integer> chosen) {
        State.User user = state.user(userId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : posts) {
            JsonObject post = element.getAsJsonObject().deepCopy();
            // The article's content (ArticleApi) is not part of the feed
            post.remove("parts");
            post.remove("tags");
            post.remove("quiz");
            int id = post.get("id").getAsInt();
            if (chosen != null && !chosen.contains(post.get("category_id").getAsInt())) {
                continue;
            }
            int likes = post.get("like_count").getAsInt();
            for (State.User other : state.users) {
                likes += other.likedPosts.contains(id) ? 1 : 0;
            }
            post.addProperty("like_count", likes);
            post.addProperty("user_liked", user != null && user.likedPosts.contains(id));
            post.addProperty("user_name", name(editors, post.get("user_id").getAsInt()));
            post.addProperty("category_name", name(categories, post.get("category_id").getAsInt()));
            list.add(post);
        }
        list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        JsonArray newestFirst = new JsonArray();
        list.forEach(newestFirst::add);
        JsonObject answer = Backend.ok();
        answer.add("posts", newestFirst);
        answer.add("categories", categories);
        return answer;
    }

    private static String name(JsonArray rows, int id) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get("id").getAsInt() == id) {
                return row.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

}
