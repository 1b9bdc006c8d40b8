/*
 * Computes a field's new value and cursor position, either by replacing the whole value or by
 * putting text in place of the current selection.
 */
package com.selrotia.tools;

/**
 * Plans a text edit from a field's current value and selection.
 */
public final class TextEditPlan {
  public final String value;
  public final int cursor;

  private TextEditPlan(String value, int cursor) {
    this.value = value;
    this.cursor = cursor;
  }

  public static TextEditPlan create(
      String current,
      int selectionStart,
      int selectionEnd,
      String text,
      boolean replace,
      boolean secure) {
    if (text == null) throw new InputNotSentException("invalid_arguments", "text is required");
    // Replace ignores the current value and selection and puts the cursor after the new text.
    if (replace) return new TextEditPlan(text, text.length());
    if (secure) {
      throw new InputNotSentException("text_unavailable",
          "This field hides its text. Use mode=replace to set its full value.");
    }
    // An empty field whose selection is unset (for example -1) is treated as a cursor at 0.
    if ("".equals(current) && selectionStart <= 0 && selectionEnd <= 0) {
      selectionStart = 0;
      selectionEnd = 0;
    }
    if (current == null || selectionStart < 0 || selectionEnd < 0
        || selectionStart > current.length() || selectionEnd > current.length()) {
      throw new InputNotSentException("selection_unavailable",
          "This field does not expose its cursor. Use mode=replace to set its full value.");
    }
    int start = Math.min(selectionStart, selectionEnd);
    int end = Math.max(selectionStart, selectionEnd);
    // Boundaries that fall inside a surrogate pair are rejected.
    if (splitsPair(current, start) || splitsPair(current, end)) {
      throw new InputNotSentException("invalid_selection",
          "The cursor splits a character. Select the field again or use mode=replace.");
    }
    // For "hello" with selection 4 to 1 and text "X": start 1, end 4, value "hXo", cursor 2.
    return new TextEditPlan(current.substring(0, start) + text + current.substring(end), start + text.length());
  }

  /**
   * True when index sits between a high surrogate and the low surrogate that follows it.
   */
  private static boolean splitsPair(String value, int index) {
    return index > 0
        && index < value.length()
        && Character.isHighSurrogate(value.charAt(index - 1))
        && Character.isLowSurrogate(value.charAt(index));
  }
}
