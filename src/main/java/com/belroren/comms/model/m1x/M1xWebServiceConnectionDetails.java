/*
 * Holds the address, name and port of one web service and builds method URLs from them. The three
 * fields are written and read by hand in a fixed order during serialization. equals and hashCode
 * both use the same three fields, so equal instances always share a hash code.
 */
package com.belroren.comms.model.m1x;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds connection details to the M1x Web server.
 */
public class M1xWebServiceConnectionDetails implements Serializable {

    public static final long serialVersionUID = 1L;

    public String serviceAddress;
    public String serviceName;
    public int servicePort;

    public M1xWebServiceConnectionDetails(String serviceAddress, String serviceName, int servicePort) {
        super();
        this.serviceAddress = serviceAddress;
        this.serviceName = serviceName;
        this.servicePort = servicePort;
    }

    /**
     * Reads address, name, then port, the exact order writeObject writes them; changing one method
     * without the other misreads the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        serviceAddress = in.readUTF();
        serviceName = in.readUTF();
        servicePort = in.readInt();
    }

    /**
     * writeUTF needs a non-null string, so both string fields must be set before an instance is
     * serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(serviceAddress);
        out.writeUTF(serviceName);
        out.writeInt(servicePort);
    }

    /**
     * Builds a full service URL, including the method name.
     *
     * @param methodName The name of the web method.
     * @return Full URL of the method.
     */
    public String buildUrl(String methodName) {
        return new StringBuilder()
                        .append(serviceAddress)
                        .append(':')
                        .append(servicePort)
                        .append('/')
                        .append(serviceName)
                        .append("/")
                        .append(methodName)
                        .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o == this)
            return true;

        if (!(o instanceof M1xWebServiceConnectionDetails))
            return false;

        M1xWebServiceConnectionDetails details = (M1xWebServiceConnectionDetails)o;
        // Compares the same three fields that hashCode combines, keeping the two consistent.
        return (serviceAddress.equals(details.serviceAddress) && serviceName.equals(details.serviceName)
                && servicePort == details.servicePort);
    }

    @Override
    public int hashCode() {
        int result;
        // Standard 31-multiplier combination: the address hash, then the name hash, then the port.
        result = serviceAddress.hashCode();
        result = 31 * result + serviceName.hashCode();
        result = 31 * result + servicePort;
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the service name, giving only "address:port/".
        StringBuilder b = new StringBuilder();
        b.append(serviceAddress)
                .append(':')
                .append(servicePort)
                .append('/');
        return b.toString();
    }
}
