/*
 * Builds unsigned Solana legacy transactions for SOL, SPL Token and Token-2022 transfers as raw
 * wire bytes. Each public builder checks its amount, packs the instruction data little-endian, and
 * orders the keys so the payer or owner comes first and the readonly unsigned keys come last. It
 * then hands everything to unsigned. That function rejects duplicate keys and writes the signature
 * slot, header, keys, blockhash and one instruction. Every address goes through key, so a string
 * that does not decode to 32 bytes throws IllegalArgumentException before any bytes are produced.
 */
package xyz.elmetor.wik

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal Solana transaction builder: UNSIGNED wire bytes only. The phone never holds the
 * private key — a wallet signs this layout (its 64-byte signature placeholder is filled in).
 * This builds plain SOL, SPL, and Token-2022 transfers.
 *
 * The wire format is the classic one:
 *   compact-u16 signer count (1) | 64-byte zero signature placeholder |
 *   message { header(1,0,readonly-unsigned), compact-u16 keys, keys…, recent blockhash(32),
 *             compact-u16 instructions, program idx, compact-u16 accts, accts, compact-u16 data, data }
 */
object SolanaTx {

    /** System Program `11111111111111111111111111111111` (the zero pubkey, base58 "1…1"). */
    private val SYSTEM_PROGRAM = ByteArray(32)
    private const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    private const val TOKEN_2022_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"

    /**
     * Resolve an unambiguous SPL program from an explicit token program ID. Omitted (blank)
     * is accepted only for the built-in mint, which maps to the classic Token program.
     */
    fun tokenProgramOf(program: String, builtinMint: Boolean = false): String? =
        when (program.trim()) {
            // The input is trimmed first, so an ID with surrounding whitespace still matches, and
            // the canonical constant is returned rather than the caller's string.
            TOKEN_PROGRAM -> TOKEN_PROGRAM
            TOKEN_2022_PROGRAM -> TOKEN_2022_PROGRAM
            "" -> if (builtinMint) TOKEN_PROGRAM else null
            else -> null
        }

    // SPL TokenInstruction::TransferChecked = 12 (amount u64 LE, decimals u8 — verifies mint+decimals).
    private const val TRANSFER_CHECKED: Byte = 12

    // ─── Public builders ─────────────────────────────────────────────────────────────────

    /** A lamport transfer payer → `to`. The `reference` rides along as a readonly, unsigned
     *  account of the System program instruction. Rejected with [IllegalArgumentException]
     *  when any account is not distinct from the others. */
    fun transferSol(payer: ByteArray, to: String, reference: String, lamports: Long, blockhash: String): ByteArray {
        // A zero or negative amount is refused before any address is decoded.
        require(lamports > 0) { "amount" }
        // SystemInstruction::Transfer = 2 (u32 LE) | lamports (u64 LE)
        val data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(lamports).array()
        // Order matters for the header that unsigned writes: the payer is the first key and so the
        // sole signer, and the last two keys (reference, System program) form the readonly
        // unsigned group of the default readonlyUnsigned = 2, which leaves `to` writable.
        val keys = listOf(key(payer), key(to), key(reference), SYSTEM_PROGRAM)
        // These are indices into keys; programIndex 3 points at the System program entry.
        val accounts = byteArrayOf(0, 1, 2) // payer(signer,w), to(w), reference(ro,unsigned)
        return unsigned(keys, blockhash, 3, accounts, data)
    }

    /** An SPL transfer from `source` to `dest`, signed by `owner`. The `reference` rides along
     *  as a readonly, unsigned account of the Token program instruction. */
    fun transferToken(
        owner: ByteArray, source: String, dest: String, reference: String,
        raw: Long, blockhash: String,
    ): ByteArray {
        // raw is already in base units; no decimal scaling happens in this builder.
        require(raw > 0) { "amount" }
        // SPL TokenInstruction::Transfer = 3 (u8) | amount (u64 LE)
        val data = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(3).putLong(raw).array()
        // Owner at 0 is the only signer, while source and dest stay writable because only the last
        // two keys, reference and the Token program, fall in the default readonly unsigned count
        // of 2.
        val keys = listOf(
            key(owner), key(source), key(dest), key(reference),
            key(TOKEN_PROGRAM),
        )
        // Source, dest, owner is the account order of the Token Transfer instruction, and
        // reference is appended after them as an extra account.
        val accounts = byteArrayOf(1, 2, 0, 3) // source(w), dest(w), owner(signer), reference(ro,unsigned)
        // programIndex 4 selects the Token program key.
        return unsigned(keys, blockhash, 4, accounts, data)
    }

    /** An SPL/Token-2022 `TransferChecked`: [raw] base units with decimal scaling resolved by the
     *  caller and with `decimals` sent to the on-chain mint check. This intentionally does NOT
     *  reuse the plain [transferToken] `Transfer` encoding. */
    fun transferChecked(
        owner: ByteArray, source: String, mint: String, dest: String,
        reference: String, raw: BigInteger, decimals: Int, program: String, blockhash: String,
    ): ByteArray {
        // bitLength <= 64 allows values up to 2^64 - 1; toLong keeps the low 64 bits, so 2^63
        // becomes Long.MIN_VALUE, whose little-endian bytes equal the unsigned u64.
        require(raw.signum() > 0 && raw.bitLength() <= 64) { "amount" }
        // decimals is written as a single byte, so 0..255 is its whole range.
        require(decimals in 0..255) { "decimals" }
        // No builtinMint flag is passed, so a blank program string is rejected here instead of
        // defaulting to the classic program.
        val tokenProgram = tokenProgramOf(program) ?: throw IllegalArgumentException("program")
        // Ten bytes hold the one-byte tag, the eight-byte amount and the one-byte decimals.
        val data = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
            .put(TRANSFER_CHECKED).putLong(raw.toLong()).put(decimals.toByte()).array()
        // Mint sits after dest so that mint, reference and the token program are the last three
        // keys, the readonly unsigned group declared by readonlyUnsigned = 3, while source and
        // dest stay writable.
        val keys = listOf(
            key(owner), key(source), key(dest), key(mint), key(reference), key(tokenProgram),
        )
        // Source 1, mint 3, dest 2, owner 0 is the TransferChecked account order; reference at 4
        // rides along as an extra account.
        val accounts = byteArrayOf(1, 3, 2, 0, 4) // source(w), mint(ro), dest(w), owner(signer), reference(ro)
        // programIndex 5 selects tokenProgram.
        return unsigned(keys, blockhash, 5, accounts, data, readonlyUnsigned = 3)
    }

    // ─── Encoder ──────────────────────────────────────────────────────────────────────────

    private fun unsigned(
        keys: List<ByteArray>, blockhash: String, programIndex: Int,
        accounts: ByteArray, data: ByteArray, readonlyUnsigned: Int = 2,
    ): ByteArray {
        // Keys are compared through their base58 text because ByteArray equality is by identity,
        // so two separately decoded copies of one address would otherwise count as distinct.
        require(keys.distinctBy { Base58.encode(it) }.size == keys.size) { "duplicate account" }
        val out = ByteArrayOutputStream()

        // Signatures: 1 signer slot, left ZERO (the wallet fills it in).
        out.write(compactU16(1))
        out.write(ByteArray(64))

        // Message
        out.write(byteArrayOf(1, 0, readonlyUnsigned.toByte())) // signers, readonly-signed, readonly-unsigned
        // With four to six keys here, compactU16 yields a single byte for this count and for the
        // instruction lengths below.
        out.write(compactU16(keys.size))
        keys.forEach { out.write(it) }
        // The blockhash also goes through key, so a malformed blockhash fails with "key length".
        out.write(key(blockhash)) // recent blockhash

        // One instruction
        out.write(compactU16(1))
        // OutputStream.write(Int) emits only the low 8 bits, so the index must be below 256.
        out.write(programIndex) // program_id_index (single byte)
        out.write(compactU16(accounts.size))
        out.write(accounts)
        out.write(compactU16(data.size))
        out.write(data)

        return out.toByteArray()
    }

    /** A component whose decoded base58 is not exactly one Solana 32-byte pubkey is a caller bug
     *  (a typo'd address/mint) — erroring beats building a tx the wallet would reject. */
    private fun key(bytes: ByteArray): ByteArray {
        require(bytes.size == 32) { "key length" }
        return bytes
    }

    private fun key(base58: String): ByteArray = key(Base58.decode(base58))

    /** Compact-u16: little-endian 7-bit groups (one or two bytes). */
    private fun compactU16(v: Int): ByteArray = when {
        // For example, 5 encodes as 0x05, and 200 encodes as 0xC8 0x01: the low seven bits 0x48
        // with the continuation bit set, then 200 shr 7 = 1.
        v <= 0x7F -> byteArrayOf(v.toByte())
        else -> byteArrayOf(((v and 0x7F) or 0x80).toByte(), ((v shr 7) and 0xFF).toByte())
    }
}
