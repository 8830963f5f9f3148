/*
 * Stand-in for the XML-RPC client library the app was written against, which is not served under
 * this name: the same calls, handed on to Apache XML-RPC 3.1.3.
 */
package xmlrpc;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;

import java.net.MalformedURLException;
import java.net.URI;

public class XmlRpcClient {
    private final org.apache.xmlrpc.client.XmlRpcClient client = new org.apache.xmlrpc.client.XmlRpcClient();

    public XmlRpcClient(URI uri, String user, String password) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(uri.toURL());
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new XmlRpcException(e.toString());
        }
        config.setBasicUserName(user);
        config.setBasicPassword(password);
        client.setConfig(config);
    }

    /**
     * Arrays come back as Object[], structs as HashMap; byte[] goes as base64.
     */
    public Object call(String method, Object... params) {
        try {
            return client.execute(method, params);
        } catch (XmlRpcHttpTransportException e) {
            throw new XmlRpcException("HTTP status code: " + e.getStatusCode() + " != 200");
        } catch (org.apache.xmlrpc.XmlRpcException e) {
            if (e.getCause() != null) {
                // a failed connection: the cause's class and text, e.g. java.net.UnknownHostException
                throw new XmlRpcException(e.getCause().toString());
            }
            throw new XmlRpcException("XMLRPC Fault: " + e.getMessage() + " [code " + e.code + "]");
        }
    }
}
