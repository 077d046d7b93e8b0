/*
 * Computes SHA3-256, SHA3-512 and the SHAKE128/256 extendable outputs with the Keccak-f[1600]
 * permutation. An instance absorbs bytes into a 25-lane state and permutes whenever a rate-sized
 * block fills. The first squeeze pads the input and switches to output mode, after which absorb
 * throws. The static helpers absorb each message in order, as one concatenated input, and then
 * squeeze a fixed length.
 */
package com.evvera.app;

/**
 * SHA-3 y SHAKE a partir de Keccak-f[1600] (FIPS 202).
 */
final class Keccak {

    /** Constantes de ronda. */
    private static final long[] RC = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL,
        0x8000000080008000L, 0x000000000000808BL, 0x0000000080000001L,
        0x8000000080008081L, 0x8000000000008009L, 0x000000000000008AL,
        0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
        0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L,
        0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L,
        0x000000000000800AL, 0x800000008000000AL, 0x8000000080008081L,
        0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L,
    };

    // Desplazamientos de ρ y orden de los lanes en π, recorridos a la vez.
    private static final int[] ROT = {
         1,  3,  6, 10, 15, 21, 28, 36, 45, 55,
         2, 14, 27, 41, 56,  8, 25, 43, 62, 18,
        39, 61, 20, 44,
    };
    /**
     * Read in step with ROT: permute carries one lane value along this chain, rotating it by
     * ROT[j] and storing it at LANE[j], which performs ρ and π in one pass.
     */
    private static final int[] LANE = {
        10,  7, 11, 17, 18,  3,  5, 16,  8, 21,
        24,  4, 15, 23, 19, 13, 12,  2, 20, 14,
        22,  9,  6,  1,
    };

    private final long[] state = new long[25];
    private final long[] parity = new long[5];
    /**
     * Block size in bytes: 168 for SHAKE128, 136 for SHAKE256 and SHA3-256, and 72 for SHA3-512.
     */
    private final int rate;
    /**
     * Domain suffix byte: 0x1F for SHAKE, 0x06 for SHA-3.
     */
    private final int pad;
    /**
     * Byte offset within the current block. While absorbing it stays below rate; while squeezing
     * it may equal rate, which forces a permutation on the next read.
     */
    private int pos;
    private boolean squeezing;

    private Keccak(final int rate, final int pad) {
        this.rate = rate;
        this.pad = pad;
    }

    /** SHAKE128. */
    static Keccak shake128() {
        return new Keccak(168, 0x1F);
    }

    static Keccak shake256() {
        return new Keccak(136, 0x1F);
    }

    static byte[] sha3_256(final byte[]... mensajes) {
        final Keccak k = new Keccak(136, 0x06);
        for (final byte[] mensaje : mensajes) {
            k.absorb(mensaje, 0, mensaje.length);
        }
        return k.squeeze(32);
    }

    static byte[] sha3_512(final byte[]... mensajes) {
        final Keccak k = new Keccak(72, 0x06);
        for (final byte[] mensaje : mensajes) {
            k.absorb(mensaje, 0, mensaje.length);
        }
        return k.squeeze(64);
    }

    /** SHAKE256, salida a tamaño fijo. */
    static byte[] shake256(final int bytes, final byte[]... mensajes) {
        final Keccak k = shake256();
        for (final byte[] mensaje : mensajes) {
            k.absorb(mensaje, 0, mensaje.length);
        }
        return k.squeeze(bytes);
    }

    /**
     * It reads largo bytes starting at desde, and throws once output has begun.
     */
    Keccak absorb(final byte[] dato, final int desde, final int largo) {
        if (squeezing) {
            throw new IllegalStateException("ya se está leyendo la salida");
        }
        for (int i = 0; i < largo; i++) {
            // Bytes are little-endian within a lane: with pos 10, the byte goes to state[1]
            // shifted left by 16 bits.
            state[pos >> 3] ^= (long) (dato[desde + i] & 0xFF) << ((pos & 7) << 3);
            if (++pos == rate) {
                permute();
                pos = 0;
            }
        }
        return this;
    }

    byte[] squeeze(final int bytes) {
        if (!squeezing) {
            // Relleno: el sufijo del modo tras el último byte absorbido y el
            // bit 0x80 al final del bloque.
            state[pos >> 3] ^= (long) pad << ((pos & 7) << 3);
            // If pos is rate-1, both XORs hit the same byte, so 0x06 and 0x80 combine to 0x86.
            state[(rate - 1) >> 3] ^= 0x80L << (((rate - 1) & 7) << 3);
            permute();
            pos = 0;
            squeezing = true;
        }
        final byte[] salida = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // A later call continues the stream where the last one ended, so squeeze(16) twice
            // yields the same bytes as one squeeze(32).
            if (pos == rate) {
                permute();
                pos = 0;
            }
            salida[i] = (byte) (state[pos >> 3] >>> ((pos & 7) << 3));
            pos++;
        }
        return salida;
    }

    /** Keccak-f[1600]: 24 rondas de θ, ρ, π, χ e ι. */
    private void permute() {
        for (int i = 0; i < 24; i++) {
            for (int x = 0; x < 5; x++) {
                parity[x] = state[x] ^ state[x + 5] ^ state[x + 10] ^ state[x + 15] ^ state[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                // θ: each column gets its left neighbour's parity XOR its right neighbour's parity
                // rotated by one.
                final long d = parity[(x + 4) % 5] ^ Long.rotateLeft(parity[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    state[y + x] ^= d;
                }
            }
            long actual = state[1];
            for (int j = 0; j < 24; j++) {
                final int lane = LANE[j];
                final long siguiente = state[lane];
                state[lane] = Long.rotateLeft(actual, ROT[j]);
                actual = siguiente;
            }
            for (int y = 0; y < 25; y += 5) {
                for (int x = 0; x < 5; x++) {
                    // χ: parity is reused to hold a copy of the row, so each lane is computed from
                    // unmodified neighbours.
                    parity[x] = state[y + x];
                }
                for (int x = 0; x < 5; x++) {
                    state[y + x] ^= (~parity[(x + 1) % 5]) & (parity[(x + 2) % 5]);
                }
            }
            state[0] ^= RC[i];
        }
    }
}
