/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using a 256-bit key derived
 * by PBKDF2 with HMAC-SHA1 from a password and a salt. Salt and IV both come from the pIV text by
 * repeating its characters. The constructor computes them in the order salt, IV, key, because the
 * key derivation reads the salt. Encrypted output is the MD5 hex of the Base64 ciphertext, a "¤"
 * separator and the ciphertext itself, and decryption splits on that separator. Key, IV, salt and
 * password are static, so each new instance replaces them for all existing ones.
 */
package com.ATS.NFC;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ClCryptCrossPlattform {

    private static byte[] baKEY;
    private static byte[] baIV;
    private static byte[] baSalt;
    private static String PASSWORT;

    public ClCryptCrossPlattform(String pIV, String pPasswort) throws Exception {
        // IV und Salz erstellen aus pIV
        if (pIV.equals("")){ pIV="Platzhalter";
        }
        // The salt must be set before ErstelleKey runs, since the key derivation reads baSalt.
        baSalt = ErstelleSalz(pIV);
        PASSWORT = pPasswort;

        baIV = ErstelleIV(pIV);

        baKEY = ErstelleKey(PASSWORT); //  --> erstellt nun den 256BIT Key
    }
    private static byte[] ErstelleKey(String pPasswort) throws Exception{
        // 2048 iterations yield 32 bytes, which become the AES-256 key.
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        final PBEKeySpec pbeKeySpec = new PBEKeySpec(
                pPasswort.toCharArray(),
                baSalt,
                2048, // number Iterations
                256 //256 BIT Schlüssel
        );
        final SecretKey secret = factory.generateSecret(pbeKeySpec);
        final byte[] key = new SecretKeySpec(secret.getEncoded(), "AES").getEncoded();
        return key;
    }
    private static byte[] ErstelleIV(String pPasswort){
        // 16 Byte (umgerechnet aus dem PW)
        char[] chars = pPasswort.toCharArray();
        byte[] bytes = new byte[16];

        int currentIndex = 0;
        int m = 16;

        // I should really use a sequential algorithm here but I'm too lazy to write out one
        while (currentIndex != m) {
            for (char c : chars) {
                if (currentIndex == m)
                    break;
                bytes[currentIndex] = (byte) c;
                currentIndex++;
            }
        }
        return bytes;
    }
    private static byte[] ErstelleSalz(String pPasswort){
        // Salt erstellen aus Passwort
        char[] chars = pPasswort.toCharArray();
        // Uses the same cycling as the IV but fills 21 bytes, so for the same text the salt starts
        // with the same bytes as the IV.
        byte[] bytes = new byte[21];

        int currentIndex = 0;
        int m = 21;

        // I should really use a sequential algorithm here but I'm too lazy to write out one
        while (currentIndex != m) {
            for (char c : chars) {
                if (currentIndex == m)
                    break;
                bytes[currentIndex] = (byte) c;
                currentIndex++;
            }
        }
        return bytes;
    }
    public String Verschlüsseln(String pKlartext){
        String rueck = "";
        try{
            final SecretKeySpec skeySpec = new SecretKeySpec(baKEY,0,baKEY.length, "AES");

            // Instantiate the cipher
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec( baIV ));

            final byte[] encryptedTextBytes = cipher.doFinal(pKlartext.getBytes("UTF-8"));

            // Base64.DEFAULT adds line breaks, so the text is trimmed before it is hashed and
            // joined, which keeps the final break out of both.
            String chiffrat = new String(Base64.encode(encryptedTextBytes, Base64.DEFAULT));

            rueck = GetStabilenHash( chiffrat.trim() ) + "¤" + chiffrat.trim(); // Rückgabe Kombination aus Hash bis ¤ und chiffrat

        } catch (final Exception e) {
            // Any failure yields an empty string rather than an exception.
            rueck = "";
        }
        return rueck;
    }
    public String Entschlüsseln(String pChiffrat){
        String rueck = "";

        try{
            // Without the separator the second element is missing; the index error is caught and
            // the result is empty.
            String [] pruefarr = pChiffrat.split("¤");

            String hashvorgabe = CTools.entferneUTF8BOM(pruefarr[0]);
            String hashExpected = GetStabilenHash( pruefarr[1] );
            // 1) Hash ziehen bis ¤ und trennen
            final boolean bOK  = hashvorgabe.equals(hashExpected);

            // 2) Chiffrat decoden
            final byte[] encrypted1 =  Base64.decode(pruefarr[1], Base64.DEFAULT);

            // 3) Klartext ermitteln
            final SecretKeySpec skeySpec = new SecretKeySpec(baKEY,0,baKEY.length, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Decryption needs the same pIV and password as encryption, because the key and the IV
            // come only from those two.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec( baIV ));
            rueck = new String(cipher.doFinal(encrypted1),"UTF-8");

        } catch (final Exception e) {
            rueck = "";
        }
        return rueck;
    }
    private String GetStabilenHash(String pBase64String) throws Exception {
        // Each character is cut to its low byte, which loses nothing for Base64 text.
        char[] chars = pBase64String.toCharArray();
        byte[] bytes = new byte[chars.length];

        int currentIndex = 0;
        int m = chars.length;

        // I should really use a sequential algorithm here but I'm too lazy to write out one
        while (currentIndex != m) {
            for (char c : chars) {
                bytes[currentIndex] = (byte) c;
                currentIndex++;
            }
        }

        final byte[] hashBytes = MessageDigest.getInstance("MD5").digest(bytes);
        final StringBuilder hashBuilder = new StringBuilder();

        for (byte hashByte : hashBytes) {
            final int hex = hashByte & 0xFF;

            // I don't want the digest lengthening to vary in accordance with the hash's length
            String hexString = Integer.toHexString(hex);
            // Byte values below 16 get a leading zero, so 0x0A becomes "0a" and the digest is
            // always 32 lowercase hex characters.
            while (hexString.length() < 2) {
                hexString = "0" + hexString;
            }
            hashBuilder.append(hexString);
        }

        return hashBuilder.toString();
    }
	private static String encodeFileToBase64Binary(File file){
		String encodedfile = null;
		try { 
			FileInputStream fileInputStreamReader = new FileInputStream(file);
			// Reads the file into an array sized by the file's length and returns null if an
			// IOException occurs.
			byte[] bytes = new byte[(int)file.length()];
			fileInputStreamReader.read(bytes);
			encodedfile = new String(Base64.encode(bytes, Base64.DEFAULT));
			fileInputStreamReader.close();
		} catch (IOException e) { e.printStackTrace();	}
		return encodedfile;
	}
}
