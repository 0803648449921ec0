/*
 * Callbacks for user-side registration changes; started carries no phrase.
 */
package com.draviria.remode.assistant;

public interface UserRegistrationListener {
    void onUserRegistrationStarted();

    void onUserRegistered();

    void onUserUnregistered();
}
