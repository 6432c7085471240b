// Stand-in for Encryption (se.simbio.encryption), which no registry here serves. It decrypts nothing and holds no
// decoder: decrypt gives back the text it is given, unchanged. (The billing configuration that calls it must get a
// non-empty string, which Checkout's Billing checks; that text is no key, so no purchase verifies.)
package se.simbio.encryption;

public class Encryption {

    private Encryption() {
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption();
    }

    public String decrypt(String data) {
        return data;
    }
}
