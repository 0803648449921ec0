/*
 * Receives the raw registration status, or a reset when none exists.
 */
package com.draviria.remode.assistant;

import com.draviria.remode.model.RegistrationStatus;

public interface RegistrationStateListener {
    void onStateChanged(RegistrationStatus status);

    void onStateReset();
}
