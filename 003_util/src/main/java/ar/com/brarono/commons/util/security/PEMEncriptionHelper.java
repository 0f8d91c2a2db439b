package ar.com.brarono.commons.util.security;

import ar.com.brarono.commons.util.ApplicationException;

import com.google.api.client.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

public class PEMEncriptionHelper {

	private static final Logger log = LogManager.getLogger(PEMEncriptionHelper.class);

	private static final int DEFAULT_CHUNK_SIZE = 1024;

	/**
	 * Genera la firma de los datos recibidos como parámetro con la llave
	 * privada correspondiente.
	 * 
	 * @param datos            a firmar.
	 * @param llavePrivadaPath ruta del archivo PEM de la llave privada a utilizar.
	 * @return firma en base64.
	 */
	public static String generaFirma(final String datos, final String llavePrivadaPath) {

		log.debug("Generando firma PEM para datos [" + datos + "], llavePrivadaPath [" + llavePrivadaPath + "]");
		PEMReader reader = null;
		try {
			Security.addProvider(new BouncyCastleProvider());
			reader = new PEMReader(new InputStreamReader(new FileInputStream(llavePrivadaPath)));
			KeyPair par = (KeyPair) reader.readObject();
			PrivateKey privateKey = par.getPrivate();

			Signature sig = Signature.getInstance("MD5WithRSA");
			sig.initSign(privateKey);
			sig.update(datos.getBytes(StandardCharsets.UTF_8));
			String firma = DatatypeConverter.printBase64Binary(sig.sign());
			log.debug("Firma [" + firma + "]");

			return firma;

		} catch (final Exception e) {
			throw new ApplicationException("Error al generar firma PEM para datos [" + datos + "], llavePrivadaPath ["
					+ llavePrivadaPath + "]", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new ApplicationException("Error al generar cerrar el reader en firma PEM para datos [" + datos
							+ "], llavePrivadaPath [" + llavePrivadaPath + "]", e);
				}
			}
		}
	}

	/**
	 * Verifica la firma de los datos recibidos como parámetro con el certificado
	 * de llave pública correspondiente.
	 * 
	 * @param datos            que fueron firmados.
	 * @param firma            en base64 a verificar.
	 * @param llavePublicaPath ruta del archivo PEM de la llave pública a utilizar.
	 * @return true en caso de coincidir las firmas, false en otro caso.
	 */
	public static boolean verificaFirma(final String datos, String firma, String llavePublicaPath) {
		log.debug("Verificando firma PEM para datos [" + datos + "], firma [" + firma + "], llavePublicaPath ["
				+ llavePublicaPath + "]");
		try {
			String key = Files.readString(new File(llavePublicaPath).toPath());
			String publicKeyPEM = key.replace("-----BEGIN PUBLIC KEY-----", "")
					.replaceAll(System.lineSeparator(), "").replace("-----END PUBLIC KEY-----", "");

			byte[] encKey = Base64.decodeBase64(publicKeyPEM);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
			PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);

			Signature sig = Signature.getInstance("MD5WithRSA");
			sig.initVerify(publicKey);
			sig.update(datos.getBytes(StandardCharsets.UTF_8));
			if (firma.contains(" ")) {
				// Los espacios de la firma se restauran como '+' del base64
				firma = firma.replaceAll(" ", "+");
			}
			boolean result = sig.verify(java.util.Base64.getDecoder().decode(firma));
			log.debug("Verificacion [" + result + "]");
			return result;

		} catch (Exception e) {
			log.error("Error al verificar firma PEM para datos [" + datos + "], firma [" + firma + "], llavePublicaPath ["
					+ llavePublicaPath + "]", e);
			return false;
		}
	}
}
