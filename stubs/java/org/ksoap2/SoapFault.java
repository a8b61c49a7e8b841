/*
 * Small replacement for ksoap2's SoapFault: the Fault element of a SOAP answer, thrown by
 * SoapSerializationEnvelope.getResponse().
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // The message here is the code plus the string; ksoap2's getMessage returns faultstring
        // alone.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
