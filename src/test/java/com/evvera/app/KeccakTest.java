/*
 * Compares the project's Keccak with the JDK's SHA3-256 and SHA3-512 and with BouncyCastle's
 * SHAKE128 and SHAKE256. It uses random inputs from a fixed seed, so every run sees the same
 * bytes.
 */
package com.evvera.app;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

public class KeccakTest {

    /**
     * Seed 7 makes the inputs repeat from run to run, so a failure can be reproduced.
     */
    private static final Random AZAR = new Random(7);

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        AZAR.nextBytes(b);
        return b;
    }

    @Test
    public void sha3ComoElDelJdkAlCruzarElBloque() throws Exception {
        // The lengths sit around the sponge rates, 72 bytes for SHA3-512 and 136 for SHA3-256, so
        // padding that falls exactly on, one short of and one past a block is covered. 0 covers
        // empty input and 300 spans several blocks.
        for (int n : new int[] {0, 1, 71, 72, 73, 135, 136, 137, 300}) {
            byte[] m = bytes(n);
            assertArrayEquals(MessageDigest.getInstance("SHA3-256").digest(m), Keccak.sha3_256(m));
            assertArrayEquals(MessageDigest.getInstance("SHA3-512").digest(m), Keccak.sha3_512(m));
            // Varios trozos absorben lo mismo que uno.
            byte[] a = Arrays.copyOf(m, n / 2), b = Arrays.copyOfRange(m, n / 2, n);
            assertArrayEquals(Keccak.sha3_256(m), Keccak.sha3_256(a, b));
        }
    }

    @Test
    public void shakeLeidoEnVariasVecesEsLaMismaSalida() {
        byte[] m = bytes(200);
        for (int bits : new int[] {128, 256}) {
            SHAKEDigest referencia = new SHAKEDigest(bits);
            referencia.update(m, 0, m.length);
            byte[] larga = new byte[500];
            referencia.doFinal(larga, 0, larga.length);

            Keccak k = bits == 128 ? Keccak.shake128() : Keccak.shake256();
            k.absorb(m, 0, m.length);
            byte[] trozos = new byte[500];
            int hecho = 0;
            // The pieces add up to 1 + 167 + 168 + 100 + 64 = 500 bytes. For SHAKE128, whose rate
            // is 168, the first two reads end exactly on a block boundary and the third reads one
            // whole block.
            for (int n : new int[] {1, 167, 168, 100, 64}) {
                System.arraycopy(k.squeeze(n), 0, trozos, hecho, n);
                hecho += n;
            }
            assertArrayEquals(larga, trozos);
        }
        // The one-shot shake256(64, m) must equal the first 64 bytes of BouncyCastle's output.
        assertArrayEquals(Arrays.copyOf(shake256Bc(m, 64), 64), Keccak.shake256(64, m));
    }

    private static byte[] shake256Bc(byte[] m, int n) {
        SHAKEDigest d = new SHAKEDigest(256);
        d.update(m, 0, m.length);
        byte[] s = new byte[n];
        d.doFinal(s, 0, n);
        return s;
    }
}
