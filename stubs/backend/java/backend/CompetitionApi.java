// Part of the backend stand-in: the farmers' competition (opt-in, weekly rankings, rules and terms pages).
// The other competitors of each week are seed data (competition.json); the users' own rows come from State.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class CompetitionApi {

    private CompetitionApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "/api/opt-in/{user_id}", request -> {
            State.User user = user(state, request);
            if (user == null) {
                return Backend.error("1001", "Unknown user");
            }
            user.optedInCompetition = true;
            return Backend.ok();
        });
        backend.on("GET", "/api/competition/user/{user_id}", request -> {
            State.User user = user(state, request);
            if (user == null) {
                return Backend.error("1001", "Unknown user");
            }
            int week = request.number("last_week", 0) == 1 ? 1 : 0;
            JsonArray ranking = ranking(state, week);
            JsonObject points = new JsonObject();
            points.addProperty("total_points", user.weekPoints[week]);
            points.addProperty("rank", 0);
            for (JsonElement row : ranking) {
                if (row.getAsJsonObject().get("id").getAsInt() == user.id) {
                    points.add("rank", row.getAsJsonObject().get("rank"));
                }
            }
            JsonObject data = new JsonObject();
            data.add("details", state.details(user));
            data.add("points", points);
            data.add("ranking", ranking);
            JsonObject answer = Backend.ok();
            answer.add("data", data);
            return answer;
        });
        backend.on("GET", "/competition/rules", request -> page(state, "competition-rules.html"));
        backend.on("GET", "/competition/term-conditions", request -> page(state, "competition-terms.html"));
    }

    private static State.User user(State state, Request request) {
        try {
            return state.user(Integer.parseInt(request.path("user_id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The week's seeded competitors and the opted-in users, most points first, ranked 1, 2, 3... */
    private static JsonArray ranking(State state, int week) throws Exception {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : state.seed("competition.json").getAsJsonObject().getAsJsonArray(week == 1 ? "last_week" : "this_week")) {
            rows.add(row.getAsJsonObject());
        }
        for (State.User user : state.users) {
            if (user.optedInCompetition) {
                JsonObject row = new JsonObject();
                row.addProperty("id", user.id);
                row.addProperty("name", user.name);
                row.addProperty("image", user.profileImage);
                row.addProperty("achievement", "");
                row.addProperty("achievement_id", 1);
                row.addProperty("total_points", user.weekPoints[week]);
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.get("total_points").getAsInt() - a.get("total_points").getAsInt());
        JsonArray ranking = new JsonArray();
        for (JsonObject row : rows) {
            row.addProperty("rank", ranking.size() + 1);
            ranking.add(row);
        }
        return ranking;
    }

    private static Request.Raw page(State state, String name) throws Exception {
        return new Request.Raw(Files.readAllBytes(new File(state.dataDir, name).toPath()), "text/html; charset=utf-8");
    }
}
