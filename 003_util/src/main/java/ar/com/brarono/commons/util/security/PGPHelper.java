package ar.com.brarono.commons.util.security;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Clase helper para los servicios de tipo
 * PGP (Pretty Good Privacy).
 * 
 * Método de cifrado y autentificación utilizado por
 * varios productos de la compañía PGP.
 */
public class PGPHelper {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

    /**
     * Lee la clave privada del archivo
     * que se le pasa como parámetro.
     * @param keyFileName nombre del archivo de clave a leer
     * @throws IOException si se produce algún error de entrada/salida
     * @throws PGPException si se produce un error al parsear el archivo de claves
     */
    public PGPSecretKey readSecretKey(String keyFileName) throws IOException, PGPException {
        return readSecretKey(keyFileName, null);
    }

    /**
     * Lee la clave privada del archivo
     * que se le pasa como parámetro.
     * @param keyFileName nombre del archivo de clave a leer
     * @param publicKeyData información de la clave pública
     * @throws IOException si se produce algún error de entrada/salida
     * @throws PGPException si se produce un error al parsear el archivo de claves
     */
    public PGPSecretKey readSecretKey(String keyFileName, PGPPublicKeyEncryptedData publicKeyData) throws IOException, PGPException {
        FileInputStream keyStream = new FileInputStream(keyFileName);
        try {
            return readSecretKey(keyStream, publicKeyData);
        } catch(FileNotFoundException fnfe) {
            throw new IOException("No se encontro el archivo de clave privada: " + keyFileName);
        } finally {
            keyStream.close();
        }
    }

    /**
     * Lee la clave privada del stream
     * que se le pasa como parámetro.
     * @param inKey stream desde donde se lee la clave
     * @throws IOException si se produce algún error de entrada/salida
     * @throws PGPException si se produce un error al parsear el archivo de claves
     */
    private PGPSecretKey readSecretKey(InputStream inKey, PGPPublicKeyEncryptedData publicKeyData) throws IOException, PGPException {
        PGPSecretKey key = null;
        InputStream in = PGPUtil.getDecoderStream(inKey);
        try {
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(in);
            if (publicKeyData==null) {
                // No se cuenta con información de la clave pública para la búsqueda,
                // busco la primera clave marcada como firma
                Iterator rIt = pgpSec.getKeyRings();
                while (key==null && rIt.hasNext()) {
                    PGPSecretKeyRing kRing = (PGPSecretKeyRing)rIt.next();
                    Iterator kIt = kRing.getSecretKeys();
                    while (key==null && kIt.hasNext()) {
                        PGPSecretKey k = (PGPSecretKey)kIt.next();
                        if (k.isSigningKey()) {
                            key = k;
                        }
                    }
                }
            } else {
                // A partir del keyID del dato encriptado obtengo la clave privada
                key = pgpSec.getSecretKey(publicKeyData.getKeyID());
            }
        } finally {
            in.close();
        }
        if (key==null) {
            throw new IllegalArgumentException("No se encontro la clave privada en el keyring.");
        }
        return key;
    }

    /**
     * Lee la clave pública del archivo
     * que se le pasa como parámetro.
     * @param keyFileName nombre del archivo de clave a leer
     * @throws IOException si se produce algún error de entrada/salida
     * @throws PGPException si se produce un error al parsear el archivo de claves
     */
    public PGPPublicKey readPublicKey(String keyFileName) throws IOException, PGPException {
        return readPublicKey(keyFileName, null);
    }

    /**
     * Lee la clave pública del archivo
     * que se le pasa como parámetro.
     * @param keyFileName nombre del archivo de clave a leer
     * @param signature información de la clave (para la búsqueda)
     * @throws IOException si se produce algún error de entrada/salida
     * @throws PGPException si se produce un error al parsear el archivo de claves
     */
    public PGPPublicKey readPublicKey(String keyFileName, PGPOnePassSignature signature) throws IOException, PGPException {
        FileInputStream keyStream = new FileInputStream(keyFileName);
        try {
            return readPublicKey(keyStream, signature);
        } catch( FileNotFoundException fnfe ) {
            //Error.  No se encuentra el archivo
            throw new IOException("No se encontro el archivo de clave publica: " + keyFileName);
        } finally {
            keyStream.close();
        }
    }

    /**
     * Lee la clave pública del stream
     * que se le pasa como parámetro.
     * @param inKey stream desde donde se lee la clave
     * @param signature información de la clave (para la búsqueda)
     * @throws IOException si se produce algún error de entrada/salida
     * @throws PGPException si se produce un error al parsear el archivo de claves
     */
    public PGPPublicKey readPublicKey(InputStream inKey, PGPOnePassSignature signature) throws IOException, PGPException {
        PGPPublicKey key = null;
        InputStream in = PGPUtil.getDecoderStream(inKey);
        try {
            PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(in);

            if (signature==null) {
                // No se cuenta con información de la firma para la búsqueda,
                // busco la primera clave marcada para encriptar
                Iterator rIt = pgpPub.getKeyRings();
                while (key==null && rIt.hasNext()) {
                    PGPPublicKeyRing kRing = (PGPPublicKeyRing)rIt.next();
                    Iterator kIt = kRing.getPublicKeys();
                    while (key==null && kIt.hasNext()) {
                        PGPPublicKey k = (PGPPublicKey)kIt.next();
                        if (k.isEncryptionKey()) {
                            key = k;
                        }
                    }
                }
            } else {
                // A partir del keyID de la firma obtengo la clave pública
                key = pgpPub.getPublicKey(signature.getKeyID());
            }
        } finally {
            in.close();
        }
        if (key==null) {
            throw new IllegalArgumentException("No se encontro la clave publica en el keyring.");
        }
        return key;
    }

	/**
	 * Extrae la clave privada usando el proveedor BouncyCastle.
	 */
    public PGPPrivateKey getPrivateKey(PGPSecretKey key, char[] passphrase) throws PGPException {
        try {
        	return key.extractPrivateKey(passphrase, "BC");
        } catch (NoSuchProviderException e) {
        	throw new PGPException("Faltan agregar en el classpath los JARs de BouncyCastle", e);
        }
    }
}
