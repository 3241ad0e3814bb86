/*
 * Producer whose fetch takes the TlsSession's peer certificates and passes them, with the endpoint
 * URL's host, to the policy chainVerifier's c method, and returns its result. An
 * SSLPeerUnverifiedException from these calls reaches the caller.
 */
package app.license;

import functions.Producer;

import http.CertificatePolicy;
import http.Endpoint;
import http.TlsSession;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import runtime.ArityLambda;

public final class ImageFetchTask extends ArityLambda implements Producer {
    public final CertificatePolicy source;
    public final TlsSession options;
    public final Endpoint model;

    public ImageFetchTask(CertificatePolicy fetchSource, TlsSession transformations, Endpoint model) {
        // Arity zero matches fetch, which takes no arguments.
        super(0);
        this.source = fetchSource;
        this.options = transformations;
        this.model = model;
    }

    @Override
    public final Object fetch() throws SSLPeerUnverifiedException {
        com.bumptech.glide.d_2 handshake = this.source.chainVerifier;
        List mediaTypes = this.options.peerCertificates();
        return handshake.c(this.model.url.host, mediaTypes);
    }
}
