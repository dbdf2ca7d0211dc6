package com.obsavan.android.dto;

import java.util.List;

/**
 * One "data:" chunk of the streamed chat reply: a list of choices, each with a delta message
 * holding the next piece of text.
 */
public class ChatStreamResponseModel {

  private List<Choice> choices;

  public List<Choice> getChoices() {
    return choices;
  }

  /**
   * A choice of the chunk; its delta carries the added content.
   */
  public static class Choice {

    private AIChatMessage delta;

    public AIChatMessage getDelta() {
      return delta;
    }
  }
}
