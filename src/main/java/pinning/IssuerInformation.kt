/*
 * Value type describing a certificate's issuer: an optional name and authority key identifier, the
 * issuer key hash, and whether a precertificate signed it. equals, hashCode and toString are
 * written out so the key hash is compared, hashed and printed by content rather than by array
 * reference.
 */
package pinning

import certificates.DistinguishedName
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier

data class IssuerInformation(
    val issuer: DistinguishedName? = null,
    val keyHash: ByteArray,
    val authorityKeyIdentifier: AuthorityKeyIdentifier? = null,
    private val issuedByPreCertificate: Boolean) {

    val isIssuedByPreCertificate: Boolean
        get() = issuedByPreCertificate

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as IssuerInformation

        if (issuer != other.issuer) return false
        if (!keyHash.contentEquals(other.keyHash)) return false
        if (authorityKeyIdentifier != other.authorityKeyIdentifier) return false
        if (issuedByPreCertificate != other.issuedByPreCertificate) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for a null issuer or identifier, which keeps hashing
        // consistent with the null-aware equals.
        var result = issuer.hashCode()
        result = 31 * result + keyHash.contentHashCode()
        result = 31 * result + authorityKeyIdentifier.hashCode()
        result = 31 * result + issuedByPreCertificate.hashCode()
        return result
    }

    override fun toString(): String {
        return "IssuerInformation(" +
                "name=$issuer, " +
                "keyHash=${keyHash.contentToString()}, " +
                "x509authorityKeyIdentifier=$authorityKeyIdentifier, " +
                "issuedByPreCertificateSigningCert=$issuedByPreCertificate)"
    }
}
