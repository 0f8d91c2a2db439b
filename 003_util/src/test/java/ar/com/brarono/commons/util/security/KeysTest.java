package ar.com.brarono.commons.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.util.ApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openssl.PEMWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {

	@TempDir
	Path dir;

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private String pem(String name, Object key) throws IOException {
		String file = dir.resolve(name).toString();
		try (PEMWriter writer = new PEMWriter(new FileWriter(file))) {
			writer.writeObject(key);
		}
		return file;
	}

	@Test
	void pemSignatureIsVerifiedWithTheMatchingPublicKey() throws Exception {
		KeyPair pair = rsa();
		String privateKey = pem("privada.pem", pair);
		String publicKey = pem("publica.pem", pair.getPublic());
		assertTrue(Files.readString(Path.of(privateKey)).startsWith("-----BEGIN RSA PRIVATE KEY-----"));

		String firma = PEMEncriptionHelper.generaFirma("transferir 100 a 0015", privateKey);

		assertTrue(PEMEncriptionHelper.verificaFirma("transferir 100 a 0015", firma, publicKey));
		assertTrue(PEMEncriptionHelper.verificaFirma("transferir 100 a 0015", firma.replace('+', ' '), publicKey));
		assertFalse(PEMEncriptionHelper.verificaFirma("transferir 900 a 0015", firma, publicKey));
		assertFalse(PEMEncriptionHelper.verificaFirma("transferir 100 a 0015", firma, pem("otra.pem", rsa().getPublic())));
		assertThrows(ApplicationException.class, () -> PEMEncriptionHelper.generaFirma("x", dir.resolve("falta.pem").toString()));
	}

	@Test
	void pgpKeysAreReadFromKeyringsAndUnlockedWithThePassphrase() throws Exception {
		// The helper registers the Bouncy Castle provider that the keyring generator needs too.
		PGPHelper helper = new PGPHelper();
		char[] passphrase = "clave secreta".toCharArray();
		PGPKeyPair signing = new PGPKeyPair(PGPPublicKey.RSA_SIGN, rsa(), new Date());
		PGPKeyPair encryption = new PGPKeyPair(PGPPublicKey.RSA_ENCRYPT, rsa(), new Date());
		PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, signing, "banco <banco@example.com>",
				PGPEncryptedData.CAST5, passphrase, true, null, null, new SecureRandom(), "BC");
		rings.addSubKey(encryption);
		String secretRing = Files.write(dir.resolve("secring.gpg"), rings.generateSecretKeyRing().getEncoded()).toString();
		String publicRing = Files.write(dir.resolve("pubring.gpg"), rings.generatePublicKeyRing().getEncoded()).toString();

		PGPSecretKey secret = helper.readSecretKey(secretRing);
		assertEquals(signing.getKeyID(), secret.getKeyID());
		PGPPrivateKey privateKey = helper.getPrivateKey(secret, passphrase);
		assertEquals(signing.getKeyID(), privateKey.getKeyID());
		assertThrows(PGPException.class, () -> helper.getPrivateKey(secret, "otra".toCharArray()));

		PGPPublicKey publicKey = helper.readPublicKey(publicRing);
		assertEquals(encryption.getKeyID(), publicKey.getKeyID());

		PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, new SecureRandom(), "BC");
		encrypter.addMethod(publicKey);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		try (OutputStream out = encrypter.open(encrypted, 4)) {
			out.write("hola".getBytes());
		}
		PGPEncryptedDataList list = (PGPEncryptedDataList) new PGPObjectFactory(encrypted.toByteArray()).nextObject();
		PGPSecretKey byKeyId = helper.readSecretKey(secretRing, (PGPPublicKeyEncryptedData) list.get(0));
		assertEquals(encryption.getKeyID(), byKeyId.getKeyID());
		assertEquals(((RSAPrivateKey) encryption.getPrivateKey().getKey()).getPrivateExponent(),
				((RSAPrivateKey) helper.getPrivateKey(byKeyId, passphrase).getKey()).getPrivateExponent());

		assertThrows(IOException.class, () -> helper.readPublicKey(dir.resolve("falta.gpg").toString()));
	}
}
