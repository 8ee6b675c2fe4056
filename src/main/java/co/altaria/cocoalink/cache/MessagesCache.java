/*
 * Converts server JSON into Message models: getMessages feeds each element of an array to
 * getMessage, which copies the id, creation date, title, body, read flag and type. Errors are
 * printed, not thrown, so a bad entry yields null.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesCache {

    /**
     * An element that is not a JSON object ends the loop and returns what was parsed so far; an
     * element that getMessage rejects is stored as null.
     */
    public ArrayList<Message> getMessages(JSONArray array) {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Message message = getMessage(object);
                messages.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    public Message getMessage(JSONObject object) {
        try {
            Message message = new Message();
            message.setServerId(object.getInt("id"));
            message.setDate(object.getString("created_at"));
            message.setTitle(object.getString("title"));
            message.setMessage(object.getString("message"));
            // read and type must be integers or numeric strings, which getInt accepts; any other
            // value makes the whole message null.
            message.setRead(object.getInt("read"));
            message.setType(object.getInt("type"));
            Log.d("Cocoalink 2.0", "Message Id: " + message.getId());
            Log.d("Cocoalink 2.0", "Message Date: " + message.getDate());
            Log.d("Cocoalink 2.0", "Message Title: " + message.getTitle());
            Log.d("Cocoalink 2.0", "Message Message: " + message.getMessage());
            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
