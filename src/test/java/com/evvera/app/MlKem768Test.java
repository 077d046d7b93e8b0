/*
 * Checks MlKem768 key generation, encapsulation and decapsulation with fixed seeds. It covers a
 * round trip, implicit rejection of an altered ciphertext, and byte-for-byte agreement with
 * BouncyCastle's ML-KEM-768 for the same seed and message.
 */
package com.evvera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.junit.Test;

import java.util.Arrays;

public class MlKem768Test {

    /**
     * Counting bytes starting at desde, e.g. semilla(4, 1) gives 1, 2, 3, 4; the byte cast wraps
     * past 255.
     */
    private static byte[] semilla(int n, int desde) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (desde + i);
        return b;
    }

    @Test
    public void idaYVueltaYRechazoImplicito() {
        // As used here, keyGen returns {encapsulation key, decapsulation key} and encaps returns
        // {shared secret, ciphertext}.
        byte[][] claves = MlKem768.keyGen(semilla(64, 1));
        byte[][] enviado = MlKem768.encaps(claves[0], semilla(32, 9));
        assertArrayEquals(enviado[0], MlKem768.decaps(claves[1], enviado[1]));

        byte[] cambiado = enviado[1].clone();
        // Flipping one bit makes decapsulation reject implicitly: it returns no error and no real
        // secret, only SHAKE256 over z (the last 32 bytes of the decapsulation key) followed by
        // the altered ciphertext.
        cambiado[5] ^= 1;
        byte[] z = Arrays.copyOfRange(claves[1], MlKem768.DK - 32, MlKem768.DK);
        byte[] secreto = MlKem768.decaps(claves[1], cambiado);
        assertArrayEquals(Keccak.shake256(32, z, cambiado), secreto);
        assertFalse(Arrays.equals(enviado[0], secreto));
    }

    @Test
    public void lasMismasClavesCifradoYSecretoQueOtraImplementacion() throws Exception {
        byte[] d = semilla(64, 3), m = semilla(32, 77);
        byte[][] claves = MlKem768.keyGen(d);
        // BouncyCastle builds its key from the same 64-byte seed. Its public key and its expanded
        // private encoding must match ours, and its deterministic encapsulation with the same m
        // must give the same ciphertext and secret.
        MLKEMPrivateKeyParameters bc = new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, d);
        assertArrayEquals(bc.getPublicKey(), claves[0]);
        assertArrayEquals(bc.getParametersWithFormat(MLKEMPrivateKeyParameters.EXPANDED_KEY).getEncoded(), claves[1]);

        SecretWithEncapsulation suyo = MLKEMGenerator.internalGenerateEncapsulated(bc.getPublicKeyParameters(), m);
        byte[][] mio = MlKem768.encaps(claves[0], m);
        assertArrayEquals(suyo.getEncapsulation(), mio[1]);
        assertArrayEquals(suyo.getSecret(), mio[0]);
    }
}
