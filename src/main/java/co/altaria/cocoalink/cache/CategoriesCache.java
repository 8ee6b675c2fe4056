/*
 * Maps a JSON array of categories to Category objects with id and name, each starting unselected,
 * and can re-serialize the array's objects to JSON text.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesCache {

    public ArrayList<Category> getCategories(JSONArray jsonArray){
        ArrayList<Category> categories = new ArrayList<>();
        try {
            // A category that fails to parse is added as null; an element that is not an object
            // stops the loop and the categories read so far are returned.
            for(int x = 0; x < jsonArray.length(); x++){
                Category category = getCategory(jsonArray.getJSONObject(x));
                categories.add(category);
            }
            return categories;
        }
        catch (Exception e){
            e.printStackTrace();
            return categories;
        }
    }

    public Category getCategory(JSONObject jsonObject){
        try {
            Category category = new Category();
            category.setId(jsonObject.getInt("id"));
            category.setName(jsonObject.getString("name"));
            category.setSelected(false);
            Log.d("Cocoalink 2.0", "Category Id: " + category.getId());
            Log.d("Cocoalink 2.0", "Category Name: " + category.getName());
            Log.d("Cocoalink 2.0", "Category Selected: true");
            return category;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public String getCategoryIds(JSONArray jsonArray){
        JSONArray categoryIds  = new JSONArray();
        try {
            for(int x = 0; x < jsonArray.length(); x++){
                // Each object is copied as is; at the first non-object element copying stops, and
                // the text still holds the elements copied before it, e.g. [{"id":3}].
                categoryIds.put(jsonArray.getJSONObject(x));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return categoryIds.toString();
    }
}
