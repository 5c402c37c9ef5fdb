/*
 * Checks both ways of drawing a verification code. One draws into a servlet response and keeps the
 * code in the session; the other returns a standalone token that carries the code and a base64
 * data URI.
 */
package org.melrevia.integration.spring.security.web.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class VerificationCodeTest {

    @Test
    void drawsJpegAndValidatesTheCodeOnceIgnoringCase() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        VerificationCode.draw(request, response, 120, 40, 5);

        assertEquals("image/jpeg", response.getContentType());
        byte[] image = response.getContentAsByteArray();
        // The first two bytes are the JPEG start-of-image marker, which matches the image/jpeg
        // content type set above.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);

        String code = (String) request.getSession().getAttribute("__security_verification_code");
        assertEquals(5, code.length());
        // The upper-cased code is accepted, and the next check fails even with the text taken from
        // the session, so a code passes only one check. Swapping these two lines would change what
        // is tested.
        assertTrue(VerificationCode.validate(request, code.toUpperCase()));
        assertFalse(VerificationCode.validate(request, code));
    }

    @Test
    void drawsTokenWithValueAndDataUri() {
        VerificationCode.Token token = VerificationCode.draw(120, 40, 6);
        assertEquals(6, token.getValue().length());
        assertTrue(token.getData().startsWith("data:image/jpeg;base64,"));
    }
}
