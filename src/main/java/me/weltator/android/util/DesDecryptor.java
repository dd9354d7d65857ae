/*
 * Decrypts a hex-encoded DES ciphertext into a String, using a key built from a seed string; every
 * failure is printed and gives null.
 */
package me.weltator.android.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public enum DesDecryptor {
    INSTANCE;

    /**
     * DESKeySpec takes the first 8 bytes of seed.getBytes() in the platform charset, so a shorter
     * seed makes it throw and the method return null. The plaintext is also decoded with the
     * platform charset.
     */
    public String decrypt(String src, String seed) {
        String de = null;
        try {
            // DES算法要求有一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // 创建一个DESKeySpec对象
            DESKeySpec desKey = new DESKeySpec(seed.getBytes());
            //创建一个DES算法的密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey key = keyFactory.generateSecret(desKey);
            //Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, key, sr);
            // 执行解密操作
            de = new String(cipher.doFinal(hexToBytes(src.getBytes())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return de;
    }

    /**
     * 将16进制转换为二进制
     */
    private byte[] hexToBytes(byte[] hexStr) {
        // An odd length cannot split into pairs and throws; decrypt catches it and returns null.
        if (hexStr.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        byte[] result = new byte[hexStr.length / 2];
        // Each pair of hex characters becomes one byte: "0aff" gives 0x0a, then 255 cast to (byte)
        // -1. Non-hex characters make parseInt throw.
        for (int i = 0; i < hexStr.length; i += 2) {
            String item = new String(hexStr, i, 2);
            result[i / 2] = (byte) Integer.parseInt(item, 16);
        }
        return result;

    }
}
