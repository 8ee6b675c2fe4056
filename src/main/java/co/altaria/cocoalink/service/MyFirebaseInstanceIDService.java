/*
 * Declares one private method with an empty body; nothing here calls it.
 */
package co.altaria.cocoalink.service;

public class MyFirebaseInstanceIDService {

    private void sendRegistrationToServer(String refreshedToken) {
    }
}
