/*
 * Turns an HTML byte stream into plain text by reading it as UTF-8 in chunks through the state's
 * char buffer and running a small tag/text state machine. Characters between '<' and '>' are
 * gathered as a tag name. When the tag closes, it marks the title's bounds, starts or ends
 * skipping of script and style content, or adds a line break for block-like tags. Text outside
 * tags is kept with whitespace runs collapsed to one space. All progress lives in the ReaderState
 * fields, which also end up holding the title and text.
 */
import java.io.IOException;
import java.io.InputStreamReader;

public final class Page {

  public String url;
  public String title;
  public String text;
  public String historyRecord;

  // reads the page from state.stream: the tags are left out (and what script and style hold), the title is kept apart
  public Page(String url, ReaderState state) throws IOException {
    this.url = url;
    InputStreamReader reader = new InputStreamReader(state.stream, "UTF-8");
    StringBuffer text = new StringBuffer();
    StringBuffer tag = new StringBuffer();
    // The loop ends when read returns -1 at the end of the stream, and also on a read of 0.
    while ( (state.bufferLength = reader.read(state.charBuffer, 0, state.charBuffer.length)) > 0 ) {
      for ( state.index = 0; state.index < state.bufferLength; state.index++ ) {
        char c = state.currentChar = state.charBuffer[state.index];
        if ( state.inTag ) {
          if ( c != '>' ) {
            tag.append(c);
            continue;
          }
          state.inTag = false;
          // The name keeps its attributes, so "p class=x" matches "p"; the tests are prefixes, so
          // "h" also matches "html", "head" and "hr".
          state.name = tag.toString().toLowerCase().trim();
          tag.setLength(0);
          // The title's characters are collected into the text like any others; the offset taken
          // here lets the closing tag cut them back out.
          if ( state.name.startsWith("title") ) state.start = text.length();
          if ( state.name.startsWith("/title") ) {
            state.title = text.toString().substring(state.start).trim();
            text.setLength(state.start);
          }
          if ( state.label == null && (state.name.startsWith("script") || state.name.startsWith("style")) ) {
            state.label = state.name.startsWith("script") ? "/script" : "/style";
          } else if ( state.label != null && state.name.substring(state.name.lastIndexOf('<') + 1).startsWith(state.label) ) {
            state.label = null;
          } else if ( state.name.startsWith("br") || state.name.startsWith("p") || state.name.startsWith("/p")
              || state.name.startsWith("div") || state.name.startsWith("li") || state.name.startsWith("h") ) {
            newLine(text);
          }
        } else if ( c == '<' ) {
          state.inTag = true;
        } else if ( state.label == null ) {
          // Every character at or below ' ' becomes one space, and only after a visible character,
          // so runs collapse and leading whitespace is dropped.
          if ( c > ' ' ) {
            text.append(c);
          } else if ( text.length() > 0 && text.charAt(text.length() - 1) > ' ' ) {
            text.append(' ');
          }
        }
      }
    }
    state.text = text.toString().trim();
    title = state.title;
    this.text = state.text;
  }

  private static void newLine(StringBuffer text) {
    int n = text.length();
    // A trailing space is removed first, and no newline is added at the start or after another
    // newline, so there are never two in a row.
    if ( n > 0 && text.charAt(n - 1) == ' ' ) text.setLength(--n);
    if ( n > 0 && text.charAt(n - 1) != '\n' ) text.append('\n');
  }

}
