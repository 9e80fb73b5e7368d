/*
 * IOException carrying an HTTP status code in code, with message "HTTP " plus the code.
 */
package app.tunnel;

import java.io.IOException;

public final class HttpStatusException extends IOException {
   public final int code;

   public HttpStatusException(int code) {
      super("HTTP " + code);
      this.code = code;
   }
}
