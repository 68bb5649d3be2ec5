/*
 * Reads one JSON request line from standard input, performs one encryption or decryption chosen by
 * its "op" member, and prints one JSON reply line. main parses the line and passes it to process.
 * For backupSeal and backupOpen, process applies AES-GCM to a base64 value. For seal and open, it
 * streams data through a Tink streaming AEAD keyset, checking the plaintext length and SHA-256.
 * Any exception becomes {"ok":false} with exit status 1.
 */
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.StreamingAead;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.streamingaead.PredefinedStreamingAeadParameters;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PrivacyHelper {
  static final Gson GSON = new Gson();
  /**
   * Gson's get returns null for an absent member, so a missing field throws here and reaches
   * main's failure reply.
   */
  static String text(JsonObject object, String name) {
    return object.get(name).getAsString();
  }
  static long number(JsonObject object, String name) {
    return object.get(name).getAsLong();
  }
  static String hex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }
  /**
   * Reads in 64 KiB blocks so large files are never held whole, and returns lowercase hex, the
   * form compared against cipherHash.
   */
  static String digest(Path path) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(path)) {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = in.read(buffer)) != -1) {
        md.update(buffer, 0, count);
      }
    }
    return hex(md.digest());
  }
  static JsonObject process(JsonObject json) throws Exception {
    String op = text(json, "op");
    JsonObject result = new JsonObject();
    if (op.equals("backupSeal") || op.equals("backupOpen")) {
      // AES-GCM on an in-memory value; the 12-byte IV is stored in front of the ciphertext
      String code = text(json, "code");
      String context = text(json, "context");
      // 43 URL-safe base64 characters carry 258 bits, which decode to exactly 32 bytes; the key
      // length is checked again after decoding.
      if (!code.matches("[A-Za-z0-9_-]{43}") || context.isEmpty() || context.length() > 1000) throw new IOException();
      byte[] key = Base64.getUrlDecoder().decode(code);
      byte[] value = Base64.getDecoder().decode(text(json, "value"));
      if (key.length != 32 || value.length < 1 || value.length > 16777216) throw new IOException();
      try {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        boolean backupSeal = op.equals("backupSeal");
        byte[] iv = backupSeal ? new byte[12] : Arrays.copyOfRange(value, 0, 12);
        if (backupSeal) new SecureRandom().nextBytes(iv);
        else if (value.length < 28) throw new IOException();
        cipher.init(backupSeal ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        // Sealing encrypts the whole value; opening skips the IV prefix. A tag or context mismatch
        // makes doFinal throw.
        byte[] output = cipher.doFinal(value, backupSeal ? 0 : 12, backupSeal ? value.length : value.length - 12);
        if (backupSeal) {
          // Sealed layout is IV then ciphertext with tag, so a 5-byte value becomes 12 + 5 + 16 =
          // 33 bytes.
          byte[] combined = new byte[12 + output.length];
          System.arraycopy(iv, 0, combined, 0, 12);
          System.arraycopy(output, 0, combined, 12, output.length);
          Arrays.fill(output, (byte) 0);
          output = combined;
        }
        result.addProperty("value", Base64.getEncoder().encodeToString(output));
        Arrays.fill(output, (byte) 0);
      } finally {
        // Runs whether or not the cipher succeeded, so the decoded key and input are wiped on
        // failure too.
        Arrays.fill(key, (byte) 0);
        Arrays.fill(value, (byte) 0);
      }
      return result;
    }
    // Streaming AEAD over files (or in-memory image bytes), checked against size and SHA-256
    StreamingAeadConfig.register();
    boolean image = json.has("image") && json.get("image").getAsBoolean();
    Path source = json.has("source") ? Path.of(text(json, "source")) : null;
    Path target = json.has("target") ? Path.of(text(json, "target")) : null;
    long size = number(json, "size");
    String aad = text(json, "aad");
    // Limits: size 1 byte to 1 GiB (5 MiB for images), aad 1 to 500 characters, source and target
    // distinct, and target not yet existing.
    if (size < 1 || size > 1073741824L || aad.isEmpty() || aad.length() > 500 || source != null && source.equals(target) || target != null && Files.exists(target) || image && size > 5242880L) throw new IOException();
    boolean seal = op.equals("seal");
    if (!seal && !op.equals("open")) throw new IOException();
    KeysetHandle handle;
    if (seal) {
      handle = KeysetHandle.generateNew(PredefinedStreamingAeadParameters.AES256_GCM_HKDF_1MB);
    } else {
      // The stored ciphertext must match the size and hash recorded when it was sealed before the
      // keyset is even parsed.
      if (text(json, "keyset").length() > 16384 || Files.size(source) != number(json, "cipherSize") || !digest(source).equals(text(json, "cipherHash"))) throw new IOException();
      handle = TinkJsonProtoKeysetFormat.parseKeyset(text(json, "keyset"), InsecureSecretKeyAccess.get());
    }
    StreamingAead primitive = handle.getPrimitive(StreamingAead.class);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    long total = 0;
    try {
      // Only an image open gets this buffer, so its plaintext is returned in the reply instead of
      // being written to target.
      ByteArrayOutputStream bytes = !image || seal ? null : new ByteArrayOutputStream();
      // Resources close in reverse order, so the encrypting writer closes before sink, which lets
      // it finish the final segment into the target file.
      try (InputStream input = image && seal ? new ByteArrayInputStream(Base64.getDecoder().decode(text(json, "bytes"))) : Files.newInputStream(source);
           InputStream reader = seal ? input : primitive.newDecryptingStream(input, aad.getBytes(StandardCharsets.UTF_8));
           OutputStream sink = bytes != null ? bytes : Files.newOutputStream(target, StandardOpenOption.CREATE_NEW);
           OutputStream writer = seal ? primitive.newEncryptingStream(sink, aad.getBytes(StandardCharsets.UTF_8)) : sink) {
        byte[] buffer = new byte[65536];
        int n;
        // total always counts plaintext: bytes before encryption when sealing, decrypted bytes
        // when opening. With size 100, reading a 101st byte throws at once.
        while ((n = reader.read(buffer)) != -1) {
          total += n;
          if (total > size) throw new IOException();
          md.update(buffer, 0, n);
          writer.write(buffer, 0, n);
        }
        Arrays.fill(buffer, (byte) 0);
        // Input shorter than the declared size is rejected as well.
        if (total != size) throw new IOException();
      }
      String hash = hex(md.digest());
      // When opening, the plaintext hash must equal the plainHash returned by the earlier seal.
      if (!seal && !hash.equals(text(json, "plainHash"))) throw new IOException();
      if (bytes != null) result.addProperty("bytes", Base64.getEncoder().encodeToString(bytes.toByteArray()));
      if (seal) {
        // The streams are closed by this point, so target holds the complete ciphertext whose size
        // and digest open will later check.
        result.addProperty("cipherSize", Files.size(target));
        result.addProperty("cipherHash", digest(target));
        result.addProperty("plainHash", hash);
        result.addProperty("size", size);
        result.addProperty("aad", aad);
        // The full key material is returned as plaintext JSON in the reply; whoever receives it
        // can decrypt the target.
        result.addProperty("keyset", TinkJsonProtoKeysetFormat.serializeKeyset(handle, InsecureSecretKeyAccess.get()));
      }
      return result;
    } catch (Exception e) {
      // The output was created with CREATE_NEW in this run, so removing it leaves no partial file
      // behind.
      if (target != null) Files.deleteIfExists(target);
      throw e;
    }
  }
  public static void main(String[] args) {
    try {
      String line = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
      // Only the first line is read, and lines over 24 Mi characters are refused before parsing.
      if (line == null || line.length() > 25165824) throw new IOException();
      JsonObject object = process(JsonParser.parseString(line).getAsJsonObject());
      object.addProperty("ok", true);
      System.out.write((GSON.toJson(object) + "\n").getBytes(StandardCharsets.UTF_8));
    } catch (Throwable e) {
      System.out.println("{\"ok\":false}");
      System.exit(1);
    }
  }
}
