/*
 * Small replacement for ksoap2's SoapSerializationEnvelope: writes the SOAP 1.1 request for the
 * output SoapObject and reads the answer's body, either the response element or a Fault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services want the method's properties in the method's namespace. */
    public boolean dotNet;
    private SoapObject bodyOut;
    private SoapObject bodyIn;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The first property of the response element, as ksoap2 gives it. */
    public Object getResponse() throws SoapFault {
        if (fault != null) {
            throw fault;
        }
        return bodyIn == null || bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }

    public String writeRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(bodyOut.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (PropertyInfo p : bodyOut.properties) {
            xml.append('<').append(p.name).append('>').append(escape(String.valueOf(p.value)))
                    .append("</").append(p.name).append('>');
        }
        return xml.append("</").append(prefix).append(bodyOut.name).append("></soap:Body></soap:Envelope>").toString();
    }

    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        bodyIn = null;
        fault = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                parser.nextTag();
                Object content = readElement(parser);
                if (content instanceof SoapObject && "Fault".equals(((SoapObject) content).name)) {
                    SoapObject f = (SoapObject) content;
                    fault = new SoapFault(child(f, "faultcode"), child(f, "faultstring"));
                } else if (content instanceof SoapObject) {
                    bodyIn = (SoapObject) content;
                }
                return;
            }
        }
        throw new XmlPullParserException("no SOAP Body in the answer");
    }

    /** An element with child elements, or none and no text, is a SoapObject; else its text. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                PropertyInfo p = new PropertyInfo();
                p.setName(parser.getName());
                p.setValue(readElement(parser));
                object.addProperty(p);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // A text element comes back as a plain String here, where ksoap2 wraps it in a
        // SoapPrimitive whose toString gives the text, so an instanceof check on a property gives
        // a different result.
        return object.properties.isEmpty() && text.toString().trim().length() > 0 ? text.toString() : object;
    }

    private static String child(SoapObject object, String name) {
        for (PropertyInfo p : object.properties) {
            if (name.equals(p.name)) {
                return String.valueOf(p.value);
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
