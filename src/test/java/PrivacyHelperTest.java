/*
 * Tests PrivacyHelper.process by sending JSON requests and checking the JSON it returns and the
 * files it writes. The helpers build "backupSeal"/"backupOpen" requests for single values and
 * "seal"/"open" requests for files. An open request is made by reusing the seal response and
 * setting op, source and target on it, so whatever seal returned travels back unchanged. The tests
 * check round trips and refusals for a wrong context, altered cipher bytes, an existing target and
 * a wrong size.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivacyHelperTest {
  /**
   * A fixed 32-byte code, URL-safe Base64 without padding, sent as "code" in every backup request.
   */
  static final String CODE = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
  static final byte[] PLAIN = "private data".getBytes();
  /**
   * JUnit gives each test a fresh directory, so "plain", "cipher" and "opened" never carry over
   * between tests.
   */
  @TempDir Path dir;

  static JsonObject request(String json) {
    return JsonParser.parseString(json).getAsJsonObject();
  }
  static JsonObject backup(String op, String context, String value) throws Exception {
    return PrivacyHelper.process(request("{\"op\":\"" + op + "\",\"code\":\"" + CODE + "\",\"context\":\"" + context + "\",\"value\":\"" + value + "\"}"));
  }
  JsonObject sealFile() throws Exception {
    Files.write(dir.resolve("plain"), PLAIN);
    // size must match the plain file's length, and the "cipher" target must not exist yet.
    return PrivacyHelper.process(request("{\"op\":\"seal\",\"source\":\"" + dir.resolve("plain") + "\",\"target\":\"" + dir.resolve("cipher") + "\",\"size\":" + PLAIN.length + ",\"aad\":\"a\"}"));
  }
  JsonObject open(JsonObject sealed, String target) throws Exception {
    // Changes the seal response in place, so callers that reuse it afterwards pass a deepCopy.
    sealed.addProperty("op", "open");
    sealed.addProperty("source", dir.resolve("cipher").toString());
    sealed.addProperty("target", dir.resolve(target).toString());
    return PrivacyHelper.process(sealed);
  }

  @Test
  void backupOpenReturnsSealedValue() throws Exception {
    String value = Base64.getEncoder().encodeToString(PLAIN);
    // Seals the Base64 value under context "c", then opens the returned "value" under "c" again,
    // which must give back the first string.
    assertEquals(value, backup("backupOpen", "c", backup("backupSeal", "c", value).get("value").getAsString()).get("value").getAsString());
  }

  @Test
  void fileOpensToSameBytes() throws Exception {
    open(sealFile(), "opened");
    assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("opened")));
  }

  @Test
  void imageOpensToSameBytes() throws Exception {
    JsonObject sealed = PrivacyHelper.process(request("{\"op\":\"seal\",\"image\":true,\"bytes\":\"" + Base64.getEncoder().encodeToString(PLAIN) + "\",\"target\":\"" + dir.resolve("cipher") + "\",\"size\":" + PLAIN.length + ",\"aad\":\"a\"}"));
    // No target is set for this open, so the opened data comes back as Base64 in "bytes".
    sealed.addProperty("image", true);
    sealed.addProperty("op", "open");
    sealed.addProperty("source", dir.resolve("cipher").toString());
    assertArrayEquals(PLAIN, Base64.getDecoder().decode(PrivacyHelper.process(sealed).get("bytes").getAsString()));
  }

  @Test
  void backupOpenUnderOtherContextIsRefused() throws Exception {
    String sealed = backup("backupSeal", "c", Base64.getEncoder().encodeToString(PLAIN)).get("value").getAsString();
    assertThrows(Exception.class, () -> backup("backupOpen", "other", sealed));
  }

  @Test
  void changedCipherFileIsRefused() throws Exception {
    JsonObject sealed = sealFile();
    Path cipher = dir.resolve("cipher");
    byte[] bytes = Files.readAllBytes(cipher);
    // Flips the lowest bit of the last byte.
    bytes[bytes.length - 1] ^= 1;
    Files.write(cipher, bytes);
    assertThrows(Exception.class, () -> open(sealed.deepCopy(), "opened"));
    assertFalse(Files.exists(dir.resolve("opened")));
    // Even with cipherHash recomputed from the altered file, open must still fail and must not
    // create the target.
    sealed.addProperty("cipherHash", PrivacyHelper.digest(cipher));
    assertThrows(Exception.class, () -> open(sealed, "opened"));
    assertFalse(Files.exists(dir.resolve("opened")));
  }

  @Test
  void existingTargetIsRefusedAndKept() throws Exception {
    Files.write(dir.resolve("cipher"), new byte[] {7});
    assertThrows(Exception.class, this::sealFile);
    // The refused seal must leave the existing one-byte file as it was.
    assertArrayEquals(new byte[] {7}, Files.readAllBytes(dir.resolve("cipher")));
  }

  @Test
  void wrongSizeIsRefused() throws Exception {
    JsonObject sealed = sealFile();
    // Claims one byte fewer than was sealed.
    sealed.addProperty("size", PLAIN.length - 1);
    assertThrows(Exception.class, () -> open(sealed, "opened"));
    assertFalse(Files.exists(dir.resolve("opened")));
  }
}
