// Stand-in for the Lucidworks Java client: sends documents through an index pipeline to a collection.
package com.lucidworks.apollo.client.resources;

import com.lucidworks.apollo.common.pipeline.PipelineDocument;

import java.util.List;

public interface IndexPipelineClientResource {

  List<PipelineDocument> indexPipelineDocument(String pipelineName,
                                               String collectionName,
                                               boolean flag1,
                                               boolean flag2,
                                               boolean returnDocuments,
                                               Object arg1,
                                               Object arg2,
                                               Object arg3,
                                               List<PipelineDocument> documents,
                                               Object arg4);
}
