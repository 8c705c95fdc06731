/*
 * Calls ProductItemLoader.fetchAndParse once on a fixed local file, printing the stack trace of
 * any exception.
 */
package ch.zalvotra.android.digitecdaily;

import java.io.File;

public class Main {

  public static void main(String args[]) {
    System.out.println("parsing");
    try {
      ProductItemLoader.fetchAndParse(new File("/home/user/cache.html"), false);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
