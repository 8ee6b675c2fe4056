// Replacement for Paper Onboarding (the served 1.1.3 is AndroidX): only the members this app calls.
package com.ramotion.paperonboarding.listeners;

public interface PaperOnboardingOnRightOutListener {
    void onRightOut();
}
