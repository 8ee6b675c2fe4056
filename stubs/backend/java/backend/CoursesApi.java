// Part of the backend stand-in: the courses (list, search, a course's details with its lessons and
// ranking, the users' ratings). Courses are seed data (courses.json: lessons = ids of posts.json,
// ratings = other farmers' stars, farmers = other farmers' points). What a user did in a course comes
// with the daily log upload (BackgroundApi): a course row there means the user took it, its taken
// the lessons opened; the points are those of the user's quiz answers that carry the course.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CoursesApi {

    private CoursesApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        JsonArray courses = state.seed("courses.json").getAsJsonArray();
        JsonArray posts = state.seed("posts.json").getAsJsonArray();
        JsonArray categories = state.seed("categories.json").getAsJsonArray();
        JsonArray editors = state.seed("editors.json").getAsJsonArray();

        backend.on("POST", "/api/courses", request -> list(state, courses, editors, state.user(request.number("user_id", 0)), ""));
        backend.on("POST", "/api/courses/search", request -> {
            if (request.text("search_term").isEmpty()) {
                return Backend.error("1001", "Enter something to search for");
            }
            return list(state, courses, editors, state.user(request.number("user_id", 0)), request.text("search_term").toLowerCase(Locale.ROOT));
        });
        backend.on("POST", "/api/course", request -> {
            State.User user = state.user(request.number("user_id", 0));
            JsonObject course = State.byId(courses, request.number("course_id", 0));
            if (course == null) {
                return Backend.error("1005", "No such course");
            }
            int id = course.get("id").getAsInt();
            JsonArray shown = FeedApi.feed(state, posts, categories, editors, user == null ? 0 : user.id, null).getAsJsonArray("posts");
            JsonArray lessons = new JsonArray();
            int total = 0;
            for (JsonElement lesson : course.getAsJsonArray("lessons")) {
                lessons.add(State.byId(shown, lesson.getAsInt()));
                JsonObject post = State.byId(posts, lesson.getAsInt());
                if (post.has("quiz")) {
                    for (JsonElement question : post.getAsJsonObject("quiz").getAsJsonArray("questions")) {
                        total += question.getAsJsonObject().get("points").getAsInt();
                    }
                }
            }
            JsonObject details = row(state, course, editors, user);
            details.addProperty("total_points", total);
            details.addProperty("earned_points", user == null ? 0 : points(user, id));
            details.addProperty("taken", user == null || taken(user, id) == null ? "" : taken(user, id));

            List<JsonObject> farmers = new ArrayList<>();
            for (JsonElement farmer : course.getAsJsonArray("farmers")) {
                farmers.add(ranked(0, "", farmer.getAsJsonObject().get("name").getAsString(), farmer.getAsJsonObject().get("points").getAsInt()));
            }
            for (State.User other : state.users) {
                if (points(other, id) > 0) {
                    farmers.add(ranked(other.id, other.profileImage, other.name, points(other, id)));
                }
            }
            farmers.sort((a, b) -> b.get("total_points").getAsInt() - a.get("total_points").getAsInt());
            JsonArray ranking = new JsonArray();
            for (JsonObject farmer : farmers) {
                farmer.addProperty("rank", ranking.size() + 1);
                ranking.add(farmer);
            }
            JsonObject data = new JsonObject();
            data.add("details", details);
            data.add("lessons", lessons);
            data.add("ranking", ranking);
            JsonObject answer = Backend.ok();
            answer.add("data", data);
            return answer;
        });
        backend.on("POST", "/api/courses/rate", request -> {
            State.User user = state.user(request.number("user_id", 0));
            JsonObject course = State.byId(courses, request.number("course_id", 0));
            float rating = request.decimal("rating", -1);
            if (user == null) {
                return Backend.error("1001", "Unknown user");
            } else if (course == null) {
                return Backend.error("1001", "Unknown course");
            } else if (rating < 0 || rating > 5) {
                return Backend.error("1001", "A rating is from 0 to 5 stars");
            }
            user.courseRatings.put(course.get("id").getAsInt(), new String[]{String.valueOf(rating), request.text("review")});
            return Backend.ok();
        });
    }

    /** The courses whose title or description holds the term (all for ""), as the user sees them. */
    private static JsonObject list(State state, JsonArray courses, JsonArray editors, State.User user, String term) {
        JsonArray data = new JsonArray();
        for (JsonElement element : courses) {
            JsonObject course = element.getAsJsonObject();
            if (!(course.get("title").getAsString() + " " + course.get("description").getAsString()).toLowerCase(Locale.ROOT).contains(term)) {
                continue;
            }
            int id = course.get("id").getAsInt();
            int subscribers = course.get("subscribers").getAsInt();
            for (State.User other : state.users) {
                subscribers += taken(other, id) != null ? 1 : 0;
            }
            JsonObject row = row(state, course, editors, user);
            row.addProperty("subscribers", subscribers);
            row.addProperty("subscribed", user != null && taken(user, id) != null ? 1 : 0);
            data.add(row);
        }
        JsonObject answer = Backend.ok();
        answer.add("data", data);
        return answer;
    }

    /** The fields of the list and of the details: the course, its author, the user's stars and the average. */
    private static JsonObject row(State state, JsonObject course, JsonArray editors, State.User user) {
        int id = course.get("id").getAsInt();
        JsonObject row = new JsonObject();
        for (String field : new String[]{"id", "title", "description", "user_id"}) {
            row.add(field, course.get(field));
        }
        row.addProperty("user_name", State.byId(editors, course.get("user_id").getAsInt()).get("name").getAsString());
        float sum = 0;
        int count = 0;
        for (JsonElement stars : course.getAsJsonArray("ratings")) {
            sum += stars.getAsFloat();
            count++;
        }
        for (State.User other : state.users) {
            String[] given = other.courseRatings.get(id);
            if (given != null && Float.parseFloat(given[0]) > 0) {
                sum += Float.parseFloat(given[0]);
                count++;
            }
        }
        String[] mine = user == null ? null : user.courseRatings.get(id);
        JsonObject rating = new JsonObject();
        rating.addProperty("user_rating", mine == null ? "0.0" : mine[0]);
        rating.addProperty("user_review", mine == null ? "" : mine[1]);
        rating.addProperty("average_rating", count == 0 ? "0.0" : String.format(Locale.US, "%.1f", sum / count));
        row.add("rating", rating);
        return row;
    }

    /** The lessons the user took in the course, as last uploaded; null when the user never took it. */
    private static String taken(State.User user, int courseId) {
        String taken = null;
        for (JsonObject upload : uploads(user)) {
            for (JsonElement course : upload.has("courses") ? upload.getAsJsonArray("courses") : new JsonArray()) {
                if (course.getAsJsonObject().get("id").getAsInt() == courseId) {
                    taken = course.getAsJsonObject().get("taken").getAsString();
                }
            }
        }
        return taken;
    }

    /** The points of the user's uploaded quiz answers for the course. */
    private static int points(State.User user, int courseId) {
        int points = 0;
        for (JsonObject upload : uploads(user)) {
            for (JsonElement response : upload.has("responses") ? upload.getAsJsonArray("responses") : new JsonArray()) {
                if (response.getAsJsonObject().get("courseID").getAsInt() == courseId) {
                    points += response.getAsJsonObject().get("points").getAsInt();
                }
            }
        }
        return points;
    }

    private static List<JsonObject> uploads(State.User user) {
        List<JsonObject> uploads = new ArrayList<>();
        for (JsonObject upload : BackgroundApi.logUploads) {
            if (upload.has("user_id") && String.valueOf(user.id).equals(upload.get("user_id").getAsString())) {
                uploads.add(upload);
            }
        }
        return uploads;
    }

    private static JsonObject ranked(int id, String image, String name, int points) {
        JsonObject farmer = new JsonObject();
        farmer.addProperty("id", id);
        farmer.addProperty("image", image);
        farmer.addProperty("name", name);
        farmer.addProperty("total_points", points);
        return farmer;
    }

}
