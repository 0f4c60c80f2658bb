/*
 * Turns a .zip file into an encrypted .wes copy and a .wes file back into a plain copy, using AES
 * in ECB mode with PKCS5 padding. Both directions build their key from the same encryptKey seed
 * through initSecretKey and toKey. The public package methods check the path suffix and that the
 * file exists. They then wrap the file in a cipher stream and let FileUtils copy that stream to
 * the target, reporting the outcome as a boolean instead of throwing.
 */
package weaver.monitor.robot.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.FileUtils;

public class EncryUtil {

    /**
     * Seed shared by encryptPackage and decryptPackage, so both directions must use this same
     * value.
     */
    private static String encryptKey = "ENCRYPT_KEY_PLACEHOLDER";
    private static Logger logger = LogManager.getLogger(EncryUtil.class);

    /**
     * 加密zip包
     * @param sourceZipPath
     * @param targetWesPath
     * @return
     */
    public static boolean encryptPackage(String sourceZipPath, String targetWesPath){
        try {
            // Rejects null, blank or non-.zip paths before touching the disk; the suffix test is
            // case-sensitive, so "A.ZIP" is refused.
            if(sourceZipPath == null || "".equals(sourceZipPath.trim()) || !sourceZipPath.endsWith(".zip")){
                logger.error("文件路径不合法，无法进行加密");
                return false;
            }
            File sourceFile = new File(sourceZipPath);
            if(!sourceFile.exists()){
                logger.error("zip源文件不存在");
                return false;
            }

            //加密
            try(InputStream sourceStream = new BufferedInputStream(new FileInputStream(sourceFile));
                InputStream encryptedStream = encrypt(sourceStream, encryptKey);) {
                // Bytes are encrypted only as the copy reads the cipher stream; try-with-resources
                // closes both streams, and any error falls to the outer catch and returns false.
                FileUtils.copyInputStreamToFile(encryptedStream, new File(targetWesPath));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 解密
     * @param sourceWesPath
     * @param targetZipPath
     * @return
     */
    public static boolean decryptPackage(String sourceWesPath, String targetZipPath){
        try {
            // Same gate as encryptPackage, but the path must end in ".wes".
            if(sourceWesPath == null || "".equals(sourceWesPath.trim()) || !sourceWesPath.endsWith(".wes")){
                logger.error("文件路径不合法，无法进行解密");
                return false;
            }
            File sourceFile = new File(sourceWesPath);
            if(!sourceFile.exists()){
                logger.error("wes源文件不存在");
                return false;
            }

            //解密
            try(InputStream sourceStream = new BufferedInputStream(new FileInputStream(sourceWesPath));
                InputStream decryptedStream = decrypt(sourceStream, encryptKey);) {
                // A failure while reading, decrypting or writing is caught here, logged and
                // reported as false.
                FileUtils.copyInputStreamToFile(decryptedStream, new File(targetZipPath));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }




    /**
     * Returns an encrypting view of inputStream; nothing is read until the caller reads the
     * result, and closing the result also closes inputStream.
     */
    private static InputStream encrypt(InputStream inputStream, String secretKey) throws Exception{

        //生成密钥
        byte[] keyBytes= initSecretKey(secretKey);
        Key key=toKey(keyBytes);

        //生成cipher
        Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        //生成加密流
        CipherInputStream cipherStream = new CipherInputStream(inputStream, cipher);

        return cipherStream;

    }



    /**
     * 初始化密钥
     * @param seed
     * @return
     */
    public static byte[] initSecretKey(String seed) {
        // Builds a 128-bit (16-byte) AES key from a SHA1PRNG random source seeded with the
        // string's bytes; if either algorithm is unavailable it returns an empty array, which the
        // SecretKeySpec in toKey rejects with IllegalArgumentException.
        KeyGenerator keyGenerator = null;
        try {
			keyGenerator = KeyGenerator.getInstance("AES");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	        // AES 要求密钥长度为 128|192|256 位
	        random.setSeed(seed.getBytes());
	        keyGenerator.init(128, random);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return new byte[0];
		} //生成一个128位的随机源,根据传入的字节数组

        SecretKey secretKey = keyGenerator.generateKey(); //产生原始对称密钥
        return secretKey.getEncoded(); //返回基本编码格式的密钥
    }

    //转换为密钥
    private static Key toKey(byte[] key){
        Key secretKey = new SecretKeySpec(key, "AES"); //生成密钥
        return secretKey;
    }


    /**
     * 解密
     * @param inputStream
     * @param secretKey
     * @return
     * @throws Exception
     */
    public static InputStream decrypt(InputStream inputStream , String secretKey) throws Exception{

        //生成密钥
        byte[] keyBytes= initSecretKey(secretKey);
        Key key=toKey(keyBytes);

        //生成cipher
        Cipher  cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Mirrors encrypt except for the cipher mode, so the output matches the original zip only
        // when the seed here matches the one used for encryption.
        cipher.init(Cipher.DECRYPT_MODE, key);

        //生成解密流
        CipherInputStream cipherStream = new CipherInputStream(inputStream, cipher);

        return cipherStream;

    }


}
