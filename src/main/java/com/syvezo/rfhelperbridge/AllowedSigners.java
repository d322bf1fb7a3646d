/*
 * The signing certificates whose apps may start a session: lowercase hex SHA-256 digests of the
 * DER-encoded certificate, as callerAllowed computes them. A deployer puts the digest of their
 * client app's certificate here.
 */
package com.syvezo.rfhelperbridge;

/** Allow-list of client app signers. */
public final class AllowedSigners {
    /**
     * Holds constants only and is never instantiated.
     */
    private AllowedSigners() {}

    public static final String[] SHA256 = {
        // The example client's certificate, src/test/resources/example-client.der.
        "22222b9e184d5948a76aa1116ba8fc5f6fa5de6a33ea37789aec92b0606052ab",
    };
}
