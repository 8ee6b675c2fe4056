// Part of the backend stand-in: what it remembers. Seed content is data (stubs/backend/data/*.json,
// folder given by -Dbackend.data), loaded at start; users, devices and what they send are kept here.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

    /** A user of the app, as the server knows it. */
    public static class User {
        public int id;
        public String name = "";
        public String phone = "";
        public String password = "";
        public String email = "";
        public String profileImage = "";
        public String genderId = "";
        public String ageGroupId = "";
        public String facebookUserId = "";
        public String deviceCode = "";
        public String referralLink = "";
        public String referrerCode = "";
        public int hash;
        public int totalPoints;
        public String resetToken;
        /** Opted in to the competition; its points of this week [0] and of last week [1]. */
        public boolean optedInCompetition;
        public final int[] weekPoints = new int[2];
        public final List<String> devices = new ArrayList<>();
        /** The phone number is verified (by the activation link or a PIN reset code sent to it). */
        public boolean activated;
        /** The code other users enter to say this user invited them. */
        public String referralCode = "";
        /** Settings from /api/sync-preferences; the level also from /api/sync-level. */
        public boolean allowTracking;
        public int climateImpactZone;
        public String defaultLocation = "";
        public int userLevel;
        public final List<JsonObject> trackingData = new ArrayList<>();
        /** Posts the user likes (user_liked and like_count in the feed). */
        public final Set<Integer> likedPosts = new HashSet<>();
        /** Installs through the user's referral link (the dynamic-link service counts them). */
        public int referralDownloads;
        /** The user's rating and review of each input rated (/api/inputs/rate): input id to {rating, review}. */
        public final Map<Integer, String[]> inputRatings = new HashMap<>();
        /** The same for each course rated (/api/courses/rate). */
        public final Map<Integer, String[]> courseRatings = new HashMap<>();
    }

    /** An account of the Facebook sign-in service: what its Graph "me" answers for the access token. */
    public static class FacebookAccount {
        public String id = "";
        public String name = "";
        public String email = "";
        public String accessToken = "";
    }

    public final File dataDir;
    public final List<User> users = new ArrayList<>();
    /** Devices that announced themselves through /api/app-initialize: device_id to the fields sent. */
    public final Map<String, Map<String, String>> installs = new LinkedHashMap<>();
    public final List<FacebookAccount> facebookAccounts = new ArrayList<>();
    /** Text messages sent to each phone number, oldest first: what the user's phone receives. */
    public final Map<String, List<String>> sms = new LinkedHashMap<>();
    /** While the beta is closed, only these phone numbers and Facebook ids may join or recover a PIN. */
    public boolean betaOnly;
    public final Set<String> betaTesters = new HashSet<>();
    /** In-app messages: id, created_at, title, message, type; with user_id only for that user. */
    public final List<JsonObject> messages = new ArrayList<>();
    private int nextUserId = 1;

    private State(File dataDir) {
        this.dataDir = dataDir;
    }

    static State load() {
        return new State(new File(System.getProperty("backend.data", "stubs/backend/data")));
    }

    /** A seed file of the data folder, parsed. */
    public JsonElement seed(String name) {
        try {
            byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
            return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public User newUser() {
        User user = new User();
        user.id = nextUserId++;
        users.add(user);
        return user;
    }

    public User user(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    public User userByPhone(String phone) {
        for (User user : users) {
            if (!phone.isEmpty() && user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    public boolean mayJoinBeta(String phoneOrFacebookId) {
        return !betaOnly || betaTesters.contains(phoneOrFacebookId);
    }

    public void sendSms(String phone, String text) {
        sms.computeIfAbsent(phone, number -> new ArrayList<>()).add(text);
    }

    /** The user's row as the app's parsers read it (DETAILS in the app's login answers). */
    public JsonObject details(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("phone", user.phone);
        json.addProperty("email", user.email);
        json.addProperty("profile_image", user.profileImage);
        json.addProperty("gender_id", user.genderId);
        json.addProperty("age_group_id", user.ageGroupId);
        json.addProperty("facebook_user_id", user.facebookUserId);
        json.addProperty("referral_link", user.referralLink);
        return json;
    }

    /** The row of a seed list with that id, or null. */
    public static JsonObject byId(JsonArray rows, int id) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get("id").getAsInt() == id) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** A media file of the data folder (media/<folder>/<file>), or a 404 answer. */
    public Object media(String folder, String file) throws IOException {
        File media = new File(new File(dataDir, "media/" + folder), file);
        if (!media.isFile()) {
            return Backend.error("404", "No such media: " + file);
        }
        String type = file.endsWith(".png") ? "image/png" : file.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        return new Request.Raw(Files.readAllBytes(media.toPath()), type);
    }
}
