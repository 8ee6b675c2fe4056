/*
 * A single callback that passes on the Category whose checked state has just changed.
 */
package co.altaria.cocoalink.callbacks;

import co.altaria.cocoalink.model.Category;

/**
 * Told when a category row of the feed's filter panel is checked or unchecked.
 */
public interface SelectedCategoryListener {
    void onCategoryCheckedChange(Category category);
}
