package com.draviria.remode.fcm;

import com.draviria.remode.BaseApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Each refreshed token goes straight to the assistant controller; nothing else happens here.
        String token = FirebaseInstanceId.getInstance().getToken();
        ((BaseApplication) getApplication()).getAssistantController().saveRegisterToken(token);
    }
}
