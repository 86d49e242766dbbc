// Stand-in for the app's web side: the JSP app under /kaart on port 6060 is another program,
// not in this repo. This answers only GET /kaart/pmobiil.jsp, in the format that
// Kaart.Veebilugeja reads: each place's fields end with ':', each place ends with ';'.
// Its places come from the text file named on the command line, read on each request:
// one place a line, name, description, x and y separated by tabs.
// Start: java stubs/Veebiserver.java FILE

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Veebiserver {

    public static void main(String[] args) throws Exception {
        Path fail = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 6060), 0);
        server.createContext("/kaart/", vahetus -> {
            byte[] vastus = new byte[0];
            int kood = 404;
            if (vahetus.getRequestURI().getPath().equals("/kaart/pmobiil.jsp")
                    && vahetus.getRequestMethod().equals("GET")) {
                StringBuilder kohad = new StringBuilder();
                for (String rida : Files.readAllLines(fail, StandardCharsets.UTF_8)) {
                    if (!rida.isBlank()) {
                        for (String vali : rida.split("\t")) {
                            kohad.append(vali).append(':');
                        }
                        kohad.append(';');
                    }
                }
                vastus = kohad.toString().getBytes(StandardCharsets.UTF_8);
                kood = 200;
            }
            vahetus.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            vahetus.sendResponseHeaders(kood, vastus.length == 0 ? -1 : vastus.length);
            try (OutputStream os = vahetus.getResponseBody()) {
                os.write(vastus);
            }
        });
        server.start();
        System.out.println("Veebiserver: http://localhost:6060/kaart/pmobiil.jsp, kohad failist " + fail);
    }
}
