/*
 * Stand-in for a blog server, which can't be had here: on 127.0.0.1, GET / is the blog's home page
 * with the posts it holds, POST /xmlrpc.php answers the Blogger / MetaWeblog calls the app makes
 * (XML-RPC by Apache XML-RPC 3.1.3), and uploaded media are served at their URLs. Posts and media
 * live in memory. Start: BlogServer PORT USER PASSWORD
 */
package blogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlogServer {
    public static final String BLOG_NAME = "Stand-in Blog";

    /** post id to {title, html} */
    public final Map<String, String[]> posts = new LinkedHashMap<>();
    /** path to bytes */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();

    private final String user;
    private final String password;
    private final HttpServer http;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };
    private int nextId = 1;

    public BlogServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        rpc.setHandlerMapping(name -> {
            if (!List.of("blogger.getUsersBlogs", "metaWeblog.newPost", "blogger.newPost",
                    "metaWeblog.newMediaObject", "blogger.newMediaObject", "blogger.deletePost").contains(name)) {
                throw new XmlRpcNoSuchHandlerException("No such method: " + name);
            }
            return request -> call(name, request);
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        // Run alone, parse with the JDK's XML parser: android-all on the test class path names Android's.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        BlogServer server = new BlogServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Blog at " + server.url() + "/, XML-RPC at " + server.url() + "/xmlrpc.php");
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized Object call(String name, XmlRpcRequest request) throws XmlRpcException {
        // user and password follow the blog id (MetaWeblog) or the app key and blog id (Blogger)
        int at = name.startsWith("metaWeblog.") || name.equals("blogger.getUsersBlogs") ? 1 : 2;
        if (!user.equals(request.getParameter(at)) || !password.equals(request.getParameter(at + 1))) {
            throw new XmlRpcException(403, "Bad login/pass combination.");
        }
        switch (name) {
            case "blogger.getUsersBlogs":
                Map<String, Object> blog = new HashMap<>();
                blog.put("url", url() + "/");
                blog.put("blogid", "1");
                blog.put("blogName", BLOG_NAME);
                return new Object[] { blog };
            // Unlike the MetaWeblog API, which keeps a post sent with publish false as a draft,
            // this stub ignores the publish flag, so every new post shows on the home page at
            // once.
            case "metaWeblog.newPost":
                Map<?, ?> content = (Map<?, ?>) request.getParameter(3);
                return addPost((String) content.get("title"), (String) content.get("description"));
            // The publish flag at parameter 5 is ignored here as well, whereas the Blogger API
            // would hold an unpublished post back as a draft.
            case "blogger.newPost":
                // the title comes as "<title>...</title>" ahead of the HTML
                String text = (String) request.getParameter(4);
                int end = text.indexOf("</title>");
                return end < 0 ? addPost("", text) : addPost(text.substring(7, end), text.substring(end + 8));
            case "blogger.deletePost":
                if (posts.remove((String) request.getParameter(1)) == null) {
                    throw new XmlRpcException(404, "Invalid post ID.");
                }
                return Boolean.TRUE;
            default: // the newMediaObject calls
                Map<?, ?> file = (Map<?, ?>) request.getParameter(at + 2);
                String path = "/" + file.get("name");
                media.put(path, (byte[]) file.get("bits"));
                Map<String, Object> result = new HashMap<>();
                result.put("url", url() + path);
                return result;
        }
    }

    private String addPost(String title, String html) {
        String id = String.valueOf(nextId++);
        posts.put(id, new String[] { title, html });
        return id;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/xmlrpc.php")) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, 0);
            try {
                rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() { return exchange.getRequestBody(); }
                    public OutputStream newOutputStream() { return exchange.getResponseBody(); }
                    public void close() { }
                });
            } catch (XmlRpcException e) {
                e.printStackTrace();
            }
        } else if (exchange.getRequestMethod().equals("GET") && (path.equals("/") || media.containsKey(path))) {
            byte[] body;
            if (path.equals("/")) {
                StringBuilder page = new StringBuilder("<html><head><title>" + BLOG_NAME + "</title></head><body><h1>" + BLOG_NAME + "</h1>");
                synchronized (this) {
                    for (String[] post : posts.values()) {
                        page.append("<article><h2>").append(post[0]).append("</h2>").append(post[1]).append("</article>");
                    }
                }
                body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = media.get(path);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
