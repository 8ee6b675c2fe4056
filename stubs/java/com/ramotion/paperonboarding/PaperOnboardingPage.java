// Replacement for Paper Onboarding (the served 1.1.3 is AndroidX): only the members this app calls.
package com.ramotion.paperonboarding;

import java.io.Serializable;

/** One page: texts, background colour, large content icon and small bottom-bar icon. */
public class PaperOnboardingPage implements Serializable {
    final String titleText;
    final String descriptionText;
    final int bgColor;
    final int contentIconRes;
    final int bottomBarIconRes;

    public PaperOnboardingPage(String titleText, String descriptionText, int bgColor,
                               int contentIconRes, int bottomBarIconRes) {
        this.titleText = titleText;
        this.descriptionText = descriptionText;
        this.bgColor = bgColor;
        this.contentIconRes = contentIconRes;
        this.bottomBarIconRes = bottomBarIconRes;
    }
}
