// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

/**
 * A text format the editor can apply (see AztecTextFormat).
 */
public interface ITextFormat {
}
