// Part of the backend stand-in: accounts (sign-up, phone and Facebook sign-in, profile details,
// referral codes, phone activation, PIN reset) and the Graph "me" of the Facebook sign-in service.
// Codes: 1000 done, 1001 refused (error_text says why), 1002 phone not verified on a new device,
// 1008 the account exists or is gone (the app opens sign-in), 1009 the beta is closed to this person.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class AuthApi {

    private static final Random RANDOM = new Random();
    private static final String BETA_CLOSED = "Cocoalink is in beta testing: only invited testers can join for now.";

    private AuthApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "/api/signup", request -> {
            String phone = request.text("phone");
            String password = request.text("password");
            if (request.text("name").isEmpty() || phone.isEmpty() || password.isEmpty() || password.length() > 4) {
                return Backend.error("1001", "A name, a phone number and a PIN of at most 4 digits are required");
            }
            if (!validDetails(request)) {
                return Backend.error("1001", "Choose a gender and an age range");
            }
            if (state.userByPhone(phone) != null) {
                return Backend.error("1008", "This phone number is already registered. Please sign in.");
            }
            if (!state.mayJoinBeta(phone)) {
                return Backend.error("1009", BETA_CLOSED);
            }
            State.User user = newUser(state);
            user.name = request.text("name");
            user.phone = phone;
            user.password = password;
            user.email = request.text("email_id");
            user.genderId = request.text("gender_id");
            user.ageGroupId = request.text("age_group_id");
            addDevice(user, request);
            sendActivationLink(state, user);
            JsonObject details = state.details(user);
            details.addProperty("hash", user.hash);
            JsonObject answer = Backend.ok();
            answer.add("user", details);
            return answer;
        });
        backend.on("POST", "/api/login", request -> {
            if (!request.text("facebook_user_id").isEmpty()) {
                return facebookLogin(state, request);
            }
            State.User user = state.userByPhone(request.text("phone"));
            if (user == null || !user.password.equals(request.text("password"))) {
                return Backend.error("1001", "Wrong phone number or PIN");
            }
            if (!user.activated && !user.devices.contains(request.text("device_id"))) {
                JsonObject answer = Backend.error("1002", "Verify your phone number with the link we sent you by SMS to sign in on this device");
                answer.add("user", state.details(user));
                return answer;
            }
            addDevice(user, request);
            return loginAnswer(state, user, true);
        });
        backend.on("POST", "/api/user/details", request -> {
            State.User user = state.user(request.number("user_id", 0));
            if (user == null) {
                return Backend.error("1008", "We could not find your account. Please sign in again.");
            }
            if (!validDetails(request)) {
                return Backend.error("1001", "Choose a gender and an age range");
            }
            user.genderId = request.text("gender_id");
            user.ageGroupId = request.text("age_group_id");
            JsonObject answer = Backend.ok();
            answer.add("user", state.details(user));
            return answer;
        });
        backend.on("POST", "/api/save-referral/{user_id}", request -> {
            State.User user = state.user(request.pathNumber("user_id"));
            String code = request.text("referrer-code");
            State.User referrer = null;
            for (State.User other : state.users) {
                if (other != user && !code.isEmpty() && other.referralCode.equalsIgnoreCase(code)) {
                    referrer = other;
                }
            }
            if (user == null || referrer == null) {
                return Backend.error("1001", "This referral code is not valid");
            }
            if (!user.referrerCode.isEmpty()) {
                return Backend.error("1001", "You have already entered a referral code");
            }
            user.referrerCode = referrer.referralCode;
            return Backend.ok();
        });
        backend.on("POST", "/api/activate", request -> {
            State.User user = state.user(request.number("user_id", 0));
            if (user == null || user.hash == 0 || user.hash != request.number("code", -1)) {
                return Backend.error("1001", "This activation code is not valid");
            }
            user.activated = true;
            return loginAnswer(state, user, false);
        });
        backend.on("POST", "/api/signup/verify-code", request -> {
            State.User user = state.userByPhone(request.text("phone"));
            if (user == null) {
                return Backend.error("1001", "No account uses this phone number");
            }
            if (user.activated) {
                return Backend.error("1008", "Your phone number is already verified. Please sign in.");
            }
            if (!state.mayJoinBeta(user.phone)) {
                return Backend.error("1009", BETA_CLOSED);
            }
            sendActivationLink(state, user);
            JsonObject json = new JsonObject();
            json.addProperty("id", user.id);
            json.addProperty("phone", user.phone);
            json.addProperty("email", user.email);
            json.addProperty("hash", user.hash);
            JsonObject answer = Backend.ok();
            answer.add("user", json);
            return answer;
        });
        backend.on("POST", "/api/forgot-password", request -> {
            State.User user = state.userByPhone(request.text("phone"));
            if (user == null) {
                return Backend.error("1001", "No account uses this phone number");
            }
            if (!state.mayJoinBeta(user.phone)) {
                return Backend.error("1009", BETA_CLOSED);
            }
            user.resetToken = String.valueOf(code());
            state.sendSms(user.phone, "Your Cocoalink PIN reset code is " + user.resetToken);
            JsonObject json = new JsonObject();
            json.addProperty("phone", user.phone);
            JsonObject answer = Backend.ok();
            answer.add("user", json);
            return answer;
        });
        backend.on("POST", "/api/verify-reset-code", request -> {
            if (resetUser(state, request) == null) {
                return Backend.error("1001", "This reset code is not valid");
            }
            return Backend.ok();
        });
        backend.on("POST", "/api/reset-password", request -> {
            State.User user = resetUser(state, request);
            String pin = request.text("new_password");
            if (user == null) {
                return Backend.error("1001", "This reset code is not valid");
            }
            if (pin.length() != 4 || !pin.equals(request.text("confirm_password"))) {
                return Backend.error("1001", "Enter the same 4-digit PIN twice");
            }
            user.password = pin;
            user.resetToken = null;
            user.activated = true;
            return Backend.ok();
        });

        // graph.facebook.com: the sign-in service answers "me" for the user its access token belongs to
        backend.on("GET", "/{version}/me", request -> {
            State.FacebookAccount account = null;
            for (State.FacebookAccount each : state.facebookAccounts) {
                if (each.accessToken.equals(request.text("access_token"))) {
                    account = each;
                }
            }
            JsonObject me = new JsonObject();
            // An unknown access_token gets Graph's OAuthException error body with code 190. Here
            // it goes out with HTTP status 200, as every matched route does, whereas Graph answers
            // such a token with status 400.
            if (account == null) {
                JsonObject error = new JsonObject();
                error.addProperty("message", "Invalid OAuth access token.");
                error.addProperty("type", "OAuthException");
                error.addProperty("code", 190);
                me.add("error", error);
                return me;
            }
            for (String field : request.text("fields").split(",")) {
                // Graph reads field modifiers such as picture.type(small) or picture.width(200),
                // but this stub cuts each field at its first dot and drops the modifier. So
                // "picture.type(small)" becomes "picture" and still gets the large-type URL below.
                field = field.replaceAll("\\..*", "").trim();
                if (field.equals("id") || field.equals("name")) {
                    me.addProperty(field, field.equals("id") ? account.id : account.name);
                } else if (field.equals("email") && !account.email.isEmpty()) {
                    me.addProperty("email", account.email);
                } else if (field.equals("first_name") || field.equals("last_name")) {
                    // first_name and last_name come from splitting the one stored name at its
                    // first space, whereas Graph keeps them as separate profile fields. For
                    // example, "Ana Maria Lopez" gives "Ana" and "Maria Lopez", and a one-word
                    // name gives that same word for both.
                    String[] names = account.name.split(" ", 2);
                    me.addProperty(field, field.equals("first_name") ? names[0] : names[names.length - 1]);
                } else if (field.equals("picture")) {
                    JsonObject data = new JsonObject();
                    data.addProperty("url", "https://graph.facebook.com/" + account.id + "/picture?type=large");
                    // is_silhouette is always false and no width or height is sent, whereas Graph
                    // reports true for its default placeholder image and includes the picture's
                    // size. The url leads to the /{id}/picture route below when graph.facebook.com
                    // resolves to this server.
                    data.addProperty("is_silhouette", false);
                    JsonObject picture = new JsonObject();
                    picture.add("data", data);
                    me.add("picture", picture);
                }
            }
            return me;
        });
        // Every id gets the same facebook-picture.png bytes with status 200, and the type and
        // other query options are ignored. Graph instead answers /{id}/picture with a redirect to
        // the image unless redirect=0 is asked.
        backend.on("GET", "/{id}/picture", request ->
                new Request.Raw(Files.readAllBytes(new File(state.dataDir, "facebook-picture.png").toPath()), "image/png"));
    }

    private static JsonObject facebookLogin(State state, Request request) throws Exception {
        String facebookUserId = request.text("facebook_user_id");
        State.User user = null;
        for (State.User each : state.users) {
            if (each.facebookUserId.equals(facebookUserId)) {
                user = each;
            }
        }
        if (user == null) {
            for (State.User each : state.users) {
                if (!each.email.isEmpty() && each.email.equalsIgnoreCase(request.text("email"))) {
                    return Backend.error("1001", "Email Already Registered");
                }
            }
            if (!state.mayJoinBeta(facebookUserId)) {
                return Backend.error("1009", BETA_CLOSED);
            }
            user = newUser(state);
            user.facebookUserId = facebookUserId;
        }
        user.name = request.text("name");
        user.email = request.text("email");
        user.profileImage = request.text("profile_image");
        addDevice(user, request);
        return loginAnswer(state, user, true);
    }

    private static State.User newUser(State state) {
        State.User user = state.newUser();
        user.referralCode = "CL" + (1000 + user.id);
        user.referralLink = "https://app.example/invite/" + user.referralCode;
        return user;
    }

    private static void sendActivationLink(State state, State.User user) {
        user.hash = code();
        state.sendSms(user.phone, "Welcome to Cocoalink! Verify your phone number: https://app-backend.example/activate/" + user.hash);
    }

    /** The user of the phone sent, when reset_token is the code last sent to it. */
    private static State.User resetUser(State state, Request request) {
        State.User user = state.userByPhone(request.text("phone"));
        return user != null && user.resetToken != null && user.resetToken.equals(request.text("reset_token")) ? user : null;
    }

    private static boolean validDetails(Request request) {
        int gender = request.number("gender_id", 0);
        int ageGroup = request.number("age_group_id", 0);
        return (gender == 1 || gender == 2) && ageGroup >= 1 && ageGroup <= 5;
    }

    private static void addDevice(State.User user, Request request) {
        String deviceId = request.text("device_id");
        if (!deviceId.isEmpty() && !user.devices.contains(deviceId)) {
            user.devices.add(deviceId);
        }
        if (!request.text("device_code").isEmpty()) {
            user.deviceCode = request.text("device_code");
        }
    }

    /** data: details, points and milestones (and the users' ranking): what login and activation answer. */
    private static JsonObject loginAnswer(State state, State.User user, boolean withRanking) throws Exception {
        JsonArray milestones = state.seed("milestones.json").getAsJsonArray();
        List<State.User> users = new ArrayList<>(state.users);
        users.sort((a, b) -> b.totalPoints - a.totalPoints);
        JsonArray ranking = new JsonArray();
        JsonObject points = null;
        for (State.User each : users) {
            JsonObject milestone = milestones.get(0).getAsJsonObject();
            for (JsonElement element : milestones) {
                if (element.getAsJsonObject().get("value").getAsInt() <= each.totalPoints) {
                    milestone = element.getAsJsonObject();
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", each.id);
            row.addProperty("rank", 1 + (int) users.stream().filter(other -> other.totalPoints > each.totalPoints).count());
            row.addProperty("name", each.name);
            row.addProperty("image", each.profileImage);
            row.addProperty("achievement", milestone.get("name").getAsString());
            row.addProperty("achievement_id", milestone.get("id").getAsInt());
            row.addProperty("total_points", each.totalPoints);
            ranking.add(row);
            if (each == user) {
                points = row;
            }
        }
        JsonObject data = new JsonObject();
        data.add("details", state.details(user));
        data.add("points", points);
        data.add("milestones", milestones);
        if (withRanking) {
            data.add("ranking", ranking);
        }
        JsonObject answer = Backend.ok();
        answer.add("data", data);
        return answer;
    }


    /** A 4-digit code, as sent by SMS. */
    private static int code() {
        return 1000 + RANDOM.nextInt(9000);
    }
}
