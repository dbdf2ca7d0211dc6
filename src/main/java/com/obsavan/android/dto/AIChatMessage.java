package com.obsavan.android.dto;

/**
 * One chat message ("role" and "content") sent to the AI chat endpoint or streamed back from it.
 */
public class AIChatMessage {

  private String role;
  private String content;

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
