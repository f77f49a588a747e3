/*
 * AES helpers that create keys (random, or derived with SHA-256 from a string together with an
 * IV), store a key as raw bytes in the app's files directory, convert keys to and from Base64, and
 * encrypt or decrypt strings and streams. String encryption returns Base64 of the cipher output.
 * decrypt always uses AES/CBC/PKCS5Padding, so it pairs only with encrypt called with that
 * transformation and the same key and IV. The six stream methods share one loop: read a chunk,
 * pass it to Cipher.update, write whatever comes out, call doFinal to flush the last block, then
 * close both streams.
 */
package in_s.plyask.tca.util;

import android.util.Log;
import android.util.Pair;

import in_s.plyask.tca.TcaApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
    /**
     * Returns a fresh random AES key of sizeKey bits. AES accepts 128, 192 or 256, and
     * KeyGenerator.init rejects other sizes with InvalidParameterException. A missing AES provider
     * is rethrown as an unchecked exception.
     */
    public static SecretKey generateKey(int sizeKey) {
        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(sizeKey);
            return keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Hashes the UTF-8 bytes of tileKey with SHA-256. The 32-byte digest becomes an AES-256 key
     * and its first 16 bytes become the IV, so the same string always yields the same key and IV
     * pair.
     */
    public static Pair<SecretKey, IvParameterSpec> generateKeyFromTile(String tileKey) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(tileKey.getBytes(StandardCharsets.UTF_8));
        SecretKey secretKey = new SecretKeySpec(bytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOfRange(bytes, 0, 16));

        return new Pair<>(secretKey, ivParameterSpec);
    }
    /**
     * Writes the key's raw encoded bytes to key.aes in the application's files directory,
     * replacing any earlier content. Each I/O failure is rethrown as RuntimeException.
     */
    public static void saveKey(SecretKey key){
        FileOutputStream fos;
        File file = new File(TcaApp.Companion.getInstance().getFilesDir(), "key.aes");
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        try {
            fos.write(key.getEncoded());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Standard Base64 of the raw key bytes: a 32-byte key gives 44 characters and a 16-byte key
     * gives 24. convertStringToSecretKey reverses it.
     */
    public static String convertSecretKeyToString(SecretKey secretKey) throws NoSuchAlgorithmException {
        byte[] rawData = secretKey.getEncoded();
        return Base64.getEncoder().encodeToString(rawData);
    }
    public static SecretKey convertStringToSecretKey(String encodedKey){
        // Malformed Base64 throws IllegalArgumentException here. The decoded length is not
        // checked, so a key of the wrong size fails only later, at Cipher.init.
        byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
        return new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
    }
    //Кодировочные, декодировочные

    public static String encrypt(String algorithm, String cleartext,
                                 SecretKey secretKey, IvParameterSpec iv) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // algorithm is a full transformation string such as AES/CBC/PKCS5Padding. Lookup and
        // padding failures become RuntimeException, while a bad key or IV surfaces as the declared
        // checked exceptions.
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // getBytes() uses the platform default charset, which is UTF-8 on Android and so
            // matches the decoding in decrypt.
            byte[] encrypted = cipher.doFinal(cleartext.getBytes());
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Base64-decodes ciphertext, decrypts it with the given key and IV, and reads the result as
     * UTF-8. Any failure, such as malformed Base64 or a padding error from a wrong key or IV, is
     * rethrown as RuntimeException.
     */
    public static String decrypt(String ciphertext, SecretKey secretKey, IvParameterSpec iv) {
        try {
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] plainText = decryptCipher.doFinal(Base64.getDecoder()
                    .decode(ciphertext));
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Sixteen random bytes from SecureRandom: one AES block, the IV length that CBC requires.
     */
    public static IvParameterSpec generateIv(){
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }
    /**
     * Encrypts inputFile into outputFile, which FileOutputStream creates or truncates. Example
     * with AES/CBC/PKCS5Padding and a 100-byte file: the first 64-byte read yields 64 bytes, the
     * 36-byte read yields 32 and keeps 4 buffered, and doFinal pads those 4 into a final 16-byte
     * block, giving 112 bytes.
     */
    public static void encryptFile(String algorithm, SecretKey secretKey, IvParameterSpec iv,
                                   File inputFile, File outputFile)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        FileInputStream fin = new FileInputStream(inputFile);
        FileOutputStream fout = new FileOutputStream(outputFile);
        final int readBuffer = 64;
        byte[] buffer = new byte[readBuffer];
        int p = 0;
        // update returns null when a chunk completes no block, hence the null check before
        // writing.
        while ((p = fin.read(buffer)) != -1) {
            byte[] output = cipher.update(buffer, 0, p);
            if (output != null) {
                fout.write(output);
            }
        }
        // doFinal must follow the loop; without it the buffered tail and the padding are never
        // written and the output cannot be decrypted.
        byte[] output = cipher.doFinal();
        if (output != null) {
            fout.write(output);
        }
        fin.close();
        fout.close();
    }
    /**
     * Same loop over caller-supplied file streams. Both are closed here after doFinal, so the
     * caller cannot reuse them.
     */
    public static void encryptFile(String algorithm, SecretKey secretKey, IvParameterSpec iv,
                                   FileInputStream fin, FileOutputStream fout)
                                            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        final int readBuffer = 64;
        byte[] buffer = new byte[readBuffer];
        int p = 0;
        while ((p = fin.read(buffer)) != -1) {
            byte[] output = cipher.update(buffer, 0, p);
            if (output != null) {
                fout.write(output);
            }
        }
        byte[] output = cipher.doFinal();
        if (output != null) {
            fout.write(output);
        }
        fin.close();
        fout.close();
    }
    /**
     * Accepts any InputStream as the source and behaves like the other overloads, including
     * closing both streams.
     */
    public static void encryptFile(String algorithm, SecretKey secretKey, IvParameterSpec iv,
                                   InputStream fin, FileOutputStream fout)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

        final int readBuffer = 64;
        byte[] buffer = new byte[readBuffer];
        int p = 0;
        while ((p = fin.read(buffer)) != -1) {
            byte[] output = cipher.update(buffer, 0, p);
            if (output != null) {
                fout.write(output);
            }
        }
        byte[] output = cipher.doFinal();
        if (output != null) {
            fout.write(output);
        }
        fin.close();
        fout.close();
    }

    /**
     * Reverses encryptFile when given the same transformation, key and IV. In a padded mode the
     * cipher holds back the last block during update, and doFinal strips the padding or throws
     * BadPaddingException when the key, IV or data do not match.
     */
    public static void decryptFile(String algorithm, SecretKey secretKey, IvParameterSpec iv,
                                   File inputFile, File outputFile)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        FileInputStream fin = new FileInputStream(inputFile);
        FileOutputStream fout = new FileOutputStream(outputFile);
        final int readBuffer = 64;
        byte[] buffer = new byte[readBuffer];
        int p = 0;
        while ((p = fin.read(buffer)) != -1) {
            byte[] output = cipher.update(buffer, 0, p);
            if (output != null) {
                fout.write(output);
            }
        }
        byte[] output = cipher.doFinal();
        if (output != null) {
            fout.write(output);
        }

        fin.close();
        fout.close();
    }
    /**
     * The most general encrypt overload: it streams between any InputStream and OutputStream with
     * the same 64-byte loop and closes both at the end.
     */
    public static void encryptFile(String algorithm, SecretKey secretKey, IvParameterSpec iv,
                                   InputStream fin, OutputStream fout)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        final int readBuffer = 64;
        byte[] buffer = new byte[readBuffer];
        int p = 0;
        while ((p = fin.read(buffer)) != -1) {
            byte[] output = cipher.update(buffer, 0, p);
            if (output != null) {
                fout.write(output);
            }
        }
        byte[] output = cipher.doFinal();
        if (output != null) {
            fout.write(output);
        }
        fin.close();
        fout.close();
    }
    /**
     * Stream decryption with a 1 MiB (1,048,576-byte) read buffer. Success or failure is logged
     * under the WebMapController tag and the original exception is rethrown unchanged. The finally
     * block closes both streams whether or not decryption succeeded.
     */
    public static void decryptFile(String algorithm, SecretKey secretKey, IvParameterSpec iv,
                                   InputStream fin, OutputStream fout)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchProviderException {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            final int readBuffer = 1024 * 1024 ;
            byte[] buffer = new byte[readBuffer];
            int p = 0;
            while ((p = fin.read(buffer)) != -1) {
                byte[] output = cipher.update(buffer, 0, p);
                if (output != null) {
                    fout.write(output);
                }
            }
            byte[] output = cipher.doFinal();
            if (output != null) {
                fout.write(output);
            }
            Log.d("WebMapController", "Распаковали");
        } catch (Exception e) {
            Log.d("WebMapController", "Не Распаковали");
            Log.d("WebMapController", e.toString());
            e.printStackTrace();
            // Rethrowing the caught Exception compiles because precise rethrow limits it to the
            // checked exceptions the try block can throw, all of which are declared.
            throw e;
        } finally {
            fin.close();
            fout.close();
        }

    }
}
