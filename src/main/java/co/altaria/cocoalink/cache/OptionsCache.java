/*
 * Maps server JSON to Option models, one per array element, through getOptions and getOption;
 * QuestionsCache uses it for each question's options. Errors are printed and produce null entries
 * or a cut-off list.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Option;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsCache {

    /**
     * Parsing stops at the first element that is not a JSON object and keeps the options that came
     * before it.
     */
    public ArrayList<Option> getOptions(JSONArray array) {
        ArrayList<Option> options = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Option option = getOption(object);
                options.add(option);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return options;
    }

    public Option getOption(JSONObject object) {
        try {
            Option option = new Option();
            option.setId(object.getInt("id"));
            option.setQuestionId(object.getInt("question_id"));
            option.setTitle(object.getString("title"));
            // Every parsed option starts unselected; the selection is not read from the JSON.
            option.setSelected(false);
            Log.d("Cocoalink 2.0", "Option Id: " + option.getId());
            Log.d("Cocoalink 2.0", "Option Question Id: " + option.getQuestionId());
            Log.d("Cocoalink 2.0", "Option Title: " + option.getTitle());
            Log.d("Cocoalink 2.0", "Option Selected: " + option.isSelected());
            return option;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
