/*
 * Collects string-keyed records in a buffer and sends them in batches to a named index pipeline
 * and collection through an index pipeline client, stamping each record with a data source id.
 * init must run before sendDocument, since it creates the buffer and, unless a client was passed
 * to the constructor, builds a round-robin client factory from zkConnect. sendDocument flushes
 * once the buffer reaches bufferSize, and close flushes any remainder and closes the factory. Each
 * flush or close prints its outcome to standard output as key=value lines.
 */
import com.lucidworks.apollo.client.ClientResourceFactory;
import com.lucidworks.apollo.client.resources.IndexPipelineClientResource;
import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LucidworksPipelineOutput {

  /**
   * Keys of the status maps printed by printMessage; of these constants, only DATASOURCE_FIELD is
   * written into the documents themselves.
   */
  public static final String HTTP_RESPONSE_STATUS = "__http_response_status";
  public static final String RESPONSE = "__response";
  public static final String DOCS_INDEXED = "__docs_indexed";
  public static final String ERROR = "__error";
  public static final String STACKTRACE = "__stacktrace";
  public static final String DATASOURCE_FIELD = "_lw_data_source_s";
  public static final String EQUALS = "=";

  private String zkConnect;
  private String pipelineName;
  private String collectionName;
  private int bufferSize;
  private String datasourceId;
  private List<Map<String, String>> buffer;
  private ClientResourceFactory factory;
  private IndexPipelineClientResource pipelineService;

  public LucidworksPipelineOutput() {
  }

  /**
   * With a client supplied here, init skips building a factory, so close has no factory to close.
   */
  public LucidworksPipelineOutput(IndexPipelineClientResource pipelineService) {
    this.pipelineService = pipelineService;
  }

  public void init(String zkConnect,
                   String pipelineName,
                   String collectionName,
                   int bufferSize,
                   String datasourceId) {
    this.zkConnect = zkConnect;
    this.pipelineName = pipelineName;
    this.collectionName = collectionName;
    this.bufferSize = bufferSize;
    this.datasourceId = datasourceId;

    buffer = new ArrayList<Map<String, String>>();

    if (pipelineService == null) {
      factory = ClientResourceFactory.newRoundRobinClientFactory(this.zkConnect, "lucid");
      pipelineService = factory.newResource(IndexPipelineClientResource.class);
    }
  }

  public void sendDocument(Map<String, String> data) {
    buffer.add(data);
    // With bufferSize 3, the third call flushes all three records; a bufferSize of 0 or less makes
    // every call flush at once.
    if (buffer.size() >= bufferSize) {
      sendBuffer();
    }
  }

  public void close() {
    // Skips the call when nothing is buffered, so no empty batch is sent.
    if (buffer.size() > 0) {
      sendBuffer();
    }
    Map<String, String> response = new HashMap<String, String>();
    try {
      if (factory != null) {
        factory.close();
      }
    } catch (Throwable t) {
      response.put(RESPONSE, "Client NOT closed");
      response.put(ERROR, t.getMessage());
      response.put(STACKTRACE, traceToString(t));
    }
    // On a clean close the map is empty and nothing is printed.
    printMessage(response);
  }

  protected void sendBuffer() {
    Map<String, String> response = new HashMap<String, String>();
    List<PipelineDocument> documentsList = generateDocuments();
    try {
      List<PipelineDocument> pipelineResponse = pipelineService.indexPipelineDocument(pipelineName,
              collectionName,
              false,
              false,
              true,
              null,
              null,
              null,
              documentsList,
              null);
      response.put(HTTP_RESPONSE_STATUS, "ok");
      response.put(RESPONSE, pipelineResponse != null ? pipelineResponse.toString() : "No response received");
      // With a null reply the count falls back to the buffer size, which is still full here
      // because the clear runs later in finally; for example, 5 buffered records and no reply
      // print DOCS_INDEXED=5.
      response.put(DOCS_INDEXED, pipelineResponse != null ? "" + pipelineResponse.size() : "" + buffer.size());
    } catch (Throwable t) {
      response.put(ERROR, t.getMessage());
      response.put(STACKTRACE, traceToString(t));
    } finally {
      // Runs on success and on failure alike, so a failed batch is dropped rather than kept for
      // another try.
      buffer.clear();
    }
    printMessage(response);
  }

  protected List<PipelineDocument> generateDocuments() {
    List<PipelineDocument> response = new ArrayList<PipelineDocument>();
    for (Map<String, String> currentMap : buffer) {
      response.add(mapToPipelineDocument(currentMap));
    }
    return response;
  }

  protected PipelineDocument mapToPipelineDocument(Map<String, String> map) {
    PipelineDocument response = new PipelineDocument();
    // Fields follow the map's iteration order, and the data source field is always added after
    // them.
    for (String key : map.keySet()) {
      response.addField(key, map.get(key));
    }
    response.addField(DATASOURCE_FIELD, datasourceId);
    return response;
  }


  protected String traceToString(Throwable throwable) {
    StringWriter writer = null;
    PrintWriter printWriter = null;
    try {
      writer = new StringWriter();
      printWriter = new PrintWriter(writer);
      throwable.printStackTrace(printWriter);
      return writer.toString();
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
        if (printWriter != null) {
          printWriter.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void attachShutDownHook() {
    // At JVM shutdown the hook calls close, so records still in the buffer are sent.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        close();
      }
    });
    System.out.println("Shut Down Hook Attached.");
  }

  protected void printMessage(Map<String,String> map) {
    // A HashMap gives no fixed order, so the printed lines may come in any order.
    for (Map.Entry<String,String> entry : map.entrySet()) {
      System.out.println(entry.getKey() + EQUALS + entry.getValue());
    }
  }
}
