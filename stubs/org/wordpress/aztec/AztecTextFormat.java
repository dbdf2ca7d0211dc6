// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

/**
 * The inline formats of the editor; FORMAT_NONE marks toolbar actions that format nothing.
 */
public enum AztecTextFormat implements ITextFormat {
  FORMAT_NONE, FORMAT_BOLD, FORMAT_ITALIC, FORMAT_UNDERLINE, FORMAT_STRIKETHROUGH
}
