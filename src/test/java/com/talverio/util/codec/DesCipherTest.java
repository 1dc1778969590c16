package com.talverio.util.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DesCipherTest {
    @Test
    public void encryptedTextDecryptsBackWithTheSameKey() throws Exception {
        String json = "{\"paper_id\":12,\"name\":\"单元测试\"}";
        String sealed = DesCipher.encrypt(json, "12345678");
        assertNotEquals(json, sealed);
        assertEquals(json, DesCipher.decrypt(sealed, "12345678"));
    }
}
