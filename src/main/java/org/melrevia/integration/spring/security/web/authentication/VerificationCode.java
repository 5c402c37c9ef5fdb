package org.melrevia.integration.spring.security.web.authentication;

import com.github.cage.Cage;
import com.github.cage.image.EffectConfig;
import com.github.cage.image.Painter;
import com.github.cage.image.ScaleConfig;
import com.github.cage.token.RandomTokenGenerator;
import com.google.common.base.Throwables;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Random;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.melrevia.common.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verification code generator
 * Generates verification code images and checks the code stored in session
 *
 */
public final class VerificationCode {

    private static final Logger logger = LoggerFactory.getLogger(VerificationCode.class);

    private static final String VERIFICATION_CODE_NAME = "__security_verification_code";

    private VerificationCode() {
    }

    /**
     * Generate the verification code using the specified length and store the token string in session, write the
     * image data to response
     *
     * @param request - request
     * @param response - response
     * @param length - token string length
     *
     */
    public static void draw(HttpServletRequest request, HttpServletResponse response, int width, int height, int length) {
        Cage cage = getCage(width, height, length);

        // Generate a verification code as the specified string length
        String tokenString = cage.getTokenGenerator().next();
        request.getSession().setAttribute(VERIFICATION_CODE_NAME, tokenString);

        // Header information
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("image/jpeg");

        try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
            cage.draw(tokenString, servletOutputStream);
        } catch (IOException e) {
            logger.error("Generate verification code failed", e);
        }
    }

    public static Token draw(int width, int height, int length) {
        Cage cage = getCage(width, height, length);

        // Generate a verification code as the specified string length
        String tokenString = cage.getTokenGenerator().next();
        Token token = new Token();
        token.setValue(tokenString);

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            cage.draw(tokenString, byteArrayOutputStream);

            String data = TextUtils.concat("data:image/jpeg;base64,",
                    Base64.encodeBase64String(byteArrayOutputStream.toByteArray()));
            token.setData(data);
            return token;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    private static Cage getCage(int width, int height, int length) {
        // All image effects disabled
        EffectConfig effectConfig = new EffectConfig(false, false, false, false, new ScaleConfig());
        Random random = new SecureRandom();

        Painter painter = new Painter(width, height, Color.WHITE, Painter.Quality.MAX, effectConfig, random);
        RandomTokenGenerator randomTokenGenerator = new RandomTokenGenerator(random, length);

        return new Cage(painter, null, null, null, null, randomTokenGenerator, random);
    }

    /**
     * check whether the specified token is equal the generated token
     *
     * @param request - request
     * @param token - the verification code to compare
     *
     * @return true on success, the token is equal the generated token, otherwise false
     *
     */
    public static boolean validate(HttpServletRequest request, String token) {
        String verificationCode = (String)request.getSession().getAttribute(VERIFICATION_CODE_NAME);

        if (Objects.isNull(verificationCode)) {
            return false;
        }
        request.getSession().removeAttribute(VERIFICATION_CODE_NAME);
        return verificationCode.equalsIgnoreCase(token);
    }

    public static final class Token {
        private String value;
        private String data;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
