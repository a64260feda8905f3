/*
 * Groups the login request fields and the login result fields as two inner classes. Because they
 * are non-static, each needs an enclosing login instance, as in new login().new loginCredential().
 */
package tfa.example.PFM2FA.a2fasample.classes;

public class login {

    // Credential require for login
    public class loginCredential{
        public String username;
        public String password;
        public String registerKey;
        public String randomNumber;

    }

    // Result return after login
    public class loginResult{
        public int ResultCode;
        public String Msg;
        public String AppName;
        public String AppID;
        public String RegisterKey;
        public String ServiceNamePath;
        public String ServiceHost;
        public String DefaultTradingPlatform;

    }
}
