// Part of the backend stand-in: what it remembers. Seed content is data (stubs/backend/data/*.json,
// folder given by -Dbackend.data), loaded at start; users, devices and what they send are kept here.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
        public final List<String> devices = new ArrayList<>();
        /** Posts the user likes (user_liked and like_count in the feed). */
        public final Set<Integer> likedPosts = new HashSet<>();
        /** Installs through the user's referral link (the dynamic-link service counts them). */
        public int referralDownloads;
        /** The preferences the settings last synced for the user, as sent; null before. */
        public JsonObject preferences;
    }

    public final File dataDir;
    public final List<User> users = new ArrayList<>();
    /** Devices that announced themselves through /api/app-initialize: device_id to the fields sent. */
    public final Map<String, Map<String, String>> installs = new LinkedHashMap<>();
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
    public JsonElement seed(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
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
}
