/*
 * These tests check the batching output class: documents are held until the batch size is reached,
 * and then one result record per batch is printed to standard output. They also check that a
 * failed batch prints its error and is dropped, that close sends the partial batch, and that the
 * shut down hook sends the partial batch when a separate JVM exits. Each test captures System.out
 * before it runs and restores it afterwards, and printed() drains the captured text between
 * assertions.
 */
import com.lucidworks.apollo.client.resources.IndexPipelineClientResource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LucidworksPipelineOutputTest {

  /**
   * Holds the real stream so that restoreOut can put it back and later tests print normally.
   */
  private PrintStream stdout;
  private ByteArrayOutputStream captured = new ByteArrayOutputStream();

  @Before
  public void captureOut() {
    stdout = System.out;
    // Autoflush is on so that each println reaches captured at once, before the next assertion
    // reads it.
    System.setOut(new PrintStream(captured, true));
  }

  @After
  public void restoreOut() {
    System.setOut(stdout);
  }

  @Test
  public void sendsFullBatchesThroughTheClientInitBuildsAndTheRestOnClose() {
    LucidworksPipelineOutput output = new LucidworksPipelineOutput();
    output.init("localhost:9983", "pipeline", "collection", 2, "ds1");
    output.sendDocument(document("1"));
    // With batch size 2, one buffered document sends nothing yet.
    assertEquals("", printed());
    output.sendDocument(document("2"));
    String batch = printed();
    assertTrue(batch, batch.contains("__http_response_status=ok"));
    // Every document gains _lw_data_source_s from the datasourceId argument "ds1", and the
    // response keeps the order in which documents were sent.
    assertTrue(batch, batch.contains("__response=[{id=1, _lw_data_source_s=ds1}, {id=2, _lw_data_source_s=ds1}]"));
    assertTrue(batch, batch.contains("__docs_indexed=2"));
    output.sendDocument(document("3"));
    assertEquals("", printed());
    output.close();
    String rest = printed();
    assertTrue(rest, rest.contains("__response=[{id=3, _lw_data_source_s=ds1}]"));
  }

  @Test
  public void sendsToTheCallersClientAndDropsAFailedBatch() {
    final List<String> received = new ArrayList<String>();
    IndexPipelineClientResource client = (pipeline, collection, flag1, flag2, returnDocuments,
                                          arg1, arg2, arg3, documents, arg4) -> {
      received.add(documents.toString());
      // The count is 1 only on the first call, so only the first batch fails.
      if (received.size() == 1) {
        throw new IllegalStateException("pipeline down");
      }
      return documents;
    };
    LucidworksPipelineOutput output = new LucidworksPipelineOutput(client);
    output.init("localhost:9983", "pipeline", "collection", 1, "ds1");
    output.sendDocument(document("1"));
    String failure = printed();
    assertTrue(failure, failure.contains("__error=pipeline down"));
    assertTrue(failure, failure.contains("__stacktrace=java.lang.IllegalStateException: pipeline down"));
    output.sendDocument(document("2"));
    // The second call carried only document 2, so document 1 was dropped rather than retried.
    assertEquals(2, received.size());
    assertEquals("[{id=2, _lw_data_source_s=ds1}]", received.get(1));
  }

  @Test
  public void shutDownHookSendsWhatIsLeftAtExit() throws Exception {
    // Runs this class's main in a child JVM with the same classpath, with stderr merged into
    // stdout.
    Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), LucidworksPipelineOutputTest.class.getName())
            .redirectErrorStream(true).start();
    // The "\\A" delimiter makes next() return the whole stream as one token.
    String out = new Scanner(child.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    assertEquals(out, 0, child.waitFor());
    int attached = out.indexOf("Shut Down Hook Attached.");
    assertTrue(out, attached >= 0);
    assertTrue(out, out.indexOf("__response=[{id=1, _lw_data_source_s=ds1}]") > attached);
  }

  /**
   * Sends one document toward a batch of 10 and never calls close, so only the shut down hook can
   * send it.
   */
  public static void main(String[] args) {
    LucidworksPipelineOutput output = new LucidworksPipelineOutput();
    output.init("localhost:9983", "pipeline", "collection", 10, "ds1");
    output.attachShutDownHook();
    output.sendDocument(document("1"));
  }

  private static Map<String, String> document(String id) {
    Map<String, String> document = new HashMap<String, String>();
    document.put("id", id);
    return document;
  }

  private String printed() {
    String text = captured.toString();
    captured.reset();
    return text;
  }
}
