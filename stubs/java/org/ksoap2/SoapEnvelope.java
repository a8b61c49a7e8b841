/*
 * Small replacement for ksoap2's SoapEnvelope (ksoap2 is not served by the registries): the SOAP
 * version constant that the app passes. Only SOAP 1.1 is written.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Ignores the version; ksoap2 stores it and picks the envelope namespaces by it.
     */
    public SoapEnvelope(int version) {
    }
}
