/*
 * Implements ML-KEM-768 key generation, encapsulation and decapsulation over polynomials of 256
 * coefficients modulo 3329. The K-PKE helpers expand the 3x3 matrix from a 32-byte seed, draw
 * small polynomials from a SHAKE256 PRF keyed by a counter byte, multiply in the NTT domain and
 * pack coefficients with compress and encode. keyGen packs the PKE secret, ek, SHA3-256(ek) and z
 * into dk. encaps derives the key and the encryption coins from m and H(ek). decaps decrypts,
 * re-encrypts with the recomputed coins, and keeps the derived key only when both ciphertexts
 * match byte for byte. The only shared state is the ZETA and GAMMA tables, filled once at class
 * load.
 */
package com.evvera.app;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * ML-KEM-768 (FIPS 203): generación de claves, encapsulado y desencapsulado,
 * con aritmética en enteros, codificación de bits en little-endian y muestreo
 * de A con SHAKE128.
 */
final class MlKem768 {

    /**
     * Sizes follow from the layout: ek is 3*384 + 32 = 1184, dk is 1152 + 1184 + 32 + 32 = 2400,
     * and the ciphertext is 3*320 + 128 = 1088.
     */
    static final int EK = 1184, DK = 2400, CT = 1088, SECRET = 32;

    private static final int Q = 3329;
    private static final int N = 256;
    private static final int K = 3;
    private static final int DU = 10;     // dU para ML-KEM-768
    private static final int DV = 4;      // dV para ML-KEM-768

    /**
     * ZETA feeds the NTT butterflies and GAMMA the pairwise products; both hold powers of 17
     * indexed in bit-reversed order.
     */
    private static final int[] ZETA = new int[128];
    private static final int[] GAMMA = new int[128];

    static {
        for (int i = 0; i < 128; i++) {
            // Shifting the 32-bit reverse right by 25 leaves the 7-bit reversal of i, for example
            // i = 1 gives r = 64.
            int r = Integer.reverse(i) >>> 25;
            ZETA[i] = pow17(r);
            GAMMA[i] = pow17(2 * r + 1);
        }
    }

    /**
     * Repeated multiplication with a reduction at each step keeps v below Q, so the product never
     * overflows an int; the loop runs e times, at most 255.
     */
    private static int pow17(int e) {
        int v = 1;
        for (int i = 0; i < e; i++) v = (v * 17) % Q;
        return v;
    }

    // ---- NTT y NTT^-1 ----
    private static void ntt(int[] f) {
        int k = 1;
        for (int len = 128; len >= 2; len >>= 1) {
            for (int start = 0; start < N; start += 2 * len) {
                // k starts at 1 and climbs through 127 across the seven layers, so ZETA[0] is
                // never used here.
                int zeta = ZETA[k++];
                for (int j = start; j < start + len; j++) {
                    // Every input is below Q, so zeta * f stays under about 11 million and fits in
                    // an int; adding Q before the modulo keeps the difference non-negative.
                    int t = (zeta * f[j + len]) % Q;
                    f[j + len] = (f[j] - t + Q) % Q;
                    f[j] = (f[j] + t) % Q;
                }
            }
        }
    }

    private static void invNtt(int[] f) {
        int k = 127;
        for (int len = 2; len <= 128; len <<= 1) {
            for (int start = 0; start < N; start += 2 * len) {
                // Walks ZETA backwards from 127 down to 1, undoing the forward layers in reverse
                // order.
                int zeta = ZETA[k--];
                for (int j = start; j < start + len; j++) {
                    int t = f[j];
                    f[j] = (t + f[j + len]) % Q;
                    f[j + len] = ((f[j + len] - t + Q) % Q) * zeta % Q;
                }
            }
        }
        // 3303 is the inverse of 128 modulo Q, since 128 * 3303 = 127 * 3329 + 1, and this
        // rescales the result after the seven layers.
        for (int i = 0; i < N; i++) f[i] = (f[i] * 3303) % Q;
    }

    // Multiplicación de polinomios en dominio NTT, acumulada en h.
    private static void addProduct(int[] h, int[] f, int[] g) {
        for (int i = 0; i < 128; i++) {
            int a0 = f[2 * i], a1 = f[2 * i + 1], b0 = g[2 * i], b1 = g[2 * i + 1];
            // The a1*b1 product is reduced before it is scaled by GAMMA, which keeps the
            // intermediate value within int range.
            int r0 = (a0 * b0 % Q + a1 * b1 % Q * GAMMA[i]) % Q;
            int r1 = (a0 * b1 + a1 * b0) % Q;
            h[2 * i] = (h[2 * i] + r0) % Q;
            h[2 * i + 1] = (h[2 * i + 1] + r1) % Q;
        }
    }

    // Muestrea A[i][j] en el dominio NTT con SHAKE128.
    private static int[] sampleNtt(byte[] rho, int i, int j) {
        // Absorbs rho followed by the two index bytes in the order given; matrix passes them
        // swapped to get the FIPS ordering.
        Keccak xof = Keccak.shake128().absorb(rho, 0, 32).absorb(new byte[]{(byte) i, (byte) j}, 0, 2);
        int[] a = new int[N];
        int idx = 0;
        while (idx < N) {
            byte[] s = xof.squeeze(3);
            // Three bytes yield two 12-bit candidates: d1 takes the low byte plus the low nibble
            // of s[1], and d2 takes the high nibble of s[1] plus s[2].
            int d1 = (s[0] & 0xFF) | ((s[1] & 0x0F) << 8);
            int d2 = ((s[1] & 0xFF) >> 4) | ((s[2] & 0xFF) << 4);
            // Rejection sampling keeps only candidates below Q, so the loop runs until 256 values
            // are accepted; the idx check stops d2 from writing past the end.
            if (d1 < Q) a[idx++] = d1;
            if (d2 < Q && idx < N) a[idx++] = d2;
        }
        return a;
    }

    // Muestrea el polinomio CENTRADO (eta=2) con SHAKE256 (PRF), 4 bits por coeficiente.
    private static int[] sampleSmall(byte[] sigma, int n) {
        byte[] s = Keccak.shake256(128, sigma, new byte[]{(byte) n});
        int[] f = new int[N];
        for (int i = 0; i < N; i++) {
            // Each byte supplies two coefficients, low nibble first; masking with 0xF discards the
            // sign extension of the signed byte.
            int b = s[i >> 1] >> ((i & 1) * 4);
            int nibble = b & 0xF;
            int x = (b & 1) + ((nibble >> 1) & 1);
            int y = ((nibble >> 2) & 1) + ((nibble >> 3) & 1);
            // x - y lies in -2..2 and is stored modulo Q, so -2 becomes 3327.
            f[i] = (x - y + Q) % Q;
        }
        return f;
    }

    // Codificar d bits por coeficiente en little-endian.
    private static void encode(int[] f, int d, byte[] out, int off) {
        int bits = 0;
        long buffer = 0;
        int o = off;
        for (int i = 0; i < N; i++) {
            buffer |= ((long) f[i]) << bits;
            bits += d;
            while (bits >= 8) {
                out[o++] = (byte) buffer;
                buffer >>>= 8;
                bits -= 8;
            }
        }
    }

    // Decodificar d bits por coeficiente (little-endian).
    private static int[] decode(byte[] in, int off, int d) {
        int[] f = new int[N];
        int mask = (1 << d) - 1;
        int bits = 0;
        long buffer = 0;
        int o = off;
        for (int i = 0; i < N; i++) {
            // Pulls in whole bytes until at least d bits are buffered; with d at most 12 the
            // buffer holds under 20 bits.
            while (bits < d) {
                buffer |= ((long) (in[o++] & 0xFF)) << bits;
                bits += 8;
            }
            f[i] = (int) (buffer & mask);
            buffer >>>= d;
            bits -= d;
        }
        return f;
    }

    // Comprimir/descomprimir con redondeo (formulación por enteros).
    private static int[] compress(int[] f, int d) {
        int[] r = new int[N];
        int mask = (1 << d) - 1;
        for (int i = 0; i < N; i++) {
            long num = ((long) f[i]) << (d + 1);
            // Computes round(f * 2^d / Q) as floor((f * 2^(d+1) + Q) / 2Q); with d = 1, f = 833
            // gives 6661 / 6658 = 1 and f = 832 gives 0.
            long q = (num + Q) / (2 * Q);   // redondeo al más cercano
            // The mask turns a rounded result of 2^d into 0, for example d = 1 with f = 3000 gives
            // 2, which becomes 0.
            r[i] = (int) q & mask;
        }
        return r;
    }

    private static int[] decompress(int[] f, int d) {
        int[] r = new int[N];
        for (int i = 0; i < N; i++) {
            // Adding 2^(d-1) before the shift rounds to the nearest value, so with d = 1 a bit of
            // 1 maps to (3329 + 1) >> 1 = 1665.
            r[i] = (f[i] * Q + (1 << (d - 1))) >> d;
        }
        return r;
    }

    // ------------------------------------------------------------------
    // K-PKE, usado dentro de ML-KEM (que añade FO).
    // ------------------------------------------------------------------

    // Devuelve A indexada como A[i][j] (filas), ya muestreada en dominio NTT.
    // Nota de convención: FIPS 203 expande A con rho||j||i para obtener la entrada (i,j).
    private static int[][][] matrix(byte[] rho) {
        int[][][] a = new int[K][K][];
        // All nine entries are sampled before use; sampleNtt receives (j, i) so its stream absorbs
        // rho||j||i for entry (i,j).
        for (int i = 0; i < K; i++)
            for (int j = 0; j < K; j++)
                a[i][j] = sampleNtt(rho, j, i);
        return a;
    }

    private static byte[] pkeKeyGen(byte[] d, byte[] outEk) {
        // G is SHA3-512 over d followed by the single byte K, and its two halves become rho and
        // sigma.
        byte[] g = Keccak.sha3_512(d, new byte[]{(byte) K});
        byte[] rho = Arrays.copyOfRange(g, 0, 32);
        byte[] sigma = Arrays.copyOfRange(g, 32, 64);

        int[][][] a = matrix(rho);
        int n = 0;
        int[][] s = new int[K][], e = new int[K][];
        // One counter runs across both loops, so s uses PRF bytes 0..2 and e uses 3..5, and no two
        // polynomials share a stream.
        for (int i = 0; i < K; i++) s[i] = sampleSmall(sigma, n++);
        for (int i = 0; i < K; i++) e[i] = sampleSmall(sigma, n++);
        for (int i = 0; i < K; i++) { ntt(s[i]); ntt(e[i]); }

        byte[] dk = new byte[K * 384];
        for (int i = 0; i < K; i++) {
            // Cloning keeps e[i] intact while the row products accumulate on top of it, giving
            // t[i] = sum A[i][j]*s[j] + e[i] in the NTT domain.
            int[] ti = e[i].clone();
            for (int j = 0; j < K; j++) addProduct(ti, a[i][j], s[j]);
            encode(ti, 12, outEk, i * 384);
            encode(s[i], 12, dk, i * 384);
        }
        System.arraycopy(rho, 0, outEk, K * 384, 32);
        return dk;
    }

    private static byte[] pkeEncrypt(byte[] ek, byte[] m, byte[] coins) {
        int[][] tHat = new int[K][];
        // The 12-bit fields of ek can hold up to 4095, so each coefficient is reduced modulo Q
        // before use.
        for (int i = 0; i < K; i++) { tHat[i] = decode(ek, i * 384, 12); for (int t = 0; t < N; t++) tHat[i][t] %= Q; }
        byte[] rho = Arrays.copyOfRange(ek, K * 384, K * 384 + 32);
        int[][][] a = matrix(rho);

        int n = 0;
        int[][] y = new int[K][], e1 = new int[K][];
        for (int i = 0; i < K; i++) y[i] = sampleSmall(coins, n++);
        for (int i = 0; i < K; i++) e1[i] = sampleSmall(coins, n++);
        int[] e2 = sampleSmall(coins, n++);
        for (int i = 0; i < K; i++) ntt(y[i]);

        byte[] c = new byte[CT];
        for (int i = 0; i < K; i++) {
            int[] u = new int[N];
            // Reading a[j][i] in place of a[i][j] multiplies by the transpose without building it.
            for (int j = 0; j < K; j++) addProduct(u, a[j][i], y[j]);   // A^T * y
            invNtt(u);
            for (int t = 0; t < N; t++) u[t] = (u[t] + e1[i][t]) % Q;
            // Each u takes 256 * 10 / 8 = 320 bytes, so u[i] starts at byte i * 320.
            encode(compress(u, DU), DU, c, i * DU * 32);
        }

        int[] v = new int[N];
        for (int j = 0; j < K; j++) addProduct(v, tHat[j], y[j]);       // t^T * y
        invNtt(v);
        // Each message bit becomes 0 or 1665, placing it near the middle of the ring so it
        // survives the added noise.
        int[] mu = decompress(decode(m, 0, 1), 1);
        for (int t = 0; t < N; t++) v[t] = (v[t] + e2[t] + mu[t]) % Q;
        encode(compress(v, DV), DV, c, K * DU * 32);
        return c;
    }

    private static byte[] pkeDecrypt(byte[] dk, byte[] c) {
        // v occupies the last 128 bytes, after the three u blocks at 960.
        int[] mu = decompress(decode(c, K * DU * 32, DV), DV);
        int[] w = new int[N];
        for (int i = 0; i < K; i++) {
            int[] u = decompress(decode(c, i * DU * 32, DU), DU);
            ntt(u);
            int[] s = decode(dk, i * 384, 12);
            addProduct(w, s, u);                                        // s^T * u (NTT)
        }
        invNtt(w);
        for (int t = 0; t < N; t++) mu[t] = (mu[t] - w[t] + Q) % Q;
        byte[] m = new byte[32];
        // Compressing to one bit rounds each coefficient to the nearest of 0 and Q/2, recovering
        // the 32-byte message.
        encode(compress(mu, 1), 1, m, 0);
        return m;
    }

    // ------------------------------------------------------------------
    // API ML-KEM-768.
    // ------------------------------------------------------------------

    /** Devuelve { ek (1184), dk (2400) }. seed = 64 bytes aleatorios (d||z). */
    static byte[][] keyGen(byte[] seed) {
        if (seed.length != 64) throw new IllegalArgumentException("la semilla ha de tener 64 bytes");
        byte[] d = Arrays.copyOfRange(seed, 0, 32);
        byte[] z = Arrays.copyOfRange(seed, 32, 64);
        byte[] ek = new byte[EK];
        byte[] dkPke = pkeKeyGen(d, ek);

        byte[] dk = new byte[DK];
        System.arraycopy(dkPke, 0, dk, 0, dkPke.length);
        // Layout of dk: PKE secret (1152) | ek (1184) | SHA3-256(ek) (32) | z (32); decaps reads
        // these same offsets.
        System.arraycopy(ek, 0, dk, K * 384, EK);
        byte[] h = Keccak.sha3_256(ek);
        System.arraycopy(h, 0, dk, K * 384 + EK, 32);
        System.arraycopy(z, 0, dk, K * 384 + EK + 32, 32);
        return new byte[][]{ek, dk};
    }

    /** Devuelve { sharedSecret (32), ciphertext (1088) }. m = 32 bytes aleatorios. */
    static byte[][] encaps(byte[] ek, byte[] m) {
        if (ek.length != EK || m.length != 32) throw new IllegalArgumentException("tamaños de ML-KEM incorrectos");
        byte[] hEk = Keccak.sha3_256(ek);
        // Hashing m together with H(ek) ties both the key and the coins to this particular public
        // key.
        byte[] gOut = Keccak.sha3_512(m, hEk);
        byte[] k = Arrays.copyOfRange(gOut, 0, 32);
        byte[] r = Arrays.copyOfRange(gOut, 32, 64);
        byte[] c = pkeEncrypt(ek, m, r);
        return new byte[][]{k, c};
    }

    /** Devuelve el shared secret (32 bytes). Recupera el del emisor o, ante manipulación, el derivado de 'z'. */
    static byte[] decaps(byte[] dk, byte[] c) {
        if (dk.length != DK || c.length != CT) throw new IllegalArgumentException("tamaños de ML-KEM incorrectos");
        byte[] dkPke = Arrays.copyOfRange(dk, 0, K * 384);
        byte[] ek = Arrays.copyOfRange(dk, K * 384, K * 384 + EK);
        byte[] h = Arrays.copyOfRange(dk, K * 384 + EK, K * 384 + EK + 32);
        byte[] z = Arrays.copyOfRange(dk, K * 384 + EK + 32, K * 384 + EK + 64);

        byte[] mPrime = pkeDecrypt(dkPke, c);
        byte[] gOut = Keccak.sha3_512(mPrime, h);
        byte[] kPrime = Arrays.copyOfRange(gOut, 0, 32);
        byte[] rPrime = Arrays.copyOfRange(gOut, 32, 64);
        // Re-encrypting with coins derived from the decrypted message must reproduce c exactly
        // when c is a valid ciphertext.
        byte[] c2 = pkeEncrypt(ek, mPrime, rPrime);
        // kBar is computed on every call, so both candidate keys exist before the choice is made.
        byte[] kBar = Keccak.shake256(SECRET, z, c);

        boolean ok = MessageDigest.isEqual(c, c2);   // implicit rejection, comparación en tiempo constante
        byte[] k = new byte[SECRET];
        // The branch-free mask picks kPrime byte by byte when the ciphertexts match and kBar
        // otherwise.
        int mask = ok ? 0xFF : 0x00;
        for (int i = 0; i < SECRET; i++) k[i] = (byte) ((kPrime[i] & mask) | (kBar[i] & ~mask));
        return k;
    }

    private MlKem768() {}
}
