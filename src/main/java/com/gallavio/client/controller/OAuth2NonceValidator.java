/*
 * Checks an OAuth2 id token against a nonce this object generated and against a configured RSA
 * public key. generateNonce stores a random nonce that validate later compares with the token's
 * "nonce" claim, so it must run first on the same instance. validate parses the token, checks the
 * nonce and then the RS256 signature, and throws InvalidNonceException or
 * InvalidSignatureException for the first check that fails.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.UUID;

import codec.Base64Codec;

public class OAuth2NonceValidator {

    private Customization customization;
    /**
     * Null until generateNonce runs; while it is null, validateNonce rejects every token.
     */
    private String nonce;

    public static class InvalidNonceException extends Exception {
        public InvalidNonceException(String message) {
            super(message);
        }
        public InvalidNonceException(Throwable cause) {
            super(cause);
        }
    }

    public static class InvalidSignatureException extends Exception {
        public InvalidSignatureException(String message) {
            super(message);
        }
        public InvalidSignatureException(Throwable cause) {
            super(cause);
        }

    }

    public OAuth2NonceValidator(Customization customization) {
        this.customization = customization;
    }

    private void validateNonce(SignedJWT signedJWT) throws OAuth2NonceValidator.InvalidNonceException {
        try {
            // A nonce claim that is not a string throws ClassCastException here, which the
            // catch-all below turns into InvalidNonceException.
            String nonce = (String) signedJWT.getPayload().toJSONObject().get("nonce");

            if (nonce == null || !nonce.equals(this.nonce))
                throw new InvalidNonceException("Nonce mismatch. Expected:'" + this.nonce + "' actual:'" + nonce + "'");
        } catch (InvalidNonceException nonceException) {
            // Rethrown as is, so the catch-all below does not wrap it a second time.
            throw nonceException;
        } catch (Throwable e) {
            LogUtils.error("OAuth2NonceValidator", "Failed to validate nonce", e);
            throw new InvalidNonceException(e);
        }
    }

    private void validateSignature(SignedJWT signedJWT) throws OAuth2NonceValidator.InvalidSignatureException {
        RSASSAVerifier verifier = null;
        RSAPublicKey publicKey = null;

        String kid = signedJWT.getHeader().getKeyID();
        String base64PublicKey = null;
        // Public keys come from customization.getOAuth2SignatureValidationKeys(), keyed by kid. A missing map, a
        // missing kid or an empty value all fail.
        Map<String, String> publicKeys = customization.getOAuth2SignatureValidationKeys();
        if (publicKeys != null && publicKeys.containsKey(kid)) {
            base64PublicKey = publicKeys.get(kid);
        }

        if(StringUtils.isEmpty(base64PublicKey)) {
            throw new InvalidSignatureException("Can't find public key for kid='" + kid + "'");
        }

        try {
            // A bad Base64 value, bytes that are not an X.509 public key, or a key that is not RSA
            // all end in InvalidSignatureException.
            byte[] publicKeyBytes = Base64Codec.decode(base64PublicKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);

        } catch (Throwable e) {
            throw new InvalidSignatureException(e);
        }

        // Only RS256 is accepted, compared without regard to case. This check runs after the key
        // lookup, so an unknown kid is reported first.
        if (!"RS256".equalsIgnoreCase(signedJWT.getHeader().getAlgorithm().getName())) {
            throw new InvalidSignatureException("Invalid signature. Token must be signed with RS256 algorithm.");
        }

        verifier = new RSASSAVerifier(publicKey);
        try {
            if (!signedJWT.verify(verifier)) {
                throw new InvalidSignatureException("JWT signature verification failed");
            }
        } catch (JOSEException josException) {
            throw new InvalidSignatureException(josException);
        }
    }

    /**
     * Final, so the stored nonce and the returned nonce always match; subclasses change the value
     * only through createNonce.
     */
    public final String generateNonce() {
        nonce = createNonce();
        return nonce;
    }

    protected String createNonce() {
        // A random UUID in its 36-character string form.
        return UUID.randomUUID().toString();
    }

    public void validate(String idToken) throws OAuth2NonceValidator.InvalidNonceException, OAuth2NonceValidator.InvalidSignatureException {
        if (StringUtils.isEmpty(idToken)) {
            // An empty token, or one that fails to parse, is reported as a signature failure, not
            // a nonce failure.
            throw new InvalidSignatureException("Empty token");
        }

        SignedJWT signedJWT = null;
        try {
            signedJWT = SignedJWT.parse(idToken);
        } catch (Throwable throwable) {
            throw new InvalidSignatureException(throwable);
        }

        if (signedJWT == null) {
            throw new InvalidSignatureException("Failed to parse id token");
        }
        // The nonce is checked before the signature, so a token with both problems raises
        // InvalidNonceException.
        validateNonce(signedJWT);
        validateSignature(signedJWT);
    }
}
