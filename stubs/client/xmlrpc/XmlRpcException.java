/*
 * Stand-in, with XmlRpcClient, for the XML-RPC client library: a failed call. Its message is
 * "XMLRPC Fault: <faultString> [code <n>]", "HTTP status code: <n> != 200", or the cause of a
 * failed connection.
 */
package xmlrpc;

public class XmlRpcException extends RuntimeException {
    public XmlRpcException(String message) {
        super(message);
    }
}
