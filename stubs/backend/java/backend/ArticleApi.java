// Part of the backend stand-in: a post's article (/api/post: its parts, tags, related posts and
// quiz), the posts of a tag, an editor's profile with their posts, and the search of posts by a word.
// Posts are listed as the feed shows them to the asking user (FeedApi).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Predicate;

final class ArticleApi {

    private ArticleApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        JsonArray categories = state.seed("categories.json").getAsJsonArray();
        JsonArray editors = state.seed("editors.json").getAsJsonArray();
        JsonArray posts = state.seed("posts.json").getAsJsonArray();

        backend.on("POST", "/api/post", request -> {
            int userId = request.number("user_id", 0);
            JsonObject post = State.byId(posts, request.number("post_id", 0));
            if (post == null) {
                return Backend.error("1005", "No such post");
            }
            int id = post.get("id").getAsInt();
            JsonArray shown = FeedApi.feed(state, posts, categories, editors, userId, null).getAsJsonArray("posts");
            JsonArray parts = new JsonArray();
            for (JsonElement element : post.getAsJsonArray("parts")) {
                JsonObject part = element.getAsJsonObject().deepCopy();
                // A part's content, ext_content and caption go as held: one it lacks stays absent
                part.addProperty("post_id", id);
                parts.add(part);
            }
            JsonObject data = new JsonObject();
            data.add("details", State.byId(shown, id));
            data.add("parts", parts);
            data.add("tags", post.get("tags"));
            data.add("related", select(shown, other -> other.get("id").getAsInt() != id
                    && other.get("category_id").getAsInt() == post.get("category_id").getAsInt()));
            data.add("quiz", post.has("quiz") ? quiz(post, state.user(userId)) : JsonNull.INSTANCE);
            JsonObject answer = Backend.ok();
            answer.add("data", data);
            return answer;
        });

        backend.on("POST", "/api/tag/posts", request -> {
            int tagId = request.number("tag_id", 0);
            boolean known = false;
            for (JsonElement post : posts) {
                for (JsonElement tag : post.getAsJsonObject().getAsJsonArray("tags")) {
                    known |= tag.getAsJsonObject().get("id").getAsInt() == tagId;
                }
            }
            if (!known) {
                return Backend.error("1005", "No such tag");
            }
            JsonObject answer = Backend.ok();
            answer.add("posts", select(FeedApi.feed(state, posts, categories, editors, request.number("user_id", 0), null).getAsJsonArray("posts"), shown -> {
                for (JsonElement tag : State.byId(posts, shown.get("id").getAsInt()).getAsJsonArray("tags")) {
                    if (tag.getAsJsonObject().get("id").getAsInt() == tagId) {
                        return true;
                    }
                }
                return false;
            }));
            return answer;
        });

        backend.on("POST", "/api/editor", request -> {
            int editorId = request.number("editor_id", 0);
            JsonObject editor = State.byId(editors, editorId);
            if (editor == null) {
                return Backend.error("1005", "No such editor");
            }
            JsonObject data = new JsonObject();
            data.add("details", editor);
            data.add("posts", select(FeedApi.feed(state, posts, categories, editors, request.number("user_id", 0), null).getAsJsonArray("posts"),
                    shown -> shown.get("user_id").getAsInt() == editorId));
            JsonObject answer = Backend.ok();
            answer.add("data", data);
            return answer;
        });

        backend.on("POST", "/api/posts/search", request -> {
            String word = request.text("search_term").toLowerCase(Locale.ROOT);
            if (word.isEmpty()) {
                return Backend.error("1001", "search_term is required");
            }
            JsonObject answer = Backend.ok();
            answer.add("posts", select(FeedApi.feed(state, posts, categories, editors, request.number("user_id", 0), null).getAsJsonArray("posts"),
                    shown -> (shown.get("title").getAsString() + " " + (shown.get("gist").isJsonNull() ? "" : shown.get("gist").getAsString()))
                            .toLowerCase(Locale.ROOT).contains(word)));
            return answer;
        });
    }

    /**
     * The post's quiz with the ids the app keys answers by; taken is 1 once the user's daily log
     * upload (BackgroundApi) brought its answers.
     */
    private static JsonObject quiz(JsonObject post, State.User user) {
        JsonObject quiz = post.getAsJsonObject("quiz").deepCopy();
        int quizId = quiz.get("id").getAsInt();
        quiz.addProperty("post_id", post.get("id").getAsInt());
        for (JsonElement element : quiz.getAsJsonArray("questions")) {
            JsonObject question = element.getAsJsonObject();
            question.addProperty("quiz_id", quizId);
            for (JsonElement option : question.getAsJsonArray("options")) {
                option.getAsJsonObject().addProperty("question_id", question.get("id").getAsInt());
            }
        }
        int taken = 0;
        for (JsonObject upload : BackgroundApi.logUploads) {
            if (user != null && upload.has("responses_main") && String.valueOf(user.id).equals(upload.get("user_id").getAsString())) {
                for (JsonElement main : upload.getAsJsonArray("responses_main")) {
                    taken |= main.getAsJsonObject().get("quizId").getAsInt() == quizId ? 1 : 0;
                }
            }
        }
        quiz.addProperty("taken", taken);
        return quiz;
    }

    private static JsonArray select(JsonArray rows, Predicate<JsonObject> keep) {
        JsonArray selected = new JsonArray();
        for (JsonElement row : rows) {
            if (keep.test(row.getAsJsonObject())) {
                selected.add(row);
            }
        }
        return selected;
    }
}
