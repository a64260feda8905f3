package tfa.example.PFM2FA.a2fasample.classes;

/**
 * Holds whether the service accepted a push token.
 */
public class InsertUpdatePushNotificationResult {

    private boolean Result;

    public boolean isResult() {
        return Result;
    }

    public void setResult(boolean result) {
        Result = result;
    }
}
