/*
 * A Firebase messaging service that initialises the ClientManager singleton with the application
 * context when created, then passes each push's data map and each new token to it.
 */
package so1.sp.smartportal13;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives pushes and new tokens and hands them to ClientManager.
 */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        ClientManager.getInstance().init(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ClientManager.getInstance().handle(this, message.getData());
    }

    @Override
    public void onNewToken(String token) {
        ClientManager.getInstance().startSubmit(this, token);
    }
}
