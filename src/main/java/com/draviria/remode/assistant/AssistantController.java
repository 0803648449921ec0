/*
 * Contract for pairing this app through a short code: starting or finishing registration, storing
 * the push token, watching device and user registration for an id, and unregistering either side.
 */
package com.draviria.remode.assistant;

public interface AssistantController {
    boolean isEnabled();

    void startRegistration(String appId);

    void register(String email, String appId);

    void saveRegisterToken(String token);

    void addDeviceListener(DeviceRegistrationListener listener, String matchId);

    void addUserListener(UserRegistrationListener listener, String matchId);

    void removeDeviceListener(DeviceRegistrationListener listener, String matchId);

    void removeUserListener(UserRegistrationListener listener, String matchId);

    void unregisterUser(String matchId);

    void unregisterDevice(String matchId);
}
