package com.tencent.qnet.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * 上报数据用的盐、AES 密钥和请求签名
 */
public class CustomEncryption {
    private static final String SALT_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom s_random = new SecureRandom();
    private static byte[] s_aesKey = null;

    // 20 字节的随机盐（字母和数字），加在明文前面
    public static String getRandom20bytesSalt() {
        StringBuilder salt = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            salt.append(SALT_CHARS.charAt(s_random.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }

    // AES-128 密钥（16 字节），进程内生成一次
    public static synchronized byte[] getAESKey() throws NoSuchAlgorithmException {
        if (s_aesKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, s_random);
            s_aesKey = generator.generateKey().getEncoded();
        }
        return s_aesKey.clone();
    }

    // 请求签名：时间戳、版本号和消息体的 SHA-256 摘要（小写十六进制）
    public static String createEncInfoSign(String timestamp, String version, String body) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));
        digest.update(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
        digest.update(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
