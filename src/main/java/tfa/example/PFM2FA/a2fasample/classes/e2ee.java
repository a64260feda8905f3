/*
 * Public-field holder filled by e2eeFunction.presession; encrptedPas is not set there.
 */
package tfa.example.PFM2FA.a2fasample.classes;

public class e2ee {
    public String PublicKey;
    public String RandomNumber;
    public String SessionID;
    public String encrptedPas;
}
