import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends each line of standard input as a document {message=<line>}; the shut down hook sends what
 * is left at exit. Arguments: zkConnect pipeline collection bufferSize datasourceId.
 */
public class Example {

  public static void main(String[] args) throws IOException {
    LucidworksPipelineOutput output = new LucidworksPipelineOutput();
    // Needs all five arguments: fewer throw ArrayIndexOutOfBoundsException, and a non-numeric
    // bufferSize throws NumberFormatException.
    output.init(args[0], args[1], args[2], Integer.parseInt(args[3]), args[4]);
    // Attached before reading because main returns without calling close, so the hook is what
    // sends a last partial batch.
    output.attachShutDownHook();
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = reader.readLine()) != null) {
      Map<String, String> document = new HashMap<String, String>();
      document.put("message", line);
      output.sendDocument(document);
    }
  }
}
