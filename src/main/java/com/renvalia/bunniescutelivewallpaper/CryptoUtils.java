/*
 * Converts plain asset names to and from the encoded, DES-encrypted names stored in the assets
 * folder, and decrypts whole asset files into memory. Each of encrypt, decrypt and decryptStream
 * builds its own cipher from the same key bytes and the same "DES" transformation, so encrypt's
 * output is what decrypt and decryptStream can invert. Names are turned into UTF-8 bytes before
 * encryption and back to text after decryption. decryptStream reads the entire input with
 * readAllBytes and pushes it through a CipherOutputStream into an in-memory buffer.
 */
package com.renvalia.bunniescutelivewallpaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtils {
    public static String encrypt(String str) {
        byte[] ciphertext = null;
    	Cipher c = null;

        try {
        	// The key is the byte form of a constant decoded by EncodingHelper.decoder(); decrypt
        	// and decryptStream derive the identical key, which is what lets them reverse this
        	// method.
        	DESKeySpec dks = new DESKeySpec(new String(EncodingHelper.decoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(dks);

            // A bare "DES" leaves mode and padding to the provider's default; all three methods
            // ask for the same string, so they get matching settings.
            c = Cipher.getInstance("DES");
            c.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] text = null;
        try {
            // "UTF8" is a Java alias for UTF-8, and decrypt decodes with the same charset, so
            // non-ASCII names survive the round trip.
            text = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            ciphertext = c.doFinal(text);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        // encoder() shares fileNameDecoder()'s alphabet, so this is the stored asset name that
        // decrypt reads back.
        return EncodingHelper.encoder().encode(ciphertext);
    }

    public static String decrypt(String str) {    
    	Cipher c = null;
    		
        try {
            DESKeySpec dks = new DESKeySpec(new String(EncodingHelper.decoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(dks);

            c = Cipher.getInstance("DES");
            c.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] text = null;
		try {
			// A name that fileNameDecoder cannot parse yields "" instead of an exception, so code
			// listing every asset can pass each name in and simply skip those that do not match.
			text = EncodingHelper.fileNameDecoder().decode(str);
		} catch (IllegalArgumentException e) {
			return "";
		}
		
        byte[] plaintext = null;
        try {
            // A name that decodes but was never produced by encrypt, such as one whose length is
            // not a whole number of cipher blocks, also ends as "".
            plaintext = c.doFinal(text);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return "";
        }

        String res = "";
        try {
            res = (new String(plaintext, "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }
    
    public static byte[] decryptStream(InputStream is) {
    	byte[] data = null;
    	
    	try {
        	DESKeySpec dks = new DESKeySpec(new String(EncodingHelper.decoder().decode("eXRxZTdvYnllNw==")).getBytes());
        	SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        	SecretKey key = skf.generateSecret(dks);

        	Cipher c = Cipher.getInstance("DES");
        	c.init(Cipher.DECRYPT_MODE, key);
        	
    		// The whole input is buffered first; a single write then sends every byte through the
    		// cipher.
    		byte[] input = readAllBytes(is);
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		CipherOutputStream cos = new CipherOutputStream(os, c);
    		cos.write(input);
    		cos.flush();
    		// Closing the CipherOutputStream finishes the cipher, which writes the last padded
    		// block into os; without it the decrypted data would lack its final block.
    		cos.close();
    		data = new byte[1024];
    		for (int i = 0; (i = is.read(data, 0, data.length)) != -1;) {
    			os.write(data, 0, i);
    		}
    		is.close();
    		return os.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
    
    public static byte[] readAllBytes(InputStream is) throws IOException {
		// For a ByteArrayInputStream, available() is exactly the number of unread bytes, so one
		// read fills a buffer of the right size.
		if (is instanceof ByteArrayInputStream) {
			int len = is.available();
			byte[] buf = new byte[len];
			is.read(buf, 0, len);
			return buf;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		// Other streams are read in 1024-byte chunks until read returns -1; for example, a
		// 2500-byte stream is read as 1024, 1024 and 452 bytes.
		for (int i = 0; (i = is.read(data, 0, data.length)) != -1;) {
			os.write(data, 0, i);
		}

		return os.toByteArray();
	}
}
