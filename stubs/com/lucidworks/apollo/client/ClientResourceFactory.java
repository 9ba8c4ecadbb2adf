// Stand-in for the Lucidworks Java client and its cluster: reaches no ZooKeeper; its resources run
// a pipeline with no stages and hand the documents back when asked to.
package com.lucidworks.apollo.client;

import com.lucidworks.apollo.client.resources.IndexPipelineClientResource;
import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.util.List;

public class ClientResourceFactory {

  public static ClientResourceFactory newRoundRobinClientFactory(String zkConnect, String root) {
    return new ClientResourceFactory();
  }

  public <T> T newResource(Class<T> type) {
    return type.cast(new IndexPipelineClientResource() {
      public List<PipelineDocument> indexPipelineDocument(String pipelineName,
                                                          String collectionName,
                                                          boolean flag1,
                                                          boolean flag2,
                                                          boolean returnDocuments,
                                                          Object arg1,
                                                          Object arg2,
                                                          Object arg3,
                                                          List<PipelineDocument> documents,
                                                          Object arg4) {
        return returnDocuments ? documents : null;
      }
    });
  }

  public void close() {
  }
}
