// Stand-in for the Lucidworks Java client: a document as a list of fields, kept in the order added.
package com.lucidworks.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.List;

public class PipelineDocument {

  private List<String> fields = new ArrayList<String>();

  public void addField(String name, String value) {
    fields.add(name + "=" + value);
  }

  public String toString() {
    return "{" + String.join(", ", fields) + "}";
  }
}
