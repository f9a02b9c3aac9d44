package com.alipay.pay;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {
    // sign_type "RSA": SHA1withRSA over the UTF-8 bytes, with the PKCS#8 private key in Base64
    public static String sign(String content, String privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey))));
            signature.update(content.getBytes("UTF-8"));
            return Base64.encode(signature.sign());
        } catch (Exception e) {
            throw new IllegalArgumentException("sign failed", e);
        }
    }
}
