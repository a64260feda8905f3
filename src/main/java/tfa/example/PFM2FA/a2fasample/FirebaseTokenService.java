/*
 * Runs when Firebase issues a new instance ID token; it fetches the current token and prints the
 * stack trace of any exception.
 */
package tfa.example.PFM2FA.a2fasample;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseTokenService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        try {
            String refreshToken = FirebaseInstanceId.getInstance().getToken();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
