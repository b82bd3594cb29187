/*
 * Encrypts text with AES in CBC mode and PKCS5 padding under one fixed key and IV, and decrypts it
 * back. Static helpers carry the bytes as URL-safe Base64 text. Both directions go through
 * procesar, so they always use the same key and IV.
 */
package com.lordalin.odisea.cifrado;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cifrador {

	private final SecretKeySpec clave;
	private final IvParameterSpec iv;

	/**
	 * The key must give 16, 24 or 32 UTF-8 bytes and the IV exactly 16. Otherwise every later call
	 * fails in init with an IllegalStateException. ASCII text of 16 characters gives 16 bytes.
	 */
	public Cifrador( String clave, String iv ) {
		this.clave = new SecretKeySpec( clave.getBytes( StandardCharsets.UTF_8 ), "AES" );
		this.iv = new IvParameterSpec( iv.getBytes( StandardCharsets.UTF_8 ) );
	}

	private byte[] procesar( int modo, byte[] datos ) {
		try {
			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
			cipher.init( modo, clave, iv );
			return cipher.doFinal( datos );
		} catch ( GeneralSecurityException e ) {
			throw new IllegalStateException( e );
		}
	}

	public byte[] cifrar( String texto ) {
		return procesar( Cipher.ENCRYPT_MODE, texto.getBytes( StandardCharsets.UTF_8 ) );
	}

	public String descifrar( byte[] datos ) {
		return new String( procesar( Cipher.DECRYPT_MODE, datos ), StandardCharsets.UTF_8 );
	}

	/**
	 * The URL alphabet uses - and _ instead of + and /, so the text fits in a URI, and the =
	 * padding is kept. For example, 32 bytes give 44 characters.
	 */
	public static String codificar( byte[] datos ) {
		return Base64.getUrlEncoder().encodeToString( datos );
	}

	public static byte[] decodificar( String texto ) {
		return Base64.getUrlDecoder().decode( texto );
	}
}
